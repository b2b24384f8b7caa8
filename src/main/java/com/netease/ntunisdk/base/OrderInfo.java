package com.netease.ntunisdk.base;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An order the game asks the channel to pay: its id and the status the channel reports back.
 */
public class OrderInfo {
	private static final String TAG = "UniSDK OrderInfo";

	private String mOrderId;
	private int mOrderStatus;

	public OrderInfo(String orderId) {
		mOrderId = orderId;
	}

	public OrderInfo(OrderInfo other) {
		if (other != null) {
			mOrderId = other.mOrderId;
			mOrderStatus = other.mOrderStatus;
		}
	}

	public String getOrderId() {
		return mOrderId;
	}

	public void setOrderId(String orderId) {
		mOrderId = orderId;
	}

	public int getOrderStatus() {
		return mOrderStatus;
	}

	public void setOrderStatus(int orderStatus) {
		mOrderStatus = orderStatus;
	}

	/**
	 * The order as {"orderId": ..., "orderStatus": ...}; a null order gives an empty object.
	 */
	public static JSONObject obj2Json(OrderInfo order) {
		JSONObject json = new JSONObject();
		if (order != null) {
			try {
				json.put("orderId", order.mOrderId == null ? "" : order.mOrderId);
				json.put("orderStatus", order.mOrderStatus);
			} catch (JSONException e) {
				UniSdkUtils.d(TAG, "obj2Json: " + e);
			}
		}
		return json;
	}
}
