/*
 * Robolectric tests of FileManager against a local HttpServer started before each test. /f serves
 * the body from the offset in the Range header, /whole ignores Range, and /u.apk sends 4096 bytes
 * then waits on gate. Every message from FileManager is recorded in told before being passed on to
 * the app's handler. Download tests then wait for the engine call nativeOnDownloadPatchEnd or for
 * a started activity, using activity, engine(), waitUntil and idle inherited from AppTest.
 */
package com.netease.accessory;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.ProgressBar;

import com.pritalio.slhk.R;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.cocos2dx.javascript.AppTest;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

public class FileManagerTest extends AppTest {
    /**
     * The seeded Random(1) gives the same 100000 bytes on every run, so any error in order or
     * offset shows up in the byte comparisons.
     */
    static final byte[] BODY = new byte[100000];
    static {
        new Random(1).nextBytes(BODY);
    }
    HttpServer server;
    String url;
    /**
     * It is volatile because the server thread writes it and the test thread reads it.
     */
    volatile String range;
    final CountDownLatch gate = new CountDownLatch(1);
    final List<Integer> told = new ArrayList<>();

    @Before
    public void serve() throws Exception {
        // Port 0 lets the system pick a free port, and url is then built from the port actually
        // bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/f", x -> {
            range = x.getRequestHeaders().getFirst("Range");
            // Non-digits are stripped, so "bytes=5000-" gives 5000 and the reply is 206 with the
            // remaining 95000 bytes.
            int from = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
            x.sendResponseHeaders(from == 0 ? 200 : 206, BODY.length - from);
            x.getResponseBody().write(BODY, from, BODY.length - from);
            x.close();
        });
        server.createContext("/whole", x -> {
            x.sendResponseHeaders(200, BODY.length);
            x.getResponseBody().write(BODY);
            x.close();
        });
        server.createContext("/u.apk", x -> {
            x.sendResponseHeaders(200, BODY.length);
            OutputStream out = x.getResponseBody();
            out.write(BODY, 0, 4096);
            out.flush();
            try {
                // The rest of the body waits until gate opens or 10 s pass, which gives the tests
                // a window while the download is in progress.
                gate.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            out.write(BODY, 4096, BODY.length - 4096);
            x.close();
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort();
        // The app's own handler is kept and each message is forwarded to it, so the real update
        // dialog still appears while told records the codes.
        Handler app = FileManager.eventHandler;
        FileManager.setEventHandler(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message m) {
                told.add(m.what);
                app.handleMessage(m);
            }
        });
    }

    @After
    public void stop() {
        // Opening the gate lets a /u.apk handler that is still waiting finish, so it does not hold
        // up the server's shutdown.
        gate.countDown();
        server.stop(0);
    }

    static byte[] read(Object path) throws Exception {
        return Files.readAllBytes(new File(path.toString()).toPath());
    }

    void downloaded(String address, boolean ok) {
        // Waits until the engine has received the exact end call for this address, with ok printed
        // as true or false.
        waitUntil(() -> engine().contains("nativeOnDownloadPatchEnd(" + address + ", " + ok + ")"));
    }

    @Test
    public void filesOnDisk() throws Exception {
        String d = activity.getCacheDir() + "/t";
        FileManager.writeToFile(d + "/a/x", "1".getBytes());
        FileManager.writeToFile(d + "/a/b/y", "2".getBytes());
        FileManager.copyFiles(d + "/a/b/y", d + "/c/z");
        assertArrayEquals("2".getBytes(), read(d + "/c/z"));
        // Each path is followed by ":". Without recursion only the direct file x is listed, since
        // b is a directory; with recursion the nested y follows.
        assertEquals(d + "/a/x:", FileManager.listFilesInDir(d + "/a", false, false));
        assertEquals(d + "/a/x:" + d + "/a/b/y:", FileManager.listFilesInDir(d + "/a", true, false));
        // d/a/b was a directory until now; afterwards reading it gives the file content "3".
        FileManager.writeToFile(d + "/a/b", "3".getBytes());
        assertArrayEquals("3".getBytes(), read(d + "/a/b"));
        FileManager.removeFiles(d + "/a");
        assertEquals(d + "/c/z:", FileManager.listFilesInDir(d, true, false));
    }

    @Test
    public void packedFilesAreListed() {
        // With the third argument true and an empty path, the packed asset is listed with its
        // "assets/" prefix.
        assertEquals("assets/packed.txt:", FileManager.listFilesInDir("", true, true));
    }

    @Test
    public void downloadPathWritesFileOrError() throws Exception {
        File f = new File(activity.getCacheDir(), "p/f");
        FileManager.downloadPath(url + "/f", f.getPath());
        downloaded(url + "/f", true);
        assertArrayEquals(BODY, read(f));
        // /none has no context, so the server answers 404; the file then holds the text "error"
        // instead of the earlier body.
        FileManager.downloadPath(url + "/none", f.getPath());
        downloaded(url + "/none", false);
        assertArrayEquals("error".getBytes(), read(f));
    }

    @Test
    public void downloadZipPatchResumes() throws Exception {
        File f = new File(activity.getCacheDir(), "z");
        // With 5000 bytes already on disk the request asks for bytes=5000-, and /f's 206 tail
        // joined to them must equal BODY.
        FileManager.writeToFile(f.getPath(), Arrays.copyOf(BODY, 5000));
        FileManager.downloadZipPatch(url + "/f", f.getPath());
        downloaded(url + "/f", true);
        assertEquals("bytes=5000-", range);
        assertArrayEquals(BODY, read(f));
        FileManager.writeToFile(f.getPath(), Arrays.copyOf(BODY, 5000));
        // /whole ignores Range and answers 200 with the full body, and the file must still equal
        // BODY, so a 200 replaces the partial content rather than appending to it.
        FileManager.downloadZipPatch(url + "/whole", f.getPath());
        downloaded(url + "/whole", true);
        assertArrayEquals(BODY, read(f));
    }

    @Test
    public void cancelledPatchIsReportedFailed() throws Exception {
        File f = new File(activity.getCacheDir(), "c");
        FileManager.downloadPath(url + "/u.apk", f.getPath());
        // The cancel comes while /u.apk is stalled after 4096 bytes. Opening the gate then lets
        // the server finish, yet the end is reported false and the file stays short.
        FileManager.cancelUpdate();
        gate.countDown();
        downloaded(url + "/u.apk", false);
        assertTrue(read(f).length < BODY.length);
    }

    AlertDialog updateDialog() {
        // downloadApk needs mounted external storage; apkUpdateWithoutStorageIsCancelled covers
        // the removed case.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        FileManager.downloadApk(url + "/u.apk");
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // The 4096 bytes sent before the stall, about 4% of 100000, already set the bar above 0 on
        // the first DOWNLOAD.
        assertTrue(((ProgressBar) d.findViewById(R.id.progressBar1)).getProgress() > 0);
        return d;
    }

    @Test
    public void apkUpdateShowsProgressThenInstalls() throws Exception {
        AlertDialog d = updateDialog();
        gate.countDown();
        // Once the rest is sent, DOWNLOAD_FINISHED closes the dialog and the install starts a view
        // intent for download/u.apk on external storage.
        waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        File apk = new File(Environment.getExternalStorageDirectory(), "download/u.apk");
        Intent i = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals(Uri.parse("file://" + apk), i.getData());
        assertEquals("application/vnd.android.package-archive", i.getType());
        assertArrayEquals(BODY, read(apk));
        assertFalse(d.isShowing());
    }

    @Test
    public void cancelStopsApkUpdate() throws Exception {
        AlertDialog d = updateDialog();
        // The negative button calls FileManager.cancelUpdate; idle() runs the click's queued work
        // before the server is let go on.
        d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        gate.countDown();
        waitUntil(() -> told.contains(FileManager.DOWNLOAD_CANCELLED));
        assertTrue(read(Environment.getExternalStorageDirectory() + "/download/u.apk").length < BODY.length);
        assertFalse(d.isShowing());
        // After a cancel, no install intent may have been started.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void apkUpdateWithoutStorageIsCancelled() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        FileManager.downloadApk(url + "/u.apk");
        idle();
        assertEquals(activity.getString(R.string.sd_not_found), ShadowToast.getTextOfLatestToast());
        // Without storage only DOWNLOAD_CANCELLED is sent, and a toast appears instead of the
        // dialog.
        assertEquals(Arrays.asList(FileManager.DOWNLOAD_CANCELLED), told);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void showDialogShowsTitleAndMessage() {
        FileManager.showDialog("T", "M");
        idle();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("T", shadowOf(d).getTitle());
        assertEquals("M", shadowOf(d).getMessage());
        // The positive button dismisses the dialog.
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(d.isShowing());
    }
}
