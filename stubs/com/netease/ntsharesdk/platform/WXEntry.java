package com.netease.ntsharesdk.platform;

import android.app.Activity;
import android.os.Bundle;

/**
 * Stand-in for the share SDK's WeChat callback activity, which needs WeChat's app: it has no
 * result to hand on here, so it finishes as soon as it is created.
 */
public class WXEntry extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
