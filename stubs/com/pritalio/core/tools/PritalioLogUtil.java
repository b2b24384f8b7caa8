/*
 * Stand-in for the game platform's SDK, which can't be had here: its log helper over
 * android.util.Log (tag "pritalio"); debug and info lines only when enabled, errors always.
 */
package com.pritalio.core.tools;

import android.util.Log;

public class PritalioLogUtil {

    private static final String TAG = "pritalio";

    private static volatile boolean debug = false;
    private static volatile boolean info = false;

    public static void enableDebug(boolean enable) {
        debug = enable;
    }

    public static void enableInfo(boolean enable) {
        info = enable;
    }

    public static void logD(String msg) {
        if (debug) {
            Log.d(TAG, String.valueOf(msg));
        }
    }

    public static void logI(String msg) {
        logI(TAG, msg);
    }

    public static void logI(String tag, String msg) {
        if (info) {
            Log.i(tag, String.valueOf(msg));
        }
    }

    public static void logE(String msg) {
        Log.e(TAG, String.valueOf(msg));
    }

    public static void logE(Throwable t) {
        Log.e(TAG, String.valueOf(t), t);
    }
}
