package com.netease.ntunisdk.base;

/**
 * Holds the one channel SDK instance the app runs with (set by the activity at start-up).
 */
public class SdkMgr {
	private static final String TAG = "UniSDK SdkMgr";

	private static volatile SdkBase sInst;

	public static void init(SdkBase inst) {
		UniSdkUtils.d(TAG, "init: " + (inst == null ? "null" : inst.getChannel()));
		sInst = inst;
	}

	public static SdkBase getInst() {
		return sInst;
	}
}
