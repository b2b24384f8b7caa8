/*
 * A per-tag camera widget that launches the system camera or the image picker and reports the
 * outcome to native code. saveFullImage and showPicturePicker start an activity for a result.
 * Without CAMERA permission, with unmounted storage or on an exception, they report code 3 at once
 * instead. The static onActivityResult later turns a returned result into code 1 or 2. Each report
 * runs through runOnGLThread to nativeExecuteCameraCallback with the tag in
 * Cocos2dxCameraHelper.CameraTagCurrent, so that tag and the uuid must be set before a request
 * starts.
 */
package org.cocos2dx.lib;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.SurfaceHolder;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class Cocos2dxCameraView {


    /**
     * Request codes matched in onActivityResult; they must not clash with other request codes the
     * activity uses.
     */
    private final static int TAKE_PICTURE = 21301; // 拍照
    private final static int CHOOSE_PICTURE = 21302; // 选择图片

    private Camera camera;
    private SurfaceHolder holder;
    protected int mVisibleLeft = 0;
    protected int mVisibleTop = 0;
    protected int mVisibleWidth = 0;
    protected int mVisibleHeight = 0;
    protected boolean mFullScreenEnabled = false;
    protected int mFullScreenWidth = 0;
    protected int mFullScreenHeight = 0;
    protected Cocos2dxActivity mCocos2dxActivity = null;
    private int mViewTag = 0;
    private ImageView iv_image = null;
    /**
     * Path the camera app is asked to write to; Cocos2dxCameraHelper copies it after saveFullImage
     * returns.
     */
    public String filename;
    public String uuid;
    private Uri mOutPutFileUri;

    public Cocos2dxCameraView(Cocos2dxActivity activity, int tag) {
        mViewTag = tag;
        this.mCocos2dxActivity = activity;
    }

    public Camera getCamera() {
        return this.camera;
    }

    /**
     * Creates FacePhoto under external storage if needed and asks the camera app to write the shot
     * to FacePhoto/uuid. For example, uuid abc gives a file named abc in that folder. The result
     * arrives later in onActivityResult.
     */
    public void saveFullImage(String _uuid) {

        // On the app context this checks the app's own CAMERA grant.
        int res = Cocos2dxActivity.getContext().checkCallingOrSelfPermission(Manifest.permission.CAMERA);
        boolean permission = (res == PackageManager.PERMISSION_GRANTED);
        if (permission) {
            try {
                if (!Environment.getExternalStorageState().equals(
                        Environment.MEDIA_MOUNTED)) {

                    // Shows a short toast, then sends native code failure code 3 with an empty
                    // path and message.
                    Toast.makeText(mCocos2dxActivity, "请插入SD卡！", Toast.LENGTH_SHORT).show();
                    mCocos2dxActivity.runOnGLThread(new Runnable() {
                        @Override
                        public void run() {
                            Cocos2dxCameraHelper.nativeExecuteCameraCallback(Cocos2dxCameraHelper.CameraTagCurrent, 3, "", "");
                        }
                    });
                } else {
                    Intent intent = new Intent(
                            MediaStore.ACTION_IMAGE_CAPTURE);
                    String path = Environment.getExternalStorageDirectory().toString() + "/FacePhoto";
                    //文件夹是否存在
                    File dir = new File(path);
                    if (!dir.exists()) { // 如果不存在  就创建
                        dir.mkdirs();
                    }
                    //文件名
                    File photoFile = new File(dir, _uuid);
                    filename = path + "/" + _uuid;
                    // A file Uri passed as EXTRA_OUTPUT makes the camera app save the full image
                    // there instead of returning a thumbnail.
                    mOutPutFileUri = Uri.fromFile(photoFile);   //创建放照片的名称
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, mOutPutFileUri);
                    mCocos2dxActivity.startActivityForResult(intent, TAKE_PICTURE);
                }
            } catch (Exception e) {
                // Any exception while launching is reported as code 3.
                mCocos2dxActivity.runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        Cocos2dxCameraHelper.nativeExecuteCameraCallback(Cocos2dxCameraHelper.CameraTagCurrent, 3, "", "");
                    }
                });
            }
        } else {
            mCocos2dxActivity.runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    Cocos2dxCameraHelper.nativeExecuteCameraCallback(Cocos2dxCameraHelper.CameraTagCurrent, 3, "", "");
                }
            });
        }

    }

    /**
     * Opens the gallery picker. The same CAMERA check gates it, and a missing grant or a failed
     * launch reports code 3.
     */
    public void showPicturePicker() {
        int res = Cocos2dxActivity.getContext().checkCallingOrSelfPermission(Manifest.permission.CAMERA);
        boolean permission = (res == PackageManager.PERMISSION_GRANTED);
        if (permission) {
            try {
                Intent openAlbumIntent = new Intent(
                        Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                // 开启一个带有返回值的Activity
                mCocos2dxActivity.startActivityForResult(openAlbumIntent, CHOOSE_PICTURE);
            } catch (Exception e) {
                mCocos2dxActivity.runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        Cocos2dxCameraHelper.nativeExecuteCameraCallback(Cocos2dxCameraHelper.CameraTagCurrent, 3, "", "");
                    }
                });
            }

        } else {
            mCocos2dxActivity.runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    Cocos2dxCameraHelper.nativeExecuteCameraCallback(Cocos2dxCameraHelper.CameraTagCurrent, 3, "", "");
                }
            });
        }

    }

    /**
     * Called from the activity's onActivityResult: hands a photo result to native code, 1 with the
     * taken photo's path, 2 with the picked image copied to FacePhoto/<uuid>, 3 when cancelled or
     * failed. Other request codes are ignored.
     */
    public static void onActivityResult(Cocos2dxActivity activity, int requestCode, int resultCode, Intent data) {
        // Results for other request codes belong to other features and are left alone.
        if (requestCode != TAKE_PICTURE && requestCode != CHOOSE_PICTURE) {
            return;
        }
        // Defaults describe failure, so a cancel, a null Intent or a failed copy all end as code 3
        // with empty strings.
        int code = 3;
        String path = "";
        String msg = "";
        // A camera result needs no data: the image is already at the path stored before launch, so
        // the static filename and uuid are reported.
        if (resultCode == Activity.RESULT_OK && requestCode == TAKE_PICTURE) {
            code = 1;
            path = Cocos2dxCameraHelper.filename;
            msg = Cocos2dxCameraHelper.uuid;
        } else if (resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
            File dir = new File(Environment.getExternalStorageDirectory(), "FacePhoto");
            File photoFile = new File(dir, Cocos2dxCameraHelper.uuid);
            dir.mkdirs();
            // try-with-resources closes both streams even when the copy fails, and code then stays
            // 3.
            try (InputStream in = activity.getContentResolver().openInputStream(data.getData());
                 OutputStream out = new FileOutputStream(photoFile)) {
                byte[] buffer = new byte[4096];
                int len;
                // Copies in 4096-byte chunks until read returns -1 at end of stream.
                while ((len = in.read(buffer)) != -1) {
                    out.write(buffer, 0, len);
                }
                code = 2;
                path = photoFile.getPath();
                msg = Cocos2dxCameraHelper.uuid;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Final copies for the anonymous Runnable, which runs later on the GL thread.
        final int resultCodeForNative = code;
        final String resultPath = path;
        final String resultMsg = msg;
        activity.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                Cocos2dxCameraHelper.nativeExecuteCameraCallback(Cocos2dxCameraHelper.CameraTagCurrent, resultCodeForNative, resultPath, resultMsg);
            }
        });
    }

}
