package com.netease.pushclient;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.netease.push.utils.NotifyMessage;

/**
 * Stand-in for the push service's receiver, which needs the push servers: the manifest routes
 * the two push broadcasts here. A new device id goes to onGetNewDevId and a message to
 * onReceiveNotifyMessage, whose base body posts a notification with the message's text.
 */
public class PushClientReceiver extends BroadcastReceiver {
    public static final String ACTION_NEW_DEVID = "com.netease.pushclient.action.NEW_DEVID";
    public static final String ACTION_MESSAGE = "com.netease.pushclient.action.MESSAGE";
    public static final String EXTRA_DEVID = "devid";
    public static final String EXTRA_MESSAGE = "message";

    private static int sNotifyId = 0;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (ACTION_NEW_DEVID.equals(intent.getAction())) {
            onGetNewDevId(context, intent.getStringExtra(EXTRA_DEVID));
        } else if (ACTION_MESSAGE.equals(intent.getAction())) {
            onReceiveNotifyMessage(context, new NotifyMessage(intent.getStringExtra(EXTRA_MESSAGE)));
        }
    }

    public void onGetNewDevId(Context ctx, String devId) {
    }

    public void onReceiveNotifyMessage(Context ctx, NotifyMessage notifyMessage) {
        Notification notification = new Notification.Builder(ctx)
                .setSmallIcon(ctx.getApplicationInfo().icon)
                .setContentTitle(ctx.getApplicationInfo().loadLabel(ctx.getPackageManager()))
                .setContentText(notifyMessage.mMsg)
                .setAutoCancel(true)
                .build();
        NotificationManager manager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(++sNotifyId, notification);
    }
}
