package com.netease.ntunisdk.base;

/**
 * Told whether a share succeeded.
 */
public interface OnShareListener {
	void onShareFinished(boolean success);
}
