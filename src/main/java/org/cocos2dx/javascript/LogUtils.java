package org.cocos2dx.javascript;

import android.content.Context;
import android.widget.Toast;

/**
 * Small output helpers for the script bridge: a line on standard output, or a short toast.
 */
public class LogUtils {
    public static void printWithSystemOut(String msg) {
        System.out.println(msg);
    }

    public static void toastMessage(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }
}
