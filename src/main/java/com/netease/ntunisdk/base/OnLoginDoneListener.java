package com.netease.ntunisdk.base;

/**
 * Told the result of a login: 0 success, 1 cancelled, 10 failed.
 */
public interface OnLoginDoneListener {
	void loginDone(int code);
}
