/*
 * Logs and starts NotificationService on any broadcast it receives, so stored schedules reload and
 * the minute timer resumes without the app being opened.
 */
package org.cocos2dx.javascript;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class BootReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		
		Log.i("notify", "sysytem boot completed");
		
		Intent service = new Intent(context, NotificationService.class);
		// If the service is already running, only its onStartCommand runs again, so schedules are
		// not loaded a second time.
		context.startService(service);		
	}
}
