package com.pritalio.socialnetwork;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

/**
 * Sends a text message through LINE. The result comes back to the activity's onActivityResult()
 * with IntenReqCode.
 */
public class LineUtil {

    public static final int IntenReqCode = 0x1111;

    public void sendTextHandler(Activity activity, String text) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("line://msg/text/" + Uri.encode(text)));
        try {
            activity.startActivityForResult(intent, IntenReqCode);
        } catch (ActivityNotFoundException e) {
            // LINE is not installed, so no result will come back.
            Log.e("pritalio", "LINE is not installed: " + e);
        }
    }
}
