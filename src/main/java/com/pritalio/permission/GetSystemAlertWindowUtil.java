/*
 * Checks whether the app may draw over other apps and, if not, explains why in a dialog and sends
 * the user to system settings to grant it. init must run first to create the single shared
 * instance around a Context, and getInstance hands that instance out afterwards. The overlay check
 * only happens at runtime when both the device and the app's target SDK are M or later. In every
 * other case the app is treated as allowed.
 */
package com.pritalio.permission;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

public class GetSystemAlertWindowUtil {

    /**
     * Set while the explanation dialog is up, so repeat calls don't stack dialogs. Only the
     * positive button clears it, because the dialog can't be cancelled.
     */
    private boolean isOpen = false;
    private static GetSystemAlertWindowUtil instance = null;

    /**
     * Used both to show an AlertDialog and to start an activity, so it has to be a Context that
     * can do both.
     */
    private Context mContext;

    private GetSystemAlertWindowUtil(Context context) {
        mContext = context;
    }

    public static void init(Context context) {
        // Double-checked locking means the lock is taken only until the instance exists. Later
        // init calls keep the first Context and ignore theirs.
        if (instance == null) {
            synchronized (GetSystemAlertWindowUtil.class) {
                if (instance == null) {
                    Log.i("pritalio", "GetSystemAlertWindowUtil instance is NULL. Make New One");
                    instance = new GetSystemAlertWindowUtil(context);
                }
            }
        }
    }

    /**
     * Returns null until init has been called.
     */
    public static GetSystemAlertWindowUtil getInstance() {
        return instance;
    }

    public boolean canDrawOverlays() {

        boolean canOverlay = true;

        // Example: on an API 23 device with an app targeting 22, the else branch runs and the
        // result is true. If getAppTargetVersion fails it returns 0, which also yields true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && getAppTargetVersion() >= Build.VERSION_CODES.M) {
            Log.i("pritalio", "手機版本為M以上");
            canOverlay = canOverlays();
        } else {
            Log.i("pritalio", "手機版本低於M版");
        }

        return canOverlay;
    }

    public void toOpenSystemAlertWindowPremission() {

        Log.v("pritalio", "run toOpenSystemAlertWindowPremission()");

        if (!isOpen) {

            isOpen = true;

            new AlertDialog.Builder(mContext)
                    .setMessage("此授權僅為客服及活動功能鈕使用，絕不會使用在任何干擾式廣告或推送上，點擊 [前往] 後將前往設定頁，請在授權後重新登入遊戲。")
                    .setTitle("[允許在其他遊戲上層繪製內容] 權限說明：")
                    .setCancelable(false)
                    .setPositiveButton("前往", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            isOpen = false;
                            // The package: URI opens this app's own overlay settings page rather
                            // than the list of all apps.
                            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + mContext.getPackageName()));
                            mContext.startActivity(intent);
                            dialog.dismiss();
                        }
                    })
                    .show();

        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    private boolean canOverlays() {

        Log.v("pritalio", "Settings.canDrawOverlays(mContext) = " + Settings.canDrawOverlays(mContext));

        return Settings.canDrawOverlays(mContext);
    }

    /**
     * Reads targetSdkVersion through the PackageManager. Any failure is logged and leaves the
     * result at 0.
     */
    private int getAppTargetVersion() {
        int version = 0;
        PackageManager pm = mContext.getPackageManager();

        try {
            ApplicationInfo applicationInfo = pm.getApplicationInfo(mContext.getPackageName(), 0);
            if (applicationInfo != null) {
                version = applicationInfo.targetSdkVersion;
            }
        } catch (Exception e) {
            Log.e("pritalio", e.getMessage(), e);
        }

        return version;
    }

}
