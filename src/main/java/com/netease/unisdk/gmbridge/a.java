package com.netease.unisdk.gmbridge;

/**
 * Listener of BatteryReceiver: told the battery state on each battery broadcast.
 */
public interface a {
	void a(com.netease.unisdk.gmbridge.device.a info);
}
