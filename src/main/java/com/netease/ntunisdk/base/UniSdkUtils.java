/*
 * Debug and info logging to Logcat; a null message is logged as the text "null".
 */
package com.netease.ntunisdk.base;

import android.util.Log;

public class UniSdkUtils {
	public static void d(String tag, String msg) {
		Log.d(tag, String.valueOf(msg));
	}

	public static void i(String tag, String msg) {
		Log.i(tag, String.valueOf(msg));
	}
}
