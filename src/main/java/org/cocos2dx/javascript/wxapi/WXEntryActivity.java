package org.cocos2dx.javascript.wxapi;

import com.netease.ntsharesdk.platform.WXEntry;

/**
 * Wechat callback activity
 */
public class WXEntryActivity extends WXEntry {
}
