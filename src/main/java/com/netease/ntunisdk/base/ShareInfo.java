package com.netease.ntunisdk.base;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * What the game asks the channel to share.
 */
public class ShareInfo {
	private static final String TAG = "UniSDK ShareInfo";

	private String mTitle;
	private String mDesc;
	private String mLink;
	private String mImage;

	public String getTitle() {
		return mTitle;
	}

	public void setTitle(String title) {
		mTitle = title;
	}

	public String getDesc() {
		return mDesc;
	}

	public void setDesc(String desc) {
		mDesc = desc;
	}

	public String getLink() {
		return mLink;
	}

	public void setLink(String link) {
		mLink = link;
	}

	public String getImage() {
		return mImage;
	}

	public void setImage(String image) {
		mImage = image;
	}

	/**
	 * The share as a JSON string with the keys title, desc, link and image (null fields left
	 * out); a null share gives "{}".
	 */
	public static String obj2JsonStr(ShareInfo info) {
		JSONObject json = new JSONObject();
		if (info != null) {
			try {
				json.putOpt("title", info.mTitle);
				json.putOpt("desc", info.mDesc);
				json.putOpt("link", info.mLink);
				json.putOpt("image", info.mImage);
			} catch (JSONException e) {
				UniSdkUtils.d(TAG, "obj2JsonStr: " + e);
			}
		}
		return json.toString();
	}
}
