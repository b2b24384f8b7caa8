/*
 * Covers Cocos2dxCameraHelper's photo capture and gallery pick and ZYWebView's embedded WebView on
 * the launched activity. Camera tests start an action through the helper, take the intent the
 * activity started for a result, answer it with answer(), and check the exact callbacks the engine
 * got with told(). grant() sets up camera permission, mounted storage and a media provider at
 * MediaStore's authority before each test. The WebView test checks placement, URL loading and
 * removal in the activity's frame layout.
 */
package org.cocos2dx.lib;

import static android.Manifest.permission.CAMERA;
import static android.app.Activity.RESULT_CANCELED;
import static android.app.Activity.RESULT_OK;
import static org.cocos2dx.lib.Cocos2dxCameraHelper.createCameraWidget;
import static org.cocos2dx.lib.Cocos2dxCameraHelper.localPhotoCamera;
import static org.cocos2dx.lib.Cocos2dxCameraHelper.takePhotoCamera;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.WebView;
import android.widget.FrameLayout;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.cocos2dx.javascript.AppTest;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

public class CameraWebTest extends AppTest {
    @Before
    public void grant() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(CAMERA);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Capture results go through a provider at the media authority, so one must answer there.
        Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
    }

    /** The system media provider's part: it scans the capture's output file and names it by its file Uri. */
    public static class MediaScanner extends ContentProvider {
        public boolean onCreate() {
            return true;
        }

        /**
         * Returns the scanned path as a file Uri under EXTRA_STREAM; the other methods only
         * satisfy ContentProvider and return nothing.
         */
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return out;
        }

        public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            return null;
        }

        public String getType(Uri u) {
            return null;
        }

        public Uri insert(Uri u, ContentValues v) {
            return null;
        }

        public int delete(Uri u, String s, String[] a) {
            return 0;
        }

        public int update(Uri u, ContentValues v, String s, String[] a) {
            return 0;
        }
    }

    static File photo(String uuid) {
        // Photos for a request are saved as FacePhoto/<uuid> under external storage.
        return new File(Environment.getExternalStorageDirectory(), "FacePhoto/" + uuid);
    }

    Intent started(String action) {
        // The start is posted to the main looper, so it is run before the started intent is read.
        idle();
        Intent i = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(action, i.getAction());
        return i;
    }

    void answer(Intent request, int result, Intent data) {
        shadowOf(activity).receiveResult(request, result, data);
        idle();
    }

    static void told(String... callbacks) {
        List<String> want = new ArrayList<>();
        for (String c : callbacks) {
            want.add("nativeExecuteCameraCallback(" + c + ")");
        }
        // The engine must have received exactly these camera callbacks in this order, and no
        // others.
        assertEquals(want, engine());
    }

    @Test
    public void takePhoto() {
        int tag = createCameraWidget();
        // Widget tags are handed out consecutively, one per created widget.
        assertEquals(tag + 1, createCameraWidget());
        takePhotoCamera(tag, "u1");
        Intent i = started(MediaStore.ACTION_IMAGE_CAPTURE);
        // The capture app is told to write straight into the request's photo file.
        assertEquals(Uri.fromFile(photo("u1")), i.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        answer(i, RESULT_OK, null);
        // A successful capture reports code 1, the photo path and the uuid.
        told(tag + ", 1, " + photo("u1") + ", u1");
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(CAMERA);
        takePhotoCamera(tag + 1, "u2");
        idle();
        // With CAMERA denied, the widget created above reports code 3 with empty path and uuid,
        // and no capture is started.
        told(tag + ", 1, " + photo("u1") + ", u1", tag + 1 + ", 3, , ");
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void pickPhoto() throws Exception {
        int tag = createCameraWidget();
        localPhotoCamera(tag, "u3");
        Uri image = Uri.parse("content://media/external/images/media/7");
        shadowOf(activity.getContentResolver()).registerInputStream(image, new ByteArrayInputStream("jpg".getBytes()));
        answer(started(Intent.ACTION_PICK), RESULT_OK, new Intent().setData(image));
        // A picked image's bytes are copied from its content Uri into the request's photo file.
        assertArrayEquals("jpg".getBytes(), Files.readAllBytes(photo("u3").toPath()));
        localPhotoCamera(tag, "u4");
        answer(started(Intent.ACTION_PICK), RESULT_CANCELED, null);
        // A pick reports code 2; a cancelled pick reports code 3 with empty path and uuid.
        told(tag + ", 2, " + photo("u3") + ", u3", tag + ", 3, , ");
    }

    @Test
    public void removedWidgetStartsNothing() {
        int tag = createCameraWidget();
        Cocos2dxCameraHelper.removeCameraWidget(tag);
        takePhotoCamera(tag, "u5");
        idle();
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        // A removed widget neither starts an activity nor calls back.
        told();
    }

    @Test
    public void helperPausesWithNoCameraOpen() {
        Cocos2dxCameraHelper helper = ReflectionHelpers.getField(activity, "mCameraHelper");
        // The test passes if pausing with no camera open does not throw.
        helper.onPause();
    }

    List<WebView> webViews() {
        List<WebView> found = new ArrayList<>();
        for (int i = 0; i < activity.mFrameLayout.getChildCount(); i++) {
            if (activity.mFrameLayout.getChildAt(i) instanceof WebView) {
                found.add((WebView) activity.mFrameLayout.getChildAt(i));
            }
        }
        return found;
    }

    @Test
    public void webView() {
        ZYWebView web = (ZYWebView) ZYWebView.getZYWebView();
        web.displayWebView(10, 20, 300, 200);
        web.displayWebView(30, 40, 320, 240);
        // Repeated display calls reuse one WebView and move it to the latest bounds.
        assertEquals(1, webViews().size());
        WebView view = webViews().get(0);
        FrameLayout.LayoutParams p = (FrameLayout.LayoutParams) view.getLayoutParams();
        assertArrayEquals(new int[] {30, 40, 320, 240}, new int[] {p.leftMargin, p.topMargin, p.width, p.height});
        web.updateURL("about:blank");
        // The URL is loaded through the main looper, so it is run before the view is checked.
        idle();
        web.displayWebView(30, 40, 320, 240);
        assertEquals("about:blank", shadowOf(view).getLastLoadedUrl());
        web.removeWebView();
        // Removal also goes through the main looper before the frame layout is checked.
        idle();
        assertTrue(webViews().isEmpty());
    }
}
