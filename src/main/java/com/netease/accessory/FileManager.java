/*
 * Provides file helpers and a background downloader for a Cocos2d-x game. The helpers write, copy
 * and recursively delete files, and list files on disk or packed assets as one colon-joined
 * string. Patches, zip updates and APKs are fetched over HTTP(S): requests go onto a shared stack
 * guarded by its own monitor, and one DownloadPatchThread pops the newest request and runs
 * downloadPathWithHttp. The worker then reports to eventHandler through Message codes (APK) or to
 * native code on the GL thread (others). Progress, cancellation and the handler are static fields
 * shared between callers and the worker, so setEventHandler must come before any download whose
 * messages are wanted.
 */
package com.netease.accessory;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.pritalio.slhk.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Stack;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.javascript.UGNativeHelper;
import org.cocos2dx.lib.Cocos2dxActivity;

public class FileManager {
    static private final String FM_TAG = "cocos2dx filemanager";
    
    /**
     * Creates missing parent directories, and if the target path is currently a directory deletes
     * that whole tree first so a regular file can take its place; stream errors are only printed
     * and the method returns normally either way.
     */
    public static void writeToFile(String path, byte[] content) {
        File writeFile = new File(path);
        File dir = writeFile.getParentFile();
        if (!dir.exists()) {
            dir.mkdirs();
        }
        if (writeFile.isDirectory()) {
            removeFiles(writeFile);
            writeFile = new File(path);
        }
        
        try (FileOutputStream outputStream = new FileOutputStream(writeFile)) {
            outputStream.write(content);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return;
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
    }

    /**
     * Reads the whole source into memory in 1 KB chunks, then hands the bytes to writeToFile, so
     * dst gets the same parent creation and directory replacement; a missing source is printed and
     * nothing is written.
     */
    public static void copyFiles(String src, String dst) {
        File srcFile = new File(src);
        byte[] contents;
        
        try (FileInputStream inputStream = new FileInputStream(srcFile)) {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int n = 0;
            while ((n = inputStream.read(buffer)) > 0) {
                output.write(buffer, 0, n);
            }
            contents = output.toByteArray();
            writeToFile(dst, contents);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return;
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
    }
    
    /**
     * Depth-first delete: children are removed before their directory because File.delete only
     * removes empty directories.
     */
    private static void removeFiles(File writeFile) {
        if (writeFile.isFile()) {
            writeFile.delete();
        } else {
            File[] files = writeFile.listFiles();
            for (int i = 0; i < files.length; i++) {
                removeFiles(files[i]);
            }
            writeFile.delete();
        }
    }

    /**
     * Public entry for deleting by path; a nonexistent path is ignored, and a directory is emptied
     * through the private File overload before being deleted itself.
     */
    public static void removeFiles(String path) {
        File file = new File(path);
        if (file.exists()) {
            if (file.isFile()) {
                file.delete();
            } else {
                File[] files = file.listFiles();
                for (int i = 0; i < files.length; i++) {
                    removeFiles(files[i]);
                }
                file.delete();
            }
        }
    }

    /**
     * Appends absolute paths of regular files to list; subdirectories are gathered in the first
     * pass and, when rec is true, descended only after all files at this level are added, so a
     * level's files precede its subdirectories' files. listFiles returns null for a non-directory
     * or unreadable path, which leaves list unchanged.
     */
    private static void getList(File dir, ArrayList<String> list, boolean rec) {
        File[] files = dir.listFiles();
        if (files != null) {
            ArrayList<File> dirList = new ArrayList<File>();
            for (int i = 0; i < files.length; i ++) {
                if (files[i].isDirectory()) {
                    dirList.add(files[i]);
                } else {
                    list.add(files[i].getAbsolutePath());
                }
            }
            if (rec) {
                for (int i = 0; i < dirList.size(); i ++) {
                    getList(dirList.get(i), list, rec);
                }
            }
        }
    }

    
    /**
     * Collects the names of the files packed under assets/ in the application package.
     */
   private static void getListInPack(String path, ArrayList<String> list){
       try {
           // getPackageResourcePath gives the installed APK, which is a zip archive, so its
           // entries can be walked directly.
           String packagePath = Cocos2dxActivity.getContext().getPackageResourcePath();
           ZipFile zipFile = new ZipFile(packagePath);
           
           Enumeration<? extends ZipEntry> entries = zipFile.entries();
           ZipEntry zipEntry = null;
           while(entries.hasMoreElements()){
               zipEntry = entries.nextElement();
               // Keeps only entries whose first path segment is exactly "assets":
               // "assets/res/a.png" passes, while "lib/x.so" and a top-level "classes.dex" are
               // skipped.
               if(zipEntry.isDirectory()){
                   continue;
               }
               if(zipEntry.getName().indexOf("/")==-1){
                   continue;
               }
               if(zipEntry.getName().substring(0, zipEntry.getName().indexOf("/")).compareTo("assets") !=0){
                   continue;
               }
               String fileName = zipEntry.getName().substring(zipEntry.getName().indexOf("/")+1, zipEntry.getName().length());
               fileName = fileName.substring(fileName.indexOf("/")+1, fileName.length());
               // The name finally added is the full entry name, e.g. "assets/res/a.png", with the
               // assets/ prefix kept.
               fileName = zipEntry.getName();
               list.add(fileName);
           }
           zipFile.close();
       } catch (IOException e) {
           e.printStackTrace();
       }
   }
    
    /**
     * Each collected path gets a trailing colon, so two files give "/d/a.txt:/d/b.txt:" and an
     * empty or missing directory gives an empty string; with isinpack the archive entries are
     * listed instead of the file system.
     */
    public static String listFilesInDir(String path, boolean rec,boolean isinpack) {
        if(isinpack==false)
        {
            ArrayList<String> files = new ArrayList<String>();
            getList(new File(path), files, rec);
            StringBuffer ret = new StringBuffer();
            for (int i = 0; i < files.size(); i ++) {
                String filePath = files.get(i) + ":";
                ret.append(filePath);
            }
            return ret.toString();            
        }
        else
        {
            ArrayList<String> files = new ArrayList<String>();
            getListInPack(path, files);
            StringBuffer ret = new StringBuffer();
            for (int i = 0; i < files.size(); i ++) {
                String filePath = files.get(i) + ":";
                ret.append(filePath);
            }
            return ret.toString();            
        }

    }

    
    /**
     * Builds the alert on the UI thread, where dialogs must be created, so it can be called from
     * any thread; the OK button has no listener and only dismisses.
     */
    public static void showDialog(final String pTitle, final String pMessage) {
        final AppActivity activity = UGNativeHelper.getActivity();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(activity).setTitle(pTitle).setMessage(pMessage)
                        .setPositiveButton(android.R.string.ok, null).show();
            }
        });
    }

    /**
     * Downloads downloadUrl into downloadFilepath and returns true only when the stream reached
     * its end or the file already had the full length. With resume, an existing shorter file is
     * continued by a Range request; progress goes to mProgress_current and, when notifyProgress is
     * set, a DOWNLOAD message follows every chunk.
     */
    private static boolean downloadPathWithHttp(String downloadUrl, String downloadFilepath,
            boolean notifyProgress, boolean resume) {
      
        HttpURLConnection urlConnection = null;
        OutputStream fileOutputStream = null;

        try {
            URL url = new URL(downloadUrl);
            long fstart = 0;
            if(url.getProtocol().toLowerCase(Locale.getDefault()).equals("https")){
                urlConnection = (HttpsURLConnection) url.openConnection();
                Log.i("notice", "https!");
            } else {
                urlConnection = (HttpURLConnection) url.openConnection();
            }
            // Only the connect timeout is set to 5000 ms; the read timeout is left at its default.
            urlConnection.setConnectTimeout(5000);
            urlConnection.setRequestMethod("GET");
            boolean append = false;// True if file was split, false if file was
                                   // overwritten
            File saveFile = new File(downloadFilepath);
            // getContentLength connects and returns the full size, or -1 when the server sends no
            // length; it is read before any Range request, so it stays the whole file's size for
            // the checks and percentages below.
            long contentLength = urlConnection.getContentLength();
            if (resume && saveFile.exists() && saveFile.length() > 0) {
                long flen = saveFile.length();
                if (flen > contentLength) {
                    saveFile.createNewFile();
                } else if (flen == contentLength) {
                    mProgress_current = 100;
                    if (notifyProgress && eventHandler != null) {
                        eventHandler.sendEmptyMessage(DOWNLOAD);
                    }
                    return true;
                } else {
                    // Example: a 1000-byte file for a 4000-byte resource sets fstart to 1000,
                    // enables append mode and asks for "bytes=1000-"; the first connection was
                    // already used for the length, so a fresh one is opened.
                    fstart = flen;
                    append = true;
                    urlConnection.disconnect();
                    if(url.getProtocol().toLowerCase().equals("https")){
                        urlConnection = (HttpsURLConnection) url.openConnection();
                        Log.i("notice", "https!");
                    } else {
                        urlConnection = (HttpURLConnection) url.openConnection();
                    } 
                    urlConnection.setConnectTimeout(5000);
                    urlConnection.setRequestMethod("GET");
                    urlConnection.setRequestProperty("Range", "bytes=" + flen + "-");
                }
            } else {
                // Fresh download: parent directories are created and createNewFile makes an empty
                // file if none exists; the FileOutputStream opened later without append truncates
                // any old content.
                File dir = saveFile.getParentFile();
                if (!dir.exists()) {
                    dir.mkdirs();
                }
                saveFile.createNewFile();
            }
            // Only 200 and 206 are accepted; any other status becomes an exception handled by the
            // catch below.
            if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK
                    || urlConnection.getResponseCode() == HttpURLConnection.HTTP_PARTIAL) {
                InputStream httpInStream = urlConnection.getInputStream();
                // getInputStream follows redirects, after which getURL reports the final address;
                // a different host aborts before anything is written.
                if (!url.getHost().equals(urlConnection.getURL().getHost())) {
                    // Dangerous request redirection
                    throw new Exception("HTTP redirects");
                }

                // For a 206 this is only the remaining part's length, so it is logged while
                // progress keeps using the full contentLength.
                int sLength = urlConnection.getContentLength();
                Log.i("notice", "file length:" + sLength);
                if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    // The server ignored the Range header and sends the whole file: write it anew.
                    append = false;
                    fstart = 0;
                }
                fileOutputStream = new FileOutputStream(saveFile, append);
                byte[] buf = new byte[4096];
                int ch = -1;
                // count starts at the bytes already on disk so percentages cover the whole file:
                // with fstart 1000 and contentLength 4000, a 500-byte chunk gives 1500/4000, so
                // 37.
                long count = fstart;
                // The cancel flag is checked after each chunk is written, so a cancel leaves ch at
                // the last byte count rather than -1 and the partial file stays on disk for a
                // later resume.
                do {
                    ch = httpInStream.read(buf);
                    if (ch == -1) {
                        break;
                    } else {
                        count += ch;
                        mProgress_current = (int) ((float) count / contentLength * 100);
                        fileOutputStream.write(buf, 0, ch);
                        if (notifyProgress && eventHandler != null) {
                            eventHandler.sendEmptyMessage(DOWNLOAD);
                        }
                    }
                } while (!cancelUpdate);// 点击取消就停止下载.
                fileOutputStream.flush();

                // A download cancelled before its end is not a success.
                return ch == -1;
            } else {
                throw new Exception("HTTP error " + downloadUrl + " " + urlConnection.getResponseCode());
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure, including a bad status or a redirect, overwrites the target with the
            // five bytes "error", since writeToFile opens the path without append.
            writeToFile(downloadFilepath, "error".getBytes());
            return false;
        } finally {
            // close
            try {
                // finally also runs after the returns above, so the connection and file stream are
                // released on every path.
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
                if (fileOutputStream != null) {
                    fileOutputStream.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static void cancelUpdate() {
        // Read by the running transfer loop and by the worker when choosing the APK result
        // message; downloadFile and downloadApk clear it again.
        cancelUpdate = true;
    }

    public static void setEventHandler(Handler h) {
        FileManager.eventHandler = h;
    }

    public static int getProgressPercent() {
        return mProgress_current;
    }

    /**
     * Implemented in native code; invoked on the GL thread with the request address and whether
     * the transfer completed.
     */
    private static native void nativeOnDownloadPatchEnd(String url, boolean success);

    /**
     * what codes of the messages posted to eventHandler.
     */
    public static final int DOWNLOAD = 1; // 上报下载进度
    public static final int DOWNLOAD_FINISHED = 2; // 下载结束
    public static final int DOWNLOAD_CANCELLED = 3;

    /**
     * Request kinds stored in PatchInfo.downloadType; these numbers are what callers pass to
     * downloadFile.
     */
    private static final int PATCH = 1;
    private static final int APK_UPDATE = 2;
    private static final int ZIP_UPDATE = 3;
    protected static volatile boolean cancelUpdate = false;// 是否取消更新
    protected static Handler eventHandler = null;
    protected static int mProgress_current = 0; // 当前进度

    /**
     * One queued request: source address, destination path, and kind, which decides resume,
     * progress reporting and how the result is announced.
     */
    static class PatchInfo {
        public PatchInfo() {
        }

        public String address = "";
        public String filepath = "";
        public int downloadType = PATCH;
    };

    /**
     * Pending requests, also used as the lock for them and for starting or clearing the worker; as
     * a stack, the most recently queued request runs first.
     */
    private static Stack<PatchInfo> mPatchInfos = new Stack<PatchInfo>();
    private static Thread mDownloadPatchThread = null;
    /**
     * Keeps the worker looping; cleared only in the GL-thread callback once no request is left.
     */
    private static volatile boolean mDownloadPatchThreadRun = false;

    /**
     * APK_UPDATE is refused here because downloadApk computes its own target path; other kinds
     * clear cancellation, queue the request and start a worker only when none exists, all under
     * the stack's lock so two callers cannot start two threads.
     */
    public static void downloadFile(final String address, final String filepath,int downloadType) {
        PatchInfo info = new PatchInfo();
        info.address = address;
        info.filepath = filepath;
        info.downloadType = downloadType;
        if (downloadType == APK_UPDATE) {
            Log.e("error", "please call downloadApk for apk update!");
        } else {
            cancelUpdate = false;
            synchronized (mPatchInfos) {
                mPatchInfos.push(info);
                if (mDownloadPatchThread == null) {
                    mDownloadPatchThread = new DownloadPatchThread();
                    mDownloadPatchThreadRun = true;
                    mDownloadPatchThread.start();
                }
            }
        }
    }

    public static void downloadPath(final String address, final String filepath) {
        downloadFile(address,filepath,PATCH);
    }

    public static void downloadZipPatch(final String address, final String outputDirPath){
        downloadFile(address,outputDirPath,ZIP_UPDATE);
    }

    /**
     * Saves to the download folder of external storage under the part of the address after the
     * last slash, e.g. "a/b/game.apk" gives "game.apk"; with no slash past index 0 the name falls
     * back to "ugrun.apk". Without mounted storage it shows a toast and posts DOWNLOAD_CANCELLED.
     */
    public static void downloadApk(final String address) {
        mProgress_current = 0;
        cancelUpdate = false;
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            String sdpath = Environment.getExternalStorageDirectory() + "/";
            String apkPath = sdpath + "download/";
            int pos = address.lastIndexOf("/");
            String apkName = "ugrun.apk";
            if (pos > 0) {
                apkName = address.substring(pos + 1);
            }
            Log.i("notice", "apkPath:" + apkPath + "  " + apkName);
            PatchInfo info = new PatchInfo();
            info.address = address;
            info.filepath = apkPath + apkName;
            info.downloadType = APK_UPDATE;
            synchronized (mPatchInfos) {
                mPatchInfos.push(info);
                if (mDownloadPatchThread == null) {
                    mDownloadPatchThread = new DownloadPatchThread();
                    mDownloadPatchThreadRun = true;
                    mDownloadPatchThread.start();
                }
            }

        } else {
            Context ctx = UGNativeHelper.getActivity();
            Toast.makeText(ctx, R.string.sd_not_found, Toast.LENGTH_LONG).show();
            if (eventHandler != null) {
                Message msg = new Message();
                msg.what = DOWNLOAD_CANCELLED;
                eventHandler.sendMessage(msg);
            }
        }
    }

    /**
     * Hands the file to the system package installer through an ACTION_VIEW intent with a file:
     * URI; a missing file is only logged.
     */
    public static void installApk(String apkPath) {
        File apkfile = new File(apkPath);
        Log.i("notice", "apk file :" + apkfile.toString());
        if (!apkfile.exists()) {
            Log.i("error", "apk does not exist!");
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.parse("file://" + apkfile.toString()), "application/vnd.android.package-archive");
        UGNativeHelper.getActivity().startActivity(intent);
    }

    /**
     * Delegates every check to the platform's default hostname verifier.
     */
    final static HostnameVerifier DEFAULT_VERIFY = new HostnameVerifier() {
        @Override
        public boolean verify(final String hostname, final SSLSession session) {
            return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
        }
    };

    private static void useDefaultTrust() {
        // Install a socket factory that uses the platform's default trust managers
        try {
            // Passing null managers to init selects the defaults; on failure the exception is
            // printed and the previous default factory stays in place.
            SSLContext sc = SSLContext.getInstance("TLS");
            sc.init(null, null, new SecureRandom());
            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
        } catch (Exception e) {
            e.printStackTrace(); 
        }
    }

    /**
     * Pops one request at a time, polls every 200 ms while the stack is empty, and downloads
     * synchronously on this thread. Only APK requests report progress; APK and zip requests resume
     * partial files while plain patches start over.
     */
    static class DownloadPatchThread extends Thread {
        @Override
        public void run() {
            AppActivity activity = UGNativeHelper.getActivity();
            while (mDownloadPatchThreadRun) {
                PatchInfo info = null;
                synchronized (mPatchInfos) {
                    if (mPatchInfos.size() > 0) {
                        info = mPatchInfos.pop();// 移除并返回栈顶对象
                    }
                }
                if (info == null) {
                    try {
                        Thread.sleep(200);// 休眠一段时间
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } else {
                    final boolean result = downloadPathWithHttp(info.address, info.filepath, info.downloadType == APK_UPDATE,
                            info.downloadType == APK_UPDATE || info.downloadType == ZIP_UPDATE );
                    // APK results go to eventHandler as a Message whose obj is the file path; the
                    // cancel flag, not result, picks between DOWNLOAD_CANCELLED and
                    // DOWNLOAD_FINISHED.
                    if(info.downloadType == APK_UPDATE ){
                        if (eventHandler != null) {
                            if(cancelUpdate){
                                Message msg = new Message();
                                msg.what = DOWNLOAD_CANCELLED;
                                msg.obj = info.filepath;
                                eventHandler.sendMessage(msg);                              
                            } else{
                                Message msg = new Message();
                                msg.what = DOWNLOAD_FINISHED;
                                msg.obj = info.filepath;
                                eventHandler.sendMessage(msg);
                            }
                        }
                    }
                    else {
                        final String address = info.address;
                        // Native code runs on the GL thread, so the callback is posted there;
                        // checking the stack and clearing the run flag and thread reference under
                        // the lock lets the next downloadFile start a new worker.
                        activity.runOnGLThread(new Runnable() {
                            @Override
                            public void run() {
                                nativeOnDownloadPatchEnd(address, result);
                                int size = 0;
                                synchronized (mPatchInfos) {
                                    size = mPatchInfos.size();
                                    if (size == 0) {
                                        mDownloadPatchThreadRun = false;
                                        mDownloadPatchThread = null;
                                    }
                                }
                            }
                        });
                    }
                }
            }
        }
    }
}
