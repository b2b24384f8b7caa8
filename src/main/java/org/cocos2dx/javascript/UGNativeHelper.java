/*
 * A static bridge that holds the running AppActivity and gives native code access to it. It drives
 * a non-cancellable progress dialog and a bound NotificationService for local notifications. It
 * also reports installed user apps and the push device id, and asks for runtime permissions. init
 * must run first, because many methods read sActivity without checking it, and destroy clears it
 * and dismisses the dialog. The notification calls act only after bindNotificationService has led
 * to onServiceConnected filling mNotificationService; until then they log an error and return.
 */
package org.cocos2dx.javascript;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.util.Log;

import com.pritalio.slhk.R;
import com.netease.pushclient.PushManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class UGNativeHelper
{
	/**
	 * Set by init and cleared by destroy; most helpers below read it.
	 */
	private static AppActivity sActivity = null;
	/**
	 * Built lazily by the first showProgressDialog and reused afterwards; hideProgressDialog only
	 * hides it, so only destroy dismisses and drops it.
	 */
	private static Dialog sProgressDlg = null;

	public static void init(AppActivity activity)
	{
		sActivity = activity;
	}

	public static void destroy()
	{
		sActivity = null;
		// dismiss, unlike the hide used by hideProgressDialog, removes the dialog's window, and
		// nulling the field makes the next showProgressDialog build a fresh one.
		if (sProgressDlg != null) {
			sProgressDlg.dismiss();
			sProgressDlg = null;
		}
	}

	public static AppActivity getActivity()
	{
		return sActivity;
	}

	public static void showProgressDialog()
	{
		sActivity.runOnUiThread(new Runnable() {
			public void run() {
				// Checked again inside the posted task because destroy may clear the field between
				// posting and running.
				if (sActivity == null) {
					Log.w("UGNativeHelper", "sActivity is null");
					return;
				}
				// Built once with a custom style and a layout holding a GIF view;
				// setCancelable(false) stops the back key from closing it, so only
				// hideProgressDialog or destroy take it away.
				if (sProgressDlg == null) {
					sProgressDlg = new Dialog(sActivity, R.style.DialogProgress);
					sProgressDlg.setContentView(R.layout.dlg_progress);
					sProgressDlg.setCancelable(false);
					GifMovieView loadingGif = (GifMovieView)sProgressDlg.findViewById(R.id.loadingGif);
					loadingGif.setMovieResource(R.drawable.progress_loading);
				}

				// The dialog has its own window, so its decor view goes to toHideBar on every
				// show, including when a hidden dialog is shown again.
				sActivity.toHideBar(sProgressDlg.getWindow().getDecorView());
				sProgressDlg.show();
			}
		});
	}

	public static void hideProgressDialog()
	{
		sActivity.runOnUiThread(new Runnable() {
			public void run() {
				if (sProgressDlg != null && sProgressDlg.isShowing()) {
					// hide keeps the dialog object for the next show, and isShowing skips a dialog
					// that is already hidden.
					sProgressDlg.hide();
				}
			}
		});
	}

	/**
	 * Reapplies toHideBar to the dialog window on the caller's thread, and does nothing unless the
	 * activity is set and the dialog exists and is showing.
	 */
	public static void onHideBar()
	{
		if (sActivity == null || sProgressDlg == null || !sProgressDlg.isShowing())
			return;
		sActivity.toHideBar(sProgressDlg.getWindow().getDecorView());
	}

	/**
	 * Set by onServiceConnected and cleared on disconnect or unbind; every notification method
	 * tests it for null to see whether the service is bound.
	 */
	private static NotificationService mNotificationService = null;

	/**
	 * Android calls these on the main thread after bindService; the cast expects the binder of a
	 * NotificationService running in this process.
	 */
	private static ServiceConnection mNotificationConnection = new ServiceConnection() {

		public void onServiceConnected(ComponentName className,
									   IBinder service) {
			Log.i("notify", "notifcation service connect");
			mNotificationService = ((NotificationService.LocalBinder) service).getService();
		}

		public void onServiceDisconnected(ComponentName className) {
			Log.i("notify", "notification disconnected");
			mNotificationService = null;
		}
	};

	/**
	 * startService keeps the service running past a later unbind, and the null test skips binding
	 * while a connection is already in place.
	 */
	public static void bindNotificationService()
	{
		if (mNotificationService == null) {
			Log.i("notify", "service connecting ...");
			Intent intent = new Intent(sActivity, NotificationService.class);
			sActivity.startService(intent);
			sActivity.bindService(intent, mNotificationConnection, Context.BIND_AUTO_CREATE);
		}
	}

	public static void unbindNotificationService()
	{
		// Unbinds only while connected, and clears the field itself because onServiceDisconnected
		// is not called for a voluntary unbind.
		if (mNotificationService != null && sActivity != null) {
			sActivity.unbindService(mNotificationConnection);
			mNotificationService = null;
		}
	}

	// type 0: weekly alarm at a given moment, type 1: one-shot after a delay
	static public void addNotification(int type, int id, String weekday, String moment, String content, String sound, float delay)
	{
		Log.i("notify", "type: " + type + ", id: " + id + ", weekday: " + weekday + ", moment: " + moment + ", content: " + content + ", sound: " + sound + ", delay: " + delay);
		if (mNotificationService == null) {
			Log.e("notify", "notify service do not bind");
			return;
		}
		// Weekly entry: weekday is a comma list and moment a colon list. For example, "1,3,5" and
		// "20:30" become {1,3,5} and {20,30}. The delay argument is replaced by 0.
		if (type == 0) {
			// An empty string would split into one empty part and fail to parse, so each one is
			// rejected with a log first.
			if (weekday.length() == 0) {
				Log.e("notify", "do not have weekday");
				return;
			}
			if (moment.length() == 0) {
				Log.e("notify", "do not have moment");
				return;
			}
			String[] strArr = weekday.split(",");
			int[] weekdays = new int[strArr.length];
			// A part that is not an integer makes Integer.valueOf throw NumberFormatException to
			// the caller.
			for (int i = 0; i < strArr.length; ++i)
				weekdays[i] = Integer.valueOf(strArr[i]);
			strArr = moment.split(":");
			int[] moments = new int[strArr.length];
			for (int i = 0; i < strArr.length; ++i)
				moments[i] = Integer.valueOf(strArr[i]);
			mNotificationService.addNotification(0, id, weekdays, moments, content, sound, 0.0f);
		} else if (type == 1) {
			// One-shot entry after delay; weekday and moment are not read, and the service gets
			// nulls in their place.
			mNotificationService.addNotification(1, id, null, null, content, sound, delay);
		} else {
			Log.e("notify", "notify type error. type = " + type);
		}
	}

	static public void removeNotificationWithId(int id)
	{
		if (mNotificationService != null) {
			mNotificationService.removeNotificationWithId(id);
		} else {
			Log.e("notify", "notify service do not bind");
		}
	}

	static public void removeAllNotification()
	{
		if (mNotificationService != null) {
			mNotificationService.removeAllNotification();
		} else {
			Log.e("notify", "notify service do not bind");
		}
	}

	static public void dumpAllNotification()
	{
		if (mNotificationService != null) {
			mNotificationService.dumpAllNotification();
		} else {
			Log.e("notify", "notify service do not bind");
		}
	}

	/**
	 * Returns one comma-joined line per kept package: label, package name, versionCode,
	 * versionName, first install time and last update time. Times use the yyyy-MM-dd HH:mm:ss
	 * pattern in the default locale.
	 */
	static public String[] getApplicationInfoList()
	{
		ArrayList<String> arr = new ArrayList<String>();
		PackageManager pm = sActivity.getPackageManager();
		List<PackageInfo> infos = pm.getInstalledPackages(0);
		int size = infos.size();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
		for (int i = 0; i < size; ++i)
		{
			PackageInfo info = infos.get(i);
			// Packages without a versionName are left out entirely.
			if (info.versionName == null)
				continue;
			String firstDate = sdf.format(info.firstInstallTime);
			String lastDate = sdf.format(info.lastUpdateTime);
			int flags = info.applicationInfo.flags;
			// Keeps non-system apps plus system apps flagged as updated; a preinstalled app that
			// was never updated is dropped.
			if ((flags&ApplicationInfo.FLAG_SYSTEM) == 0 || (flags&ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0) {
				String str = info.applicationInfo.loadLabel(pm) + "," + info.packageName + "," + info.versionCode + "," + info.versionName + "," + firstDate + "," + lastDate;
				arr.add(str);
			}
		}
		// A zero-length array lets toArray allocate one of the right size, so with no matches the
		// result is empty rather than null.
		String[] result = new String[0];
		return arr.toArray(result);
	}

	/**
	 * Posts to the UI thread and forwards to the activity's own splashNativeEnd.
	 */
	public static void splashNativeEnd()
	{
		sActivity.runOnUiThread(new Runnable() {
			public void run() {
				sActivity.splashNativeEnd();
			}
		});
	}

	public static String getDevId()
	{
		return PushManager.getDevId();
	}

	/**
	 * Returns true below Android M, where permissions are granted at install, or when all four
	 * permissions are granted. Otherwise it returns false at once. It then either shows a dialog
	 * leading to the app's settings page or asks the system for every missing permission, and the
	 * outcome reaches the activity later under request code 5211.
	 */
	@TargetApi(Build.VERSION_CODES.M)
	public static boolean requestPermission(boolean showDialog)
	{
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
			return true;

		List<String> permissionList = new ArrayList<String>();
		// Holds missing permissions for which shouldShowRequestPermissionRationale returned false;
		// see addPermission.
		final List<String> permissionNeededList = new ArrayList<String>();
		addPermission(Manifest.permission.READ_PHONE_STATE, permissionList, permissionNeededList);
		addPermission(Manifest.permission.CAMERA, permissionList, permissionNeededList);
		addPermission(Manifest.permission.RECORD_AUDIO, permissionList, permissionNeededList);
		addPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, permissionList, permissionNeededList);
		for (int i = 0; i < permissionList.size(); ++i) {
			Log.i("permission", "permissionList: " + permissionList.get(i));
		}
		for (int i = 0; i < permissionNeededList.size(); ++i) {
			Log.i("permission", "permissionNeededList: " + permissionNeededList.get(i));
		}
		if (permissionList.size() > 0) {
			// The settings dialog is used only when the caller asks for it and at least one
			// missing permission has no rationale flag. That flag is also false for a permission
			// never requested before. In every other case the system prompt covers the whole
			// permissionList.
			if (showDialog && permissionNeededList.size() > 0) {
				Log.i("permission", "1111");
				// The dialog text gets each such permission name appended on its own line.
				String message = "游戏需要以下权限，请前往[设置]授权：";
				for (int i = 0; i < permissionNeededList.size(); ++i) {
					message += "\n" + permissionNeededList.get(i);
				}
				Log.i("permission", "message: " + message);
				final AlertDialog.Builder builder = new AlertDialog.Builder(sActivity);
				builder.setMessage(message);
				builder.setPositiveButton("前往授权", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Opens this app's details page in system settings; the return arrives
						// through onActivityResult with the same code 5211 used for the runtime
						// prompt.
						Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + sActivity.getPackageName()));
						sActivity.startActivityForResult(i, 5211);
					}
				});
				builder.create().show();
			} else {
				Log.i("permission", "2222");
				sActivity.requestPermissions(permissionList.toArray(new String[permissionList.size()]), 5211);
			}
			return false;
		}
		return true;
	}
	
	/**
	 * WRITE_SETTINGS cannot be granted through the runtime prompt. When canWrite is false, the
	 * user is sent to the app's modify-system-settings screen with request code 5212 and false is
	 * returned.
	 */
	@TargetApi(Build.VERSION_CODES.M)
	public static boolean requestWriteSettingsPermission()
	{
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
			return true;

		if (!Settings.System.canWrite(sActivity)) {
			Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.parse("package:" + sActivity.getPackageName()));
			sActivity.startActivityForResult(intent, 5212);
			return false;
		}
		return true;
	}

	/**
	 * Adds a permission that is not granted to permissionList, and also to permissionNeededList
	 * when no rationale should be shown; a granted permission touches neither list.
	 */
	@TargetApi(Build.VERSION_CODES.M)
	private static void addPermission(String permission, List<String> permissionList,
								List<String> permissionNeededList)
	{
		if (sActivity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
			permissionList.add(permission);

			if (!sActivity.shouldShowRequestPermissionRationale(permission))
				permissionNeededList.add(permission);
		}
	}
}
