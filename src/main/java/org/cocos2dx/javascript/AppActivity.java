/*
 * Runs the engine activity. onCreate lays a splash view over the engine frame, sets up the native
 * helpers, gives FileManager the update handler and registers an Sdk8888play with SdkMgr. Each
 * lifecycle callback then forwards its event to that SdkMgr instance, so SdkMgr.init in onCreate
 * must come before them. FileManager's download messages drive an update dialog through
 * mUpdateHandler, and splashNativeEnd takes the splash away.
 */
package org.cocos2dx.javascript;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;

import com.netease.accessory.FileManager;
import com.netease.ntunisdk.Sdk8888play;
import com.netease.ntunisdk.base.SdkMgr;
import com.pritalio.slhk.R;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxCameraView;
import org.cocos2dx.lib.ZYWebView;

/**
 * The launcher: the engine's activity with the splash shown over the engine layout until the
 * scripts end it, the native helpers set up and the 8888play channel registered with SdkMgr.
 */
public class AppActivity extends Cocos2dxActivity {
	private View mSplash = null;
	private AlertDialog mUpdateDialog = null;
	private ProgressBar mUpdateProgress = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// With attachToRoot false, inflate returns the splash view itself. It is added after the
		// engine's views, so the FrameLayout draws it on top.
		mSplash = LayoutInflater.from(this).inflate(R.layout.splash, mFrameLayout, false);
		mFrameLayout.addView(mSplash);

		UGNativeHelper.init(this);
		SystemProfile.init(this);
		TestProvider.mCocos2dxActivity = this;
		ZYWebView.setActivity(this, mFrameLayout);
		// mUpdateHandler is a field initializer, so it already exists by the time onCreate hands
		// it over.
		FileManager.setEventHandler(mUpdateHandler);
		UGNativeHelper.bindNotificationService();
		SdkMgr.init(new Sdk8888play(this));
	}

	/**
	 * A second call finds mSplash null and does nothing.
	 */
	public void splashNativeEnd() {
		if (mSplash != null) {
			mFrameLayout.removeView(mSplash);
			mSplash = null;
		}
	}

	/**
	 * Hides the status and navigation bars. IMMERSIVE_STICKY lets an edge swipe show them briefly
	 * before they hide again, and the LAYOUT flags lay the content out as if the bars were gone,
	 * so it does not shift when they appear.
	 */
	public void toHideBar(View view) {
		view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
				| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
				| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_FULLSCREEN
				| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Hiding is reapplied each time the window regains focus, for example after a dialog
		// closes.
		if (hasFocus) {
			toHideBar(getWindow().getDecorView());
			UGNativeHelper.onHideBar();
		}
	}

	// App update: FileManager reports the download here (DOWNLOAD, DOWNLOAD_FINISHED, DOWNLOAD_CANCELLED).
	private final Handler mUpdateHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// The no-argument Handler binds to the looper of the thread that builds the activity,
			// so these messages and the dialog work run on that thread.
			switch (msg.what) {
				case FileManager.DOWNLOAD:
					// DOWNLOAD arrives again and again. The dialog is built only on the first one,
					// and later ones only move the bar; mUpdateProgress is set together with the
					// dialog, so it is non-null from then on.
					if (mUpdateDialog == null) {
						View view = LayoutInflater.from(AppActivity.this).inflate(R.layout.update_progress, null);
						mUpdateProgress = (ProgressBar) view.findViewById(R.id.progressBar1);
						// It is not cancelable, so back or outside taps do not close it. The
						// cancel button only asks FileManager to stop, and the field is cleared
						// once DOWNLOAD_CANCELLED comes back.
						mUpdateDialog = new AlertDialog.Builder(AppActivity.this)
								.setTitle(R.string.apk_updating)
								.setView(view)
								.setCancelable(false)
								.setNegativeButton(R.string.apk_update_cancel, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										FileManager.cancelUpdate();
									}
								})
								.show();
					}
					mUpdateProgress.setProgress(FileManager.getProgressPercent());
					break;
				// The dialog closes first; msg.obj carries the path of the downloaded file to
				// install.
				case FileManager.DOWNLOAD_FINISHED:
					closeUpdateDialog();
					FileManager.installApk((String) msg.obj);
					break;
				case FileManager.DOWNLOAD_CANCELLED:
					closeUpdateDialog();
					break;
			}
		}
	};

	/**
	 * Clearing the field lets a later DOWNLOAD build a fresh dialog.
	 */
	private void closeUpdateDialog() {
		if (mUpdateDialog != null) {
			mUpdateDialog.dismiss();
			mUpdateDialog = null;
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// getInst is used without a null check, so this relies on onCreate having registered the
		// channel.
		SdkMgr.getInst().sdkOnStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		SdkMgr.getInst().sdkOnResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		SdkMgr.getInst().sdkOnPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
		SdkMgr.getInst().sdkOnStop();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Every result goes to both the camera view and the channel, with no filtering by request
		// code here.
		Cocos2dxCameraView.onActivityResult(this, requestCode, resultCode, data);
		SdkMgr.getInst().sdkOnActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		SdkMgr.getInst().sdkOnRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	@Override
	protected void onDestroy() {
		// The notification service is unbound before the helper is destroyed and before the
		// engine's own teardown.
		UGNativeHelper.unbindNotificationService();
		UGNativeHelper.destroy();
		super.onDestroy();
	}
}
