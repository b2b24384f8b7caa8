package com.netease.holyspirit;

public final class BuildConfig {
	public final static boolean DEBUG = false;
}
