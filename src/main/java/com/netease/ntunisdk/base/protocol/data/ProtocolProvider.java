package com.netease.ntunisdk.base.protocol.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.netease.ntunisdk.base.UniSdkUtils;

/**
 * Remembers which users accepted the agreement: preferences file "unisdk_protocol", one boolean
 * true per uid, the uid being the key.
 */
public class ProtocolProvider {
	private static final String TAG = "UniSDK ProtocolProvider";

	public static final String PREFS_NAME = "unisdk_protocol";

	public static void saveConfirmByUid(Context ctx, String uid) {
		SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		prefs.edit().putBoolean(uid, true).apply();
		UniSdkUtils.d(TAG, "saveConfirmByUid: " + uid);
	}
}
