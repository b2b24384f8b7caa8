/*
 * Fetches a remote feature list for an SDK instance, checks it against a separately downloaded MD5
 * digest, and copies each feature into that instance's properties. updateFeature first recurses
 * into every entry of sdkInstMap and loginSdkInstMap, then builds this instance's URL. It requests
 * the digest first and requests the JSON only if the digest is non-empty. The JSON is applied only
 * when stringMD5 of the downloaded text matches the digest, ignoring case. stringMD5 and
 * byteArrayToHex turn the body into lowercase hex for that comparison.
 */
package com.netease.ntunisdk.base;

import android.text.TextUtils;

import com.netease.ntunisdk.base.utils.NetUtil;
import com.netease.ntunisdk.base.utils.WgetDoneCallback;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class FeatureUpdate {
	private static final String TAG="UniSDK FeatureUpdate";
	/**
	 * Not final, so code in this package can point lookups at another base URL before
	 * updateFeature runs.
	 */
	static String HOST = "https://update.sdkhost.example/feature/";

	private static final String FEATURES = "features";
	private static final String FEATURE_TYPE = "type";
	private static final String FEATURE_VALUE = "value";
	
	static void updateFeature(final SdkBase inst) {
		// Each child's own maps are walked by the recursive call, so the maps must not lead back
		// to an instance already being visited or the recursion never ends.
		for(Iterator<String> keysinst = inst.sdkInstMap.keySet().iterator(); keysinst.hasNext();) {
			String key = keysinst.next();
			SdkBase	sdkbase = inst.sdkInstMap.get(key);
			updateFeature(sdkbase);
		}
		for(Iterator<String> keysinst = inst.loginSdkInstMap.keySet().iterator(); keysinst.hasNext();) {
			String key = keysinst.next();
			SdkBase	sdkbase = inst.loginSdkInstMap.get(key);
			updateFeature(sdkbase);
		}
		// For game id g1, channel c, SDK version 1.0 and app channel a, this gives HOST +
		// "g1.c.1.0.a.json", and the digest is read from the same URL with ".md5" appended.
		final String featureUrl = HOST + String.format("%s.%s.%s.%s.json", SdkMgr.getInst().getPropStr("JF_GAMEID"), inst.getChannel(), inst.getSDKVersion(), SdkMgr.getInst().getAppChannel());
		final String featureMd5Url = featureUrl + ".md5";
		UniSdkUtils.d(TAG, "feature md5 url:" + featureMd5Url);

		NetUtil.wgetIncludeNewLine(featureMd5Url, new WgetDoneCallback() {
			@Override
			public void ProcessResult(final String featureMd5Result) {
				UniSdkUtils.d(TAG, "features md5 api result:" + featureMd5Result);
				if (!TextUtils.isEmpty(featureMd5Result)) {
					UniSdkUtils.d(TAG, "feature url:" + featureUrl);
					NetUtil.wgetIncludeNewLine(featureUrl, new WgetDoneCallback() {
						@Override
						public void ProcessResult(String result) {
							UniSdkUtils.d(TAG, "features result:" + result);
							if (!TextUtils.isEmpty(result)) {
								// The digest is taken over the platform-default-charset bytes of
								// the text as received, and the digest result is compared without
								// trimming, so both must match the server's bytes exactly.
								String featureMd5 = stringMD5(result.getBytes());
								UniSdkUtils.d(TAG, "features content md5 result:" + featureMd5);
								if(featureMd5Result.equalsIgnoreCase(featureMd5)) {
									JSONTokener jsonParser = new JSONTokener(result);
									try {
										JSONObject resultObj = (JSONObject) jsonParser.nextValue();
										JSONObject features = resultObj.getJSONObject(FEATURES);
										for (Iterator<String> keys = features.keys(); keys.hasNext();) {
											String key = keys.next();
											JSONObject featureObj = features.optJSONObject(key);
											if(featureObj != null) {
												UniSdkUtils.d(TAG, key + " feature:" + featureObj.toString());
												String type = featureObj.optString(FEATURE_TYPE);
												// Only the exact type "String" is stored as a
												// string; "int", any other type or a missing type
												// goes through optInt, which yields 0 when the value
												// is not numeric.
												if("String".equals(type)) {
													String value = featureObj.optString(FEATURE_VALUE);
													inst.setPropStr(key, value);
												} else if("int".equals(type)) {
													int value = featureObj.optInt(FEATURE_VALUE);
													inst.setPropInt(key, value);
												} else {
													int value = featureObj.optInt(FEATURE_VALUE);
													inst.setPropInt(key, value);
												}
											} else {
												UniSdkUtils.d(TAG, "feature " + key + " null");
											}
										}
									} catch (JSONException e) {
										// A parse error stops the loop, but properties set for
										// earlier keys stay set.
										e.printStackTrace();
										UniSdkUtils.d(TAG, "feature result json exception");
									}
								} else {
									UniSdkUtils.d(TAG, "features md5 is difference");
								}
							}
						}
					});
				}
			}
		});
	}
	
	/**
	 * Returns an empty string if MD5 is unavailable, which can never equal the non-empty digest
	 * already checked, so nothing is applied.
	 */
	private static String stringMD5(byte[] input) {
		String ret = "";
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.update(input);
			byte[] bb = md.digest();

			ret = byteArrayToHex(bb);
		} catch (NoSuchAlgorithmException e) {
		}
		return ret;
	}

	private static String byteArrayToHex(byte[] byteArray) {
		char[] hexDigits = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };
		char[] resultCharArray = new char[byteArray.length * 2];
		int index = 0;
		for (byte b : byteArray) {
			// The byte is widened to int before >>>, so the & 0xf mask drops the sign bits; for
			// 0xAB (-85), (b >>> 4) & 0xf is 0xA and b & 0xf is 0xB, giving "ab".
			resultCharArray[index++] = hexDigits[b >>> 4 & 0xf];
			resultCharArray[index++] = hexDigits[b & 0xf];
		}
		return new String(resultCharArray);
	}
}
