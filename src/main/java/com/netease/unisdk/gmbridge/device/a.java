package com.netease.unisdk.gmbridge.device;

/**
 * Battery state: a = battery percent text (e.g. "57%"), b = charging text ("charging" or
 * "not charging").
 */
public class a {
	public String a;
	public String b;
}
