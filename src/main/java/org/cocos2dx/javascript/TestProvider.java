/*
 * Links the native game layer to Android voice recording, speech recognition and playback, and
 * sends every result back through native callbacks posted to the Cocos2d-x GL thread. startRecord
 * launches a worker thread that reads microphone PCM, encodes it to AAC and writes one file on
 * external storage. A one-second timer ends recordings that run too long. stopRecord waits for the
 * worker to close that file, then uploads it over HTTP and reports the reply and the file as
 * Base64. Playback either writes Base64 AAC to a temporary file for MediaPlayer or gives decoded
 * PCM to an AudioPlayer. Static volatile flags coordinate the caller, worker, timer and handler
 * threads, and mCocos2dxActivity must be set before any call that reports to native code.
 */
package org.cocos2dx.javascript;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.netease.ntunisdk.base.SdkMgr;
import com.spreada.utils.chinese.ZHConverter;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.cocos2dx.lib.Cocos2dxActivity;

public class TestProvider {
    /**
     * Native callback for recording outcomes: result is a JSON reply holding either the recognizer
     * text or a ret_code error (-1000 to -1003), and fileBase64 is the uploaded audio or empty.
     * The shown callers pass 1 from the start and timeout paths and 0 from the stop paths, and
     * post forwards whatever event it is given.
     */
    private static native void nativeRecordSuccess(int event, String result, String fileBase64);

    /**
     * Base64 of the last uploaded file. post sets it before the GL-thread callback reads it, and
     * it stays null until the first upload of an existing file.
     */
    public static String fileBase64Str = null;


    public static native int NativefileDecord(byte[] inputPcm, int length, byte[] audio, int[] sampfreq);

    /**
     * Tells native code that a play of fileId is over. Each call here follows completion, an
     * exception or unmounted storage, and the return value is ignored.
     */
    public static native int NativeplayRecordSound(String fileId, int audoPlayId);


    // 获取时间
    public static String getTime() {
        // Logs and shows a toast, then returns the current epoch time in milliseconds as a decimal
        // string.
        Log.i("asdf", "asdf");
        LogUtils.printWithSystemOut("Call From C Java Static Method");
        LogUtils.toastMessage(AppActivity.getContext(), "Call From C Java Static Method");
        return String.valueOf(System.currentTimeMillis());
    }

    /**
     * Logs msg and then begins a recording exactly as a direct startRecord call would.
     */
    public static void sayHello(String msg) {
        LogUtils.printWithSystemOut("Call From C Java Not Static Method ：" + msg);
        startRecord();
    }

    public static void onCreate(Bundle savedInstanceState) {

    }

    /**
     * Latest PCM player created by playRecordSoundHandle; each call replaces it.
     */
    public static AudioPlayer mAudioPlayer;
    /**
     * Every native callback is posted through this activity's runOnGLThread, so it must be
     * assigned before recording or playback is used.
     */
    public static Cocos2dxActivity mCocos2dxActivity = null;
    /**
     * MediaPlayer of the most recent playRecordSound call, which stopPlayRecord releases; a newer
     * call replaces the reference.
     */
    public static MediaPlayer mPlayer = null;                              //播放音乐时的播放器

    public static final String LOG_TAG = "AudioRecordTest";                //用于日志输出
    /**
     * Path of the recording file, set by the worker thread and read by post; while it is still
     * null, post falls into its exception path and reports -1003.
     */
    public static String FileName = null;                                   // 文件名
    /**
     * True while a recording runs. The worker loop checks it on each pass, so clearing it from
     * stopRecord, the timeout message or a failure ends the capture.
     */
    public static volatile boolean isStartRecord = false;                   //表明是否正在录音

