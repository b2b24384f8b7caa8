/*
 * Stand-in for the game platform's SDK, which can't be had here: its runtime-permission manager,
 * which here only logs the results handed to it.
 */
package com.pritalio.permission;

import android.util.Log;

import java.util.Arrays;

public class MPermissionManager {

    private static MPermissionManager instance = null;

    public static synchronized MPermissionManager getInstance() {
        if (instance == null) {
            instance = new MPermissionManager();
        }
        return instance;
    }

    private MPermissionManager() {
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Log.i("pritalio", "onRequestPermissionsResult, requestCode=" + requestCode + ", permissions="
                + Arrays.toString(permissions) + ", grantResults=" + Arrays.toString(grantResults));
    }
}
