package org.cocos2dx.lib;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.widget.FrameLayout;

/**
 * Stand-in for the Cocos2d-x engine's activity: the engine (GL view, renderer, script runtime)
 * can't be had here. It keeps the parts the project's code uses: the static context, the engine
 * layout set as content view, the camera helper that the engine creates, the native library and
 * runOnGLThread, which runs the task on the UI thread since there is no GL thread.
 */
public class Cocos2dxActivity extends Activity {
    private static Context sContext = null;
    protected FrameLayout mFrameLayout = null;
    private Cocos2dxCameraHelper mCameraHelper = null;

    public static Context getContext() {
        return sContext;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sContext = this;
        System.loadLibrary("cocos2djs");
        mFrameLayout = new FrameLayout(this);
        setContentView(mFrameLayout);
        mCameraHelper = new Cocos2dxCameraHelper(this, mFrameLayout);
    }

    public void runOnGLThread(Runnable runnable) {
        runOnUiThread(runnable);
    }
}
