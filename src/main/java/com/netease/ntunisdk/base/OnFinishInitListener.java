package com.netease.ntunisdk.base;

/**
 * Told once a channel SDK finished its init; code 0 is success.
 */
public interface OnFinishInitListener {
	void finishInit(int code);
}