    public static volatile boolean isStartPos = false;
    /**
     * Set by stopRecord to request an upload. Message 2 consumes it before calling post, and
     * stopRecordwithOutCallback and the worker's failure reports clear it.
     */
    public static volatile boolean isStopRecordAndPos = false;              // 正在停止并转化文字
    /**
     * Handshake for stopRecord: it sets this true and spins until the worker clears it after
     * closing the file, so post does not upload a file still being written.
     */
    public static volatile boolean isReadyPos = false;                      // 准备门开始  结束转化
    /**
     * Shared by the encoder Init and the AudioRecord so both use the same capture rate.
     */
    public static int SAMPLERATE = 44100;
    public static String ASR_URL = "https://asr.service.example/asr_api";  // recognizer that post() uploads to
    public static Timer mTimer = null;                                      // 计时器 --
    /**
     * Timer ticks since the recording started; the worker thread and each timer cancel reset it,
     * so a new recording gets the full period.
     */
    public static int mCount = 0;



    // 处理各种消息
    public static Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Dispatches on msg.what: 0 is the recording timeout, 1 plays decoded PCM,
            // STATE_MSG_ID reports AudioPlayer state, 2 starts the upload after stopRecord, and 3
            // reports that a MediaPlayer play has finished.
            switch (msg.what) {
                case 0:
                    // Timeout from scheduleFun: clearing isStartRecord lets the worker finish the
                    // file, and native code gets -1002 with event 1. No upload starts here; only
                    // message 2 starts one. If the activity is unset nothing happens and the
                    // recording keeps running.
                    if(mCocos2dxActivity != null) {
                        mCocos2dxActivity.runOnGLThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    isStartRecord = false;
                                    if (mTimer != null) {
                                        mTimer.cancel();
                                        mTimer = null;
                                    }
                                    nativeRecordSuccess(1, "{\"ret_code\":-1002,\"ret_msg\":\"正在转化语音\"}", "");
                                } catch (Exception e) {
                                    Log.e(LOG_TAG, "");
                                }
                            }
                        });
                    }
                    break;
                case 1:
                    // Expects the PCM bytes in obj, the sample rate in arg1, the channel count in
                    // arg2, and fileId and audoPlayId in the data bundle.
                    final String fileId = msg.getData().getString("fileId");
                    final int audoPlayId = msg.getData().getInt("audoPlayId");
                    byte[] pcmFile = (byte[])msg.obj;
                    AudioParam audioParam = getAudioParam(msg.arg1, msg.arg2);
                    playRecordSoundHandle(fileId ,audoPlayId, pcmFile, audioParam);
                    break;
                // Carries a player state in arg1 and the AudioPlayer in obj.
                case AudioPlayer.STATE_MSG_ID:
                    showState(msg.arg1, (AudioPlayer)msg.obj);
                    break;
                case 2:
                    // The flag is consumed before the thread starts, so a repeated message 2
                    // uploads only once. post does network I/O, so it runs on its own thread with
                    // event 0.
                    if (isStopRecordAndPos) {
                        isStopRecordAndPos = false;
                        new Thread() {
                            public void run() {
                                TestProvider.post(0);
                            }
                        }.start();
                    }
                    break;
                case 3:
                    // Sent by the completion listener in playRecordSound after it has released its
                    // player.
                    final String playedFileId = msg.getData().getString("fileId");
                    final int playedAudoPlayId = msg.getData().getInt("audoPlayId");
                    mCocos2dxActivity.runOnGLThread(new Runnable() {
                        @Override
                        public void run() {
                            NativeplayRecordSound(playedFileId,playedAudoPlayId);
                        }
                    });
                    break;

            }
        }
    };
    // 发送post请求到服务器获取语音信息
    public static String post(final int event) {
        // Returns String.valueOf of the response stream, which is the text "null" for a non-200
        // status. It returns an empty string when the file is missing or any step throws. The
        // actual outcome always reaches native code through nativeRecordSuccess.
        try {
            File _file = new File(FileName);
            if (_file.exists()) {
                FileInputStream file = new FileInputStream(FileName);
                // A fresh random UUID on each call serves as the cuid query value.
                String BOUNDARY = UUID.randomUUID().toString();  // 随机生成
                String actionUrl = ASR_URL + "?cuid="+BOUNDARY+"&token=YOUR_ASR_TOKEN&ptc=1";
                URL url = new URL(actionUrl);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setDoOutput(true);
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "audio");
                /**
                 * 当文件不为空，把文件包装并且上传
                 */
                DataOutputStream outStream = new DataOutputStream(conn.getOutputStream());
                // The file goes to the request in 1024-byte chunks, and the same bytes are copied
                // at offset prelen into a buffer sized to the file, so one read pass feeds both
                // the upload and the Base64 copy. Example: a 2500-byte file is sent as 1024, 1024
                // and 452 bytes, copied at offsets 0, 1024 and 2048.
                byte[] fileBase64buffer=new byte[(int)_file.length()];
                int len = 0;
                byte[] buffer = new byte[1024];
                int prelen= 0;
                while ((len = file.read(buffer)) != -1) {
                    outStream.write(buffer, 0, len);
                    System.arraycopy(buffer,0,fileBase64buffer,prelen,len);//拼接数据包
                    prelen += len;
                }
                // Kept in the shared field because the GL-thread runnable below reads it later;
                // Base64.DEFAULT inserts a line break every 76 output characters.
                fileBase64Str = Base64.encodeToString(fileBase64buffer, Base64.DEFAULT);//编码
                file.close();
                outStream.flush();
                // Only a 200 status has its body read and passed on as the result. Any other
                // status is replaced by a -1000 JSON reply.
                int res = conn.getResponseCode();
                InputStream in = res == 200 ? conn.getInputStream() : null;
                String recognizedVoice = "";
                if (res == 200) {
                    InputStreamReader isReader = new InputStreamReader(in, "utf-8");
                    BufferedReader bufReader = new BufferedReader(isReader);
                    // The response lines are joined without their line breaks.
                    String line = "";
                    while ((line = bufReader.readLine()) != null)
                        recognizedVoice += line;
                } else {
                    recognizedVoice = "{\"ret_code\":-1000,\"ret_msg\":\"网络错误\"}";
                }
                outStream.close();
                conn.disconnect();

                // The recording is deleted after the request whatever the status, so a second post
                // for the same recording finds no file and reports -1003.
                if (_file.exists()) {
                    deleteFolderFile(FileName, true);
                }
                // For this one channel id, the whole reply, JSON included, is converted to
                // traditional Chinese characters before it is passed on.
                if("8888play".equals(SdkMgr.getInst().getChannel())) {
                    recognizedVoice = ZHConverter.convert(recognizedVoice, ZHConverter.TRADITIONAL);
                }
                final String convertedVocie = recognizedVoice;
                mCocos2dxActivity.runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        nativeRecordSuccess(event, convertedVocie, fileBase64Str);
                    }
                });

                Log.i("cocos2dx","   ----   " + in);
                return String.valueOf(in);
            } else {
                // A missing file sends -1003 with the caller's event and an empty Base64 string.
                mCocos2dxActivity.runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        String temstr = "{\"ret_code\":-1003,\"ret_msg\":\"文件不存在 或 已经转化文字\"}";
                        nativeRecordSuccess(event, temstr, "");
                    }
                });
                return "";
            }
        } catch (Exception e1) {
            // Any exception, including a null FileName or a network failure, produces the same
            // -1003 reply as a missing file.
            mCocos2dxActivity.runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    String temstr = "{\"ret_code\":-1003,\"ret_msg\":\"文件不存在 或 已经转化文字\"}";
                    nativeRecordSuccess(event, temstr, "");
                }
            });
            return "";
        }
    }

    /**
     * Maps the player state to its name for the log, and unknown states log an empty name. Only
     * MPS_COMPLETE has an effect: it tells native code the play has ended and releases the player.
     */
    public static void showState(int state, AudioPlayer audioPlayer) {
        String showString = "";
        switch (state) {
            case PlayState.MPS_UNINIT:
                showString = "MPS_UNINIT";
                break;
            case PlayState.MPS_PREPARE:
                showString = "MPS_PREPARE";
                break;
            case PlayState.MPS_PLAYING:
                showString = "MPS_PLAYING";
                break;
            case PlayState.MPS_PAUSE:
                showString = "MPS_PAUSE";
                break;
            case PlayState.MPS_COMPLETE:
                showString = "MPS_COMPLETE";
                // fileId and audoPlayId are read before release so the native notice still names
                // the finished play.
                final String temFileId = audioPlayer.fileId;
                final int audoPlayId = audioPlayer.audoPlayId;
                mCocos2dxActivity.runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        NativeplayRecordSound(temFileId, audoPlayId);
                    }
                });
                audioPlayer.release();
                break;
        }
        Log.e(LOG_TAG, "PlayState:" + showString);
    }

    /**
     * 用于计时 时间到后 自动停止录音  启动转化为文字
     */
    public static void scheduleFun() {
        // Creates a new timer for each recording; startRecord calls this only after it has set
        // isStartRecord.
        mTimer = new Timer();
        TimerTask tt = new TimerTask() {
            public void run() {
                mCount = mCount + 1;
                // The task runs at once and then every second on the timer's thread. The first run
                // makes mCount 1, so the fifteenth run, about 14 seconds in, sends message 0 and
                // resets the count.
                if (mCount >= 15) {
                    // Handing the stop to mHandler moves the flag change and the native report off
                    // the timer thread.
                    mHandler.obtainMessage(0).sendToTarget();
                    mCount = 0;
                }
            }
        };
        mTimer.schedule(tt, 0, 1000);
    }

    @SuppressLint("InlinedApi")
    public static void startRecord() {
        // flag becomes 1 only when RECORD_AUDIO is granted to this process or its caller.
        // Unmounted storage or a missing permission reports -1001 with event 1 and starts nothing.
        int flag = 0;
        if (!Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            // 如果SD卡未安装或以其他形式拒绝访问SD卡
            mCocos2dxActivity.runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    nativeRecordSuccess(1, "{\"ret_code\":-1001,\"ret_msg\":\"请插入SD卡！\"}", "");
                }
            });
        } else {
            int res = Cocos2dxActivity.getContext().checkCallingOrSelfPermission(Manifest.permission.RECORD_AUDIO);
            if (res == PackageManager.PERMISSION_GRANTED)
                flag = 1;
            if (flag == 0) {
                if (mTimer != null) {
                    mTimer.cancel();
                    mTimer = null;
                }
                mCocos2dxActivity.runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        nativeRecordSuccess(1, "{\"ret_code\":-1001,\"ret_msg\":\"您已关闭录音权限，请到设置页面开启\"}", "");
                    }
                });
            } else {
                try {
                    // A call made while a recording is already running is ignored, so the worker
                    // thread and the timer start once per recording.
                    if (!isStartRecord) {
                        isStartRecord = true;

                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // Resets the tick count on the worker thread as capture begins.
                                mCount = 0;
                                VoAACEncoder vo = new VoAACEncoder();
                                // The encoder gets the same 44100 rate as the recorder; the other
                                // Init arguments are passed as they stand.
                                vo.Init(SAMPLERATE, 16000, (short) 1, (short) 1);
                                // 获得缓冲区字节大小
                                int minBufferSize = AudioRecord.getMinBufferSize(
                                        SAMPLERATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);

                                // Raised to at least 2048 bytes to match the 2048-byte read chunk
                                // below.
                                if (minBufferSize < 2048) {
                                    minBufferSize = 2048;
                                }
                                byte[] input = new byte[2048];
                                AudioRecord recordInstance = new AudioRecord(
                                        MediaRecorder.AudioSource.MIC, SAMPLERATE,
                                        AudioFormat.CHANNEL_IN_MONO,
                                        AudioFormat.ENCODING_PCM_16BIT, minBufferSize);

                                try {
                                    // The path is fixed, so any recording left there from an
                                    // earlier run is deleted and replaced.
                                    FileName = Environment.getExternalStorageDirectory().toString() + "/" + "audioRecordtest" + "NEW.aac";
                                    File file = new File(FileName);
                                    if (file.exists()) {
                                        deleteFolderFile(FileName, true);
                                    }
                                    FileOutputStream fos = new FileOutputStream(FileName);
                                    System.out.println("fos = " + fos);
                                    // A stop requested before recording began also takes the
                                    // failure branch.
                                    if (recordInstance != null && !isStopRecordAndPos && recordInstance.getState() != AudioRecord.STATE_UNINITIALIZED) {
                                        // 开始录音
                                        recordInstance.startRecording();
                                        // Loops until isStartRecord is cleared. Each 2048-byte
                                        // read of 16-bit mono audio is 1024 samples, about 23 ms
                                        // at 44100 Hz; it is encoded, and the AAC output is
                                        // written only when the read returned data.
                                        while (isStartRecord) {
                                            int bufferRead = recordInstance.read(input, 0, 2048);

                                            byte[] encoded = vo.Enc(input);
                                            // 如果读取音频数据没有出现错误，将数据写入到文件
                                            if (bufferRead > 0) {
                                                System.out.println("ret:" + encoded.length);
                                                try {
                                                    fos.write(encoded);
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        }
                                        if (recordInstance != null) {
                                            recordInstance.stop();
                                            recordInstance.release();
                                            if (vo != null)
                                                vo.Uninit();
                                            try {
                                                fos.close();
                                                // isReadyPos is cleared only after fos.close, which
                                                // is what lets the wait in stopRecord end once the
                                                // file is complete.
                                                isReadyPos = false;// 用于防止文件流未释放的情况下发送给服务器
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                                isReadyPos = false;
                                            }
                                        }
                                        isReadyPos = false;// 用于防止文件流未释放的情况下发送给服务器
                                    } else {
                                        // Reached when the recorder did not initialize or a stop
                                        // came first. Resources are freed, and -1001 is reported
                                        // with event 0 if stopRecord asked for the stop, or 1
                                        // otherwise.
                                        try {
                                            fos.close();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        recordInstance.release();
                                        vo.Uninit();
                                        isReadyPos = false;
                                        isStartRecord = false;
                                        mCocos2dxActivity.runOnGLThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                int type = 1;
                                                // Clearing the stop flag here means a message 2
                                                // handled afterwards finds it unset and starts no
                                                // upload.
                                                if (isStopRecordAndPos) {
                                                    type = 0;
                                                    isStopRecordAndPos = false;
                                                }
                                                nativeRecordSuccess(type, "{\"ret_code\":-1001,\"ret_msg\":\"录音失败\"}", "");
                                            }
                                        });
                                    }
                                } catch (Exception e) {
                                    // Cleared first so that a stopRecord spinning on this flag can
                                    // go on.
                                    isReadyPos = false;
                                    e.printStackTrace();
                                    // The recording file could not be written: end the recording
                                    // and report the failure as the branch above does.
                                    recordInstance.release();
                                    vo.Uninit();
                                    isStartRecord = false;
                                    mCocos2dxActivity.runOnGLThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            int type = isStopRecordAndPos ? 0 : 1;
                                            isStopRecordAndPos = false;
                                            nativeRecordSuccess(type, "{\"ret_code\":-1001,\"ret_msg\":\"录音失败\"}", "");
                                        }
                                    });
                                }
                            }
                        }).start();
                        // Started right after the worker thread, so the 15-tick limit counts from
                        // when the recording was requested.
                        scheduleFun();
                    }
                } catch (Exception e) {
                    // Any exception while starting cancels and resets the timer and reports -1001
                    // with event 1.
                    isReadyPos = false;
                    if (mTimer != null) {
                        mCount = 0;
                        mTimer.cancel();
                        mTimer = null;
                    }
                    Log.e(LOG_TAG, "prepare() failed");
                    mCocos2dxActivity.runOnGLThread(new Runnable() {
                        @Override
                        public void run() {
                            nativeRecordSuccess(1, "{\"ret_code\":-1001,\"ret_msg\":\"录音失败\"}", "");
                        }
                    });
                }
            }
        }
    }

    public static void stopRecord() {
        try {
            //自己停止的 -- 必须让录音线程退出 再转化
            isReadyPos = true;
            isStopRecordAndPos = true;
            // 防止没有点击开始录音 点击了 正在转划文本的 情况
            if (!isStartRecord)
                isReadyPos = false;
            // Clearing isStartRecord is the signal that ends the worker loop.
            isStartRecord = false;
            if (mTimer != null) {
                mCount = 0;
                mTimer.cancel();
                mTimer = null;
            }
            // 这里需要等待录音线程退出  不然文件流未释放的情况下发送给服务器
            while (isReadyPos) {

            }
            // Message 2 uploads only if isStopRecordAndPos is still set; the worker's failure
            // reports clear it.
            mHandler.obtainMessage(2).sendToTarget();
        } catch (Exception e1) {
            Log.e(LOG_TAG, "");
            // Any exception reports -1001 with event 0, and isReadyPos is cleared so the shared
            // flag is not left set.
            isReadyPos = false;
            mCocos2dxActivity.runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    nativeRecordSuccess(0, "{\"ret_code\":-1001,\"ret_msg\":\"您已关闭录音权限，请到设置页面开启\"}", "");
                }
            });
        }
    }

    public static void stopRecordwithOutCallback() {
        // Ends a recording with no upload: isStopRecordAndPos is cleared and no message 2 is sent.
        // It does not wait for the worker, which still closes the file at FileName; the next
        // startRecord deletes that file.
        try {
            isStopRecordAndPos = false;
            isStartRecord = false;
            if (mTimer != null) {
                mCount = 0;
                mTimer.cancel();
                mTimer = null;
            }
        } catch (Exception e1) {
            Log.e(LOG_TAG, "");
            mCocos2dxActivity.runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    nativeRecordSuccess(0, "{\"ret_code\":-1001,\"ret_msg\":\"录音准备中\"}", "");
                }
            });
        }
    }

    /**
     * Deletes filePath. For a directory, children are removed first by recursion, and the
     * directory itself is removed only when deleteThisPath is true and it ends up empty. With
     * deleteThisPath false, a directory is emptied but kept and a plain file is left alone. Null
     * or empty paths do nothing, and exceptions are printed, not thrown.
     */
    public static void deleteFolderFile(String filePath, boolean deleteThisPath) {
        if (!TextUtils.isEmpty(filePath)) {
            try {
                File file = new File(filePath);
                if (file.isDirectory()) {// 如果下面还有文件
                    File files[] = file.listFiles();
                    for (int i = 0; i < files.length; i++) {
                        deleteFolderFile(files[i].getAbsolutePath(), true);
                    }
                }
                if (deleteThisPath) {
                    if (!file.isDirectory()) {
                        file.delete();
                    } else {
                        if (file.listFiles().length == 0) {
                            file.delete();
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds playback settings: mFrequency passes through, a channel count of 2 selects
     * CHANNEL_IN_STEREO and any other value CHANNEL_OUT_MONO, and mSampBit is 2 bytes for 16-bit
     * samples. Example: (22050, 1) gives rate 22050 and mono.
     */
    public static AudioParam getAudioParam(int mFrequency, int mChannel) {
        AudioParam audioParam =  new AudioParam();
        audioParam.mFrequency = mFrequency;
        if(mChannel == 2)
            audioParam.mChannel = AudioFormat.CHANNEL_IN_STEREO;
        else
            audioParam.mChannel = AudioFormat.CHANNEL_OUT_MONO;
        //16Bit
        audioParam.mSampBit = 2;
        Log.e(LOG_TAG, "" + mFrequency);
        Log.e(LOG_TAG, "" + mChannel);
        return audioParam;
    }

    /**
     * Plays Base64-encoded audio on a new thread through a temporary file. Without mounted
     * storage, or on any exception such as invalid Base64 or an unplayable file, native code is
     * told at once that the play is over.
     */
    public static void playRecordSound(final String fileId, final String base64FileStream,final int audoPlayId) {
        //只播放aac
        Thread playThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    byte[] byteWav = Base64.decode(base64FileStream, Base64.DEFAULT);
                    if (!Environment.getExternalStorageState().equals(
                            Environment.MEDIA_MOUNTED)) {
                        // 如果SD卡未安装或以其他形式拒绝访问SD卡
                        mCocos2dxActivity.runOnGLThread(new Runnable() {
                            @Override
                            public void run() {
                                NativeplayRecordSound(fileId, audoPlayId);
                            }
                        });
                    } else {
                        // The name combines the current time and audoPlayId, so plays started
                        // close together still get separate files.
                        final String mRecordFileName =  Environment.getExternalStorageDirectory().toString() + "/" + "testAAC" + System.currentTimeMillis() + audoPlayId + ".aac";
                        File file = new File(mRecordFileName);
                        if (file.exists()) {
                            deleteFolderFile(mRecordFileName, true);
                        }
                        FileOutputStream fosTmp = new FileOutputStream(mRecordFileName);
                        fosTmp.write(byteWav);
                        fosTmp.close();

                        // Also stored in mPlayer so stopPlayRecord can release it; a later call
                        // replaces that reference.
                        final MediaPlayer mediaPlayer = mPlayer = new MediaPlayer();
                        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                            public void onCompletion(MediaPlayer mp) {
                                // On completion the player is released and message 3 carries
                                // fileId and audoPlayId to the handler, which notifies native code
                                // on the GL thread. The temporary file is then deleted.
                                mediaPlayer.release();
                                Message msg = mHandler.obtainMessage(3);
                                // 把文件标识放入bundle中
                                Bundle bundle = new Bundle();
                                bundle.putString("fileId",fileId);
                                bundle.putInt("audoPlayId",audoPlayId);
                                msg.setData(bundle);
                                msg.sendToTarget();
                                File file = new File(mRecordFileName);
                                if(file.exists())
                                    deleteFolderFile(mRecordFileName,true);
                            }
                        });
                        mediaPlayer.setDataSource(mRecordFileName);
                        // prepare is synchronous, so this thread blocks until the file is parsed;
                        // once start returns, playback continues after the thread ends.
                        mediaPlayer.prepare();
                        mediaPlayer.start();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    mCocos2dxActivity.runOnGLThread(new Runnable() {
                        @Override
                        public void run() {
                            NativeplayRecordSound(fileId, audoPlayId);
                        }
                    });
                }
            }
        });
        playThread.start();
    }

    /**
     * Plays decoded PCM through a new AudioPlayer tagged with fileId and audoPlayId, which
     * showState reads when the play completes. A false from prepare or play is turned into an
     * exception so that it, like any other failure, sends the native end-of-play notice.
     */
    public static void playRecordSoundHandle(String fileId,int audoPlayId,byte[] byteWavDecord,AudioParam audioParam) {
        try {
            mAudioPlayer = new AudioPlayer(mHandler);
            mAudioPlayer.fileId = fileId;
            mAudioPlayer.audoPlayId = audoPlayId;
            mAudioPlayer.setAudioParam(audioParam);
            mAudioPlayer.setDataSource(byteWavDecord);
            if (!mAudioPlayer.prepare() || !mAudioPlayer.play()) {
                throw new IllegalStateException("AudioPlayer did not start");
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "播放失败");
            // Native code still hears that this play has ended.
            mCocos2dxActivity.runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    NativeplayRecordSound(fileId, audoPlayId);
                }
            });
        }
    }

    /**
     * Releases only the MediaPlayer from playRecordSound and nulls the field so a repeat call does
     * nothing. PCM plays through mAudioPlayer are not stopped here, and this method sends no
     * native notice itself.
     */
    public static void stopPlayRecord() {
        try {
            // 判断是否正在播放
            if (mPlayer != null) {
                mPlayer.release();
                mPlayer = null;
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "");
        }
    }
}
