package com.netease.ntunisdk.base;

/**
 * Told the result of an order (its status is set by the channel).
 */
public interface OnOrderCheckListener {
	void orderCheckDone(OrderInfo order);
}
