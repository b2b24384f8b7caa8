/*
 * Static entry points queue camera and photo tasks as messages to a Handler built with the helper,
 * so the work runs on the thread that constructed it. The handler holds the helper only weakly and
 * calls its private methods. Each widget is a Cocos2dxCameraView stored in sCameraViews under an
 * integer tag handed out by createCameraWidget. Photo requests also store the tag and uuid in
 * static fields, which Cocos2dxCameraView reads back when the activity result arrives and passes
 * to nativeExecuteCameraCallback. A helper must be constructed before any static call, since every
 * one of those calls sends to mCameraHandler.
 */
package org.cocos2dx.lib;

import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Message;
import android.util.SparseArray;
import android.widget.FrameLayout;

import java.lang.ref.WeakReference;

public class Cocos2dxCameraHelper {

    /**
     * Codes carried in Message.what; only create, remove, local photo and take photo lead to any
     * work in handleMessage.
     */
    private static final int CameraTaskCreate = 0;
    private static final int CameraTaskRemove = 1;
    private static final int CameraTaskSetSource = 2;
    private static final int CameraTaskSetRect = 3;
    private static final int CameraTaskStart = 4;
    private static final int CameraTaskPause = 5;
    private static final int CameraTaskResume = 6;
    private static final int CameraTaskStop = 7;
    private static final int CameraTaskSeek = 8;
    private static final int CameraTaskSetVisible = 9;
    private static final int CameraTaskRestart = 10;
    private static final int CameraTaskKeepRatio = 11;
    private static final int CameraTaskFullScreen = 12;
    private static final int CameraTasklocalPhoto = 13;
    private static final int CameraTasktakePhoto = 14;
    /**
     * Full path of the last camera photo request, copied in _takePhoto and reported as the result
     * path.
     */
    public static String filename = "";
    /**
     * uuid of the latest photo request, also used as the file name under FacePhoto.
     */
    public static String uuid = "";

    /**
     * Next tag to hand out; it grows by one per widget and is never reused.
     */
    private static int CameraTag = 0;
    private FrameLayout mLayout = null;
    private Cocos2dxActivity mActivity = null;
    /**
     * Static so the static entry points can reach it; replaced each time a helper is constructed.
     */
    static CameraHandler mCameraHandler = null;
    static final int KeyEventBack = 1000;
    private Cocos2dxCameraView mView;
    private Camera mCamera;
    private SparseArray<Cocos2dxCameraView> sCameraViews = null;

    /**
     * Creating the handler here binds it to the Looper of the constructing thread, which is where
     * every queued task will run.
     */
    Cocos2dxCameraHelper(Cocos2dxActivity activity, FrameLayout layout) {
        mActivity = activity;
        mLayout = layout;
        mCameraHandler = new CameraHandler(this);
        sCameraViews = new SparseArray<Cocos2dxCameraView>();
    }

    public static native void nativeExecuteCameraCallback(int tag, int code, String filepath, String msg);

    /**
     * Tag of the widget with the pending photo request; result callbacks report to this tag.
     */
    public static int CameraTagCurrent = 0;

    public void onPause() {
        if (mCamera != null) {
            mCamera.stopPreview();
            mCamera.release();
        }
    }

    /**
     * Returns the tag before the view exists. For example, the first call queues tag 0 and returns
     * 0, and the next queues 1. The view appears only when the handler processes the message.
     */
    public static int createCameraWidget() {
        Message msg = new Message();
        msg.what = CameraTaskCreate;
        msg.arg1 = CameraTag;
        mCameraHandler.sendMessage(msg);

        return CameraTag++;
    }

    /**
     * Records the tag and uuid for the later result, then queues the album picker.
     */
    public static void localPhotoCamera(int index, String _uuid) {
        CameraTagCurrent = index;
        uuid = _uuid;
        Message msg = new Message();
        msg.what = CameraTasklocalPhoto;
        msg.arg1 = index;
        msg.obj = _uuid;
        mCameraHandler.sendMessage(msg);
    }

