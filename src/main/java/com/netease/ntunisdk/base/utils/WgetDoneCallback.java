package com.netease.ntunisdk.base.utils;

/**
 * Receives the body of a GET made by NetUtil ("" on failure).
 */
public interface WgetDoneCallback {
	void ProcessResult(String result);
}
