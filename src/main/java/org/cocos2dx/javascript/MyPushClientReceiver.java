/*
 * Push receiver subclass that logs each new registration id. Before the base class handles an
 * incoming notify message, it appends the current local date-time and the app's package name to
 * the message text.
 */
package org.cocos2dx.javascript;

import android.content.Context;
import android.util.Log;

import com.netease.push.utils.NotifyMessage;
import com.netease.pushclient.PushClientReceiver;

import java.util.Date;

public class MyPushClientReceiver extends PushClientReceiver{
    public static final String TAG = "NGPush_" +
            MyPushClientReceiver.class.getSimpleName();


    @Override
    public void onGetNewDevId(Context ctx, String regId) {
        Log.d(TAG, "onGetNewDevId");
        Log.d(TAG, "regId:" + regId);
    }

    @Override
    public void onReceiveNotifyMessage (Context ctx, NotifyMessage notifyMessage) {
        Log.d(TAG, "onReceiveNotifyMessage");
        Log.d(TAG, "notifyMessage:" + notifyMessage);

        // The message is changed in place with no separator, so the base handler sees the text,
        // then the date, then the package name run together.
        notifyMessage.mMsg += new Date().toLocaleString() +
                ctx.getApplicationInfo().packageName;
        super.onReceiveNotifyMessage(ctx, notifyMessage);
    }
}
