/*
 * Static entry points for crash-report context and error posting; every Java method here has an
 * empty body, so calls are accepted and nothing happens. getUiStackString is native, so calling it
 * before its library is loaded throws UnsatisfiedLinkError.
 */
package org.cocos2dx.javascript;

public class CrashDump {

	public static void setUid(final String uid) {
	}
	public static void setUserName(final String userName) {

	}
	public static void setUrs(final String urs) {

	}
	public static void setEntityInfo(final String urs, final String uid, final String userName) {

	}
	public static void setServerName(final String serverName) {

	}

	public static void postScriptError(String identify, String error) {

	}

	public static void postOtherError(String identify, String error) {

	}

	public static native String getUiStackString();
}
