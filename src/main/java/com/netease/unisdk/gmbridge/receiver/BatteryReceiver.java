/*
 * Turns battery-changed broadcasts into a small status object and hands it to the listener given
 * at construction. Each matching intent yields the charge as a percentage string and a charging
 * string; broadcasts with any other action, or a null intent, are ignored.
 */
package com.netease.unisdk.gmbridge.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

import com.netease.unisdk.gmbridge.a;

public class BatteryReceiver extends BroadcastReceiver {
    private a listener;

    public BatteryReceiver(a listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null && Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {
            com.netease.unisdk.gmbridge.device.a batteryInfo = new com.netease.unisdk.gmbridge.device.a();
            // Integer math truncates: level 57 of scale 100 gives "57%".
            int percent = intent.getIntExtra("level", 0) * 100 / intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
            batteryInfo.a = percent + "%";
            int status = intent.getIntExtra("status", -1);
            // A FULL status counts as charging, so a full battery reports "charging"; a missing
            // status extra reads as -1 and reports "not charging".
            boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL;
            batteryInfo.b = isCharging ? "charging" : "not charging";
            listener.a(batteryInfo);
        }
    }

}