    private void _localPhoto(int index, String _uuid) {
        // An unknown tag is ignored, and no callback reaches native code in that case.
        Cocos2dxCameraView cameraView = sCameraViews.get(index);
        if (cameraView != null) {
            cameraView.showPicturePicker();
        }
    }

    public static void takePhotoCamera(int index, String _uuid) {
        CameraTagCurrent = index;
        uuid = _uuid;
        Message msg = new Message();
        msg.what = CameraTasktakePhoto;
        msg.arg1 = index;
        msg.obj = _uuid;
        mCameraHandler.sendMessage(msg);
    }

    private void _takePhoto(int index, String _uuid) {
        Cocos2dxCameraView cameraView = sCameraViews.get(index);
        if (cameraView != null) {
            cameraView.saveFullImage(_uuid);
            // Read after saveFullImage has started the camera, so it holds the path the camera app
            // will write to.
            filename = "" + cameraView.filename;
        }
    }

    private void _createCameraView(int index) {
        Cocos2dxCameraView cameraView = new Cocos2dxCameraView(mActivity, index);

        sCameraViews.put(index, cameraView);
    }


    public static void removeCameraWidget(int index) {
        Message msg = new Message();
        msg.what = CameraTaskRemove;
        msg.arg1 = index;
        mCameraHandler.sendMessage(msg);
    }

    private void _removeCameraView(int index) {
        Cocos2dxCameraView view = sCameraViews.get(index);
        if (view != null) {
            sCameraViews.remove(index);
        }
    }

    public static void setCameraRect(int index, int left, int top, int maxwidth, int maxheight) {
        Message msg = new Message();
        msg.what = CameraTaskSetRect;
        msg.arg1 = index;
        Rect rect = new Rect(left, top, maxwidth, maxheight);
        msg.obj = rect;
        mCameraHandler.sendMessage(msg);
    }

    private void _setCameraRect(int index, int left, int top, int maxwidth, int maxheight) {
        Cocos2dxCameraView cameraView = sCameraViews.get(index);
    }


    public static void restartCamera(int index) {
        Message msg = new Message();
        msg.what = CameraTaskRestart;
        msg.arg1 = index;
        mCameraHandler.sendMessage(msg);
    }

    private void _restartCamera(int index) {
        Cocos2dxCameraView cameraView = sCameraViews.get(index);
    }

    /**
     * A static nested class holding a WeakReference, so queued messages do not keep the helper
     * alive.
     */
    static class CameraHandler extends Handler {
        WeakReference<Cocos2dxCameraHelper> mReference;

        CameraHandler(Cocos2dxCameraHelper helper) {
            mReference = new WeakReference<Cocos2dxCameraHelper>(helper);
        }

        @Override
        public void handleMessage(Message msg) {
            Cocos2dxCameraHelper helper = null;
            // arg1 carries the widget tag, and for the photo tasks obj carries the uuid.
            switch (msg.what) {
                case CameraTaskCreate:
                    helper = mReference.get();
                    helper._createCameraView(msg.arg1);
                    break;
                case CameraTaskRemove:
                    helper = mReference.get();
                    helper._removeCameraView(msg.arg1);
                    break;
                case CameraTaskSetSource:
                    break;
                case CameraTaskSetRect:
                    break;
                case CameraTaskStart:
                    break;
                case CameraTaskPause:
                    break;
                case CameraTaskResume:
                    break;
                case CameraTaskStop:
                    break;
                case CameraTaskSeek:
                    break;
                case CameraTaskSetVisible:
                    break;
                case CameraTaskRestart:
                    break;
                case CameraTaskKeepRatio:
                    break;
                case CameraTaskFullScreen:
                    break;
                case CameraTasklocalPhoto:
                    helper = mReference.get();
                    helper._localPhoto(msg.arg1, (String) msg.obj);
                    break;
                case CameraTasktakePhoto:
                    helper = mReference.get();
                    helper._takePhoto(msg.arg1, (String) msg.obj);
                    break;

                default:
                    break;
            }

            super.handleMessage(msg);
        }
    }

}
