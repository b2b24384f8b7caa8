package com.netease.ntunisdk.base;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Base of a channel SDK: string props shared with the game, the login state, and the channel
 * methods a channel overrides. Results reach the game through the listeners it sets.
 */
public abstract class SdkBase {
	private static final String TAG = "UniSDK Base";

	/** Prop that holds the JF auth pairs as one JSON object (see setJFSauth). */
	public static final String PROP_JF_SAUTH = "JF_SAUTH";
	/** Prop that holds the app channel (see getAppChannel). */
	public static final String PROP_APP_CHANNEL = "APP_CHANNEL";

	/** Props cleared by resetCommonProp, with the login state. */
	private static final String[] LOGIN_PROPS = { "UIN", "SESSION", "app_data", "DEVICE_ID", PROP_JF_SAUTH };

	protected Context myCtx;

	/** Sub-SDKs (none here); FeatureUpdate updates each of them too. */
	final Map<String, SdkBase> sdkInstMap = new HashMap<String, SdkBase>();
	final Map<String, SdkBase> loginSdkInstMap = new HashMap<String, SdkBase>();

	// Written from the feature-update thread as well as the UI thread.
	private final Map<String, String> mProps = new ConcurrentHashMap<String, String>();

	private volatile int mLoginStat;

	private volatile OnLoginDoneListener mLoginListener;
	private volatile OnOrderCheckListener mOrderListener;
	private volatile OnShareListener mShareListener;

	public SdkBase(Context ctx) {
		myCtx = ctx;
	}

	// ---- props ----

	/** The prop, or "" when it is not set. */
	public String getPropStr(String key) {
		return getPropStr(key, "");
	}

	/** The prop, or def when it is not set. */
	public String getPropStr(String key, String def) {
		String value = mProps.get(key);
		return value == null ? def : value;
	}

	/** Sets the prop; a null value removes it. */
	public void setPropStr(String key, String value) {
		if (value == null) {
			mProps.remove(key);
		} else {
			mProps.put(key, value);
		}
	}

	/** The prop parsed as an int, or def when it is not set or not a number. */
	public int getPropInt(String key, int def) {
		String value = getPropStr(key, null);
		if (value == null) {
			return def;
		}
		try {
			return Integer.parseInt(value.trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}

	/** Stores the int as its string. */
	public void setPropInt(String key, int value) {
		setPropStr(key, String.valueOf(value));
	}

	/** Stores a feature switch as the int prop 1 (on) or 0 (off). */
	public void setFeature(String name, boolean on) {
		setPropInt(name, on ? 1 : 0);
	}

	/** The app channel prop "APP_CHANNEL", or getChannel() when it is not set. */
	public String getAppChannel() {
		String appChannel = getPropStr(PROP_APP_CHANNEL);
		return TextUtils.isEmpty(appChannel) ? getChannel() : appChannel;
	}

	/**
	 * Puts key -> value into the JSON object kept in the prop "JF_SAUTH"; with json true the value
	 * is itself JSON and is put as an object.
	 */
	public synchronized void setJFSauth(String key, String value, boolean json) {
		try {
			JSONObject sauth = new JSONObject(getPropStr(PROP_JF_SAUTH, "{}"));
			sauth.put(key, json ? new JSONTokener(value).nextValue() : value);
			setPropStr(PROP_JF_SAUTH, sauth.toString());
		} catch (JSONException e) {
			UniSdkUtils.d(TAG, "setJFSauth: " + e);
		}
	}

	/** Settings.Secure.ANDROID_ID, or "" when there is none. */
	public String getDeviceId() {
		String id = Settings.Secure.getString(myCtx.getContentResolver(), Settings.Secure.ANDROID_ID);
		return id == null ? "" : id;
	}

	// ---- login state ----

	public boolean hasLogin() {
		return mLoginStat == 1;
	}

	/** 1 = logged in; any other value = logged out. */
	public void setLoginStat(int stat) {
		mLoginStat = stat;
	}

	/** Clears the login props (UIN, SESSION, app_data, DEVICE_ID, JF_SAUTH) and the login state. */
	public void resetCommonProp() {
		for (String key : LOGIN_PROPS) {
			setPropStr(key, null);
		}
		setLoginStat(0);
	}

	// ---- results to the game ----

	public void setLoginListener(OnLoginDoneListener listener) {
		mLoginListener = listener;
	}

	public void setOrderListener(OnOrderCheckListener listener) {
		mOrderListener = listener;
	}

	public void setShareListener(OnShareListener listener) {
		mShareListener = listener;
	}

	public void loginDone(int code) {
		OnLoginDoneListener listener = mLoginListener;
		UniSdkUtils.d(TAG, "loginDone: " + code + (listener == null ? " (no listener)" : ""));
		if (listener != null) {
			listener.loginDone(code);
		}
	}

	public void checkOrderDone(OrderInfo order) {
		OnOrderCheckListener listener = mOrderListener;
		UniSdkUtils.d(TAG, "checkOrderDone: " + OrderInfo.obj2Json(order) + (listener == null ? " (no listener)" : ""));
		if (listener != null) {
			listener.orderCheckDone(order);
		}
	}

	public void shareFinished(boolean success) {
		OnShareListener listener = mShareListener;
		UniSdkUtils.d(TAG, "shareFinished: " + success + (listener == null ? " (no listener)" : ""));
		if (listener != null) {
			listener.onShareFinished(success);
		}
	}

	// ---- init and web pages ----

	/**
	 * Runs the channel's init; on code 0 the feature switches are fetched (FeatureUpdate) before
	 * the code is passed on to listener.
	 */
	public void sdkInit(final OnFinishInitListener listener) {
		UniSdkUtils.i(TAG, "sdkInit, channel=" + getChannel() + ", version=" + getUniSDKVersion());
		init(new OnFinishInitListener() {
			@Override
			public void finishInit(int code) {
				UniSdkUtils.d(TAG, "finishInit: " + code);
				if (code == 0) {
					FeatureUpdate.updateFeature(SdkBase.this);
				}
				if (listener != null) {
					listener.finishInit(code);
				}
			}
		});
	}

	public void openWebPage(String type) {
		UniSdkUtils.d(TAG, "openWebPage: " + type);
		showWeb(type);
	}

	// ---- channel methods (plain bodies here; a channel overrides what it offers) ----

	public abstract void init(OnFinishInitListener listener);

	public abstract String getChannel();

	public abstract String getSDKVersion();

	public void login() {
	}

	public void logout() {
	}

	public String getLoginSession() {
		return "";
	}

	public String getLoginUid() {
		return "";
	}

	public void checkOrder(OrderInfo order) {
	}

	public void upLoadUserInfo() {
	}

	public void openManager() {
	}

	protected void showWeb(String type) {
	}

	public void share(ShareInfo shareInfo) {
	}

	public void setFloatBtnVisible(boolean visible) {
	}

	protected String getUniSDKVersion() {
		return "";
	}

	public void exit() {
	}

	public void sdkOnActivityResult(int requestCode, int resultCode, Intent data) {
	}

	public void sdkOnResume() {
	}

	public void sdkOnPause() {
	}

	public void sdkOnStart() {
	}

	public void sdkOnStop() {
	}

	public void sdkOnRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
	}
}
