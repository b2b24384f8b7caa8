/*
 * Drives TestProvider's voice recording, upload, recognition and playback against a local
 * AsrServer and shadowed audio. setUp points TestProvider.ASR_URL at the server and resets the
 * recording flags. It also mounts storage, grants RECORD_AUDIO and installs an audio source that
 * remembers its reading thread. Each test then reads the callbacks the engine received, the bytes
 * the server got, and the files left in external storage. tearDown stops recording and waits for
 * that thread before shutting the server down, so no recording outlives its test.
 */
package org.cocos2dx.javascript;

import static android.Manifest.permission.RECORD_AUDIO;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.os.Environment;
import android.util.Base64;

import asr.AsrServer;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.locks.LockSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

public class VoiceTest extends AppTest {
    AsrServer asr;
    volatile Thread recorder;
    volatile byte[] played;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system choose a free port, so parallel or repeated runs do not collide.
        asr = AsrServer.start(0);
        TestProvider.ASR_URL = asr.url();
        TestProvider.isStartRecord = TestProvider.isStopRecordAndPos = TestProvider.isReadyPos = false;
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(RECORD_AUDIO);
        // The source records which thread reads audio and returns the full requested count every
        // 20 ms, so recording produces data at a steady pace without hardware.
        ShadowAudioRecord.setSourceProvider(record -> {
            recorder = Thread.currentThread();
            return new ShadowAudioRecord.AudioRecordSource() {
                @Override
                public int readInByteArray(byte[] buf, int off, int n, boolean blocking) {
                    LockSupport.parkNanos(20_000_000);
                    return n;
                }
            };
        });
    }

    @After
    public void tearDown() throws Exception {
        TestProvider.stopRecordwithOutCallback();
        if (recorder != null) {
            // Joining the recording thread keeps it from writing or uploading after the server
            // stops or into the next test.
            recorder.join(10000);
        }
        asr.stop();
        ShadowAudioRecord.clearSource();
    }

    void record() {
        TestProvider.sayHello("voice");
        // Recording counts as under way only once the reading thread exists and the recording file
        // holds bytes.
        waitUntil(() -> recorder != null && new File(TestProvider.FileName).length() > 0);
    }

    byte[] recordAndStop() {
        record();
        TestProvider.stopRecord();
        // Stopping triggers the upload, so the first engine callback marks that the server has the
        // audio.
        waitUntil(() -> !engine().isEmpty());
        return asr.lastAudio();
    }

    @Test
    public void recordingIsRecognizedAndSentToEngine() {
        byte[] aac = recordAndStop();
        // The top 12 bits of an ADTS AAC frame are the sync word 0xFFF, so the upload must begin
        // with an ADTS header.
        assertEquals(0xFFF0, (aac[0] & 0xFF) << 8 | aac[1] & 0xF0);
        // Success gives code 0, the result text as the engine receives it (not word for word the
        // server's reply) and the audio Base64-encoded with flags 0.
        assertEquals(List.of("nativeRecordSuccess(0, {\"ret_code\":0,\"result\":\"收到" + aac.length + "位元組音頻\"}, "
                + Base64.encodeToString(aac, 0) + ")"), engine());
        // The recording file is deleted once its audio has been uploaded.
        assertFalse(new File(TestProvider.FileName).exists());
    }

    @Test
    public void noPermissionOrStorageGives1001() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(RECORD_AUDIO);
        TestProvider.startRecord();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        // Each failed start, first for the denied permission and then for removed storage, reports
        // -1001 with its own message and no audio.
        TestProvider.startRecord();
        idle();
        assertEquals(List.of("nativeRecordSuccess(1, {\"ret_code\":-1001,\"ret_msg\":\"您已关闭录音权限，请到设置页面开启\"}, )",
                "nativeRecordSuccess(1, {\"ret_code\":-1001,\"ret_msg\":\"请插入SD卡！\"}, )"), engine());
        assertFalse(TestProvider.isStartRecord);
    }

    @Test
    public void unwritableRecordingFileEndsTheRecordingWith1001() throws Exception {
        File notADir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "plain");
        assertTrue(notADir.createNewFile());
        // Storage is placed under a plain file, so its directories cannot be created and recording
        // fails after it starts.
        ShadowEnvironment.setExternalStorageDirectory(new File(notADir, "sd").toPath());
        TestProvider.startRecord();
        waitUntil(() -> !engine().isEmpty());
        assertEquals(List.of("nativeRecordSuccess(1, {\"ret_code\":-1001,\"ret_msg\":\"录音失败\"}, )"), engine());
        assertFalse(TestProvider.isStartRecord);
    }

    @Test
    public void serverErrorGives1000AndStopWithoutFile1003() {
        // A 500 reply is reported as -1000, still carrying the uploaded audio.
        asr.setStatus(500);
        byte[] aac = recordAndStop();
        String error = "nativeRecordSuccess(0, {\"ret_code\":-1000,\"ret_msg\":\"網路錯誤\"}, " + Base64.encodeToString(aac, 0) + ")";
        assertEquals(List.of(error), engine());
        // A second stop finds no file and reports -1003 with empty audio.
        TestProvider.stopRecord();
        waitUntil(() -> engine().size() == 2);
        assertEquals(List.of(error, "nativeRecordSuccess(0, {\"ret_code\":-1003,\"ret_msg\":\"文件不存在 或 已经转化文字\"}, )"), engine());
    }

    @Test
    public void stopWithoutCallbackOrByTimerUploadsNothing() {
        record();
        // Stopping without callback ends the recording thread without any engine call.
        TestProvider.stopRecordwithOutCallback();
        waitUntil(() -> !recorder.isAlive());
        recorder = null;
        record();
        // Setting mCount to 14 ends the second recording from the timer side.
        TestProvider.mCount = 14;
        waitUntil(() -> !recorder.isAlive());
        assertEquals(List.of("nativeRecordSuccess(1, {\"ret_code\":-1002,\"ret_msg\":\"正在转化语音\"}, )"), engine());
        // The only callback is -1002 and the server never received audio, so neither stop uploaded
        // anything.
        assertNull(asr.lastAudio());
    }

    @Test
    public void playRecordSoundPlaysFileThenTellsEngine() {
        byte[] aac = recordAndStop();
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            try {
                // The temporary "testAAC" file is read when the player opens its source, capturing
                // exactly what was played.
                played = Files.readAllBytes(Environment.getExternalStorageDirectory().listFiles((d, n) -> n.startsWith("testAAC"))[0].toPath());
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            return new ShadowMediaPlayer.MediaInfo(0, 0);
        });
        TestProvider.playRecordSound("f", Base64.encodeToString(aac, 0), 3);
        // Text that is not Base64 still ends with the engine callback for its id.
        TestProvider.playRecordSound("g", "not base64!", 4);
        waitUntil(() -> engine().containsAll(List.of("NativeplayRecordSound(f, 3)", "NativeplayRecordSound(g, 4)")));
        assertArrayEquals(aac, played);
        // The temporary playback files are removed afterwards.
        assertEquals(0, Environment.getExternalStorageDirectory().list((d, n) -> n.startsWith("testAAC")).length);
    }

    @Test
    public void stopPlayRecordReleasesThePlayingPlayer() {
        // Clearing the field first lets the wait see the player this call creates.
        TestProvider.mPlayer = null;
        // A 60 s duration keeps the player playing until it is stopped.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        TestProvider.playRecordSound("s", Base64.encodeToString(new byte[8], 0), 6);
        waitUntil(() -> TestProvider.mPlayer != null && TestProvider.mPlayer.isPlaying());
        MediaPlayer player = TestProvider.mPlayer;
        TestProvider.stopPlayRecord();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
    }

    @Test
    public void playRecordSoundHandleReportsStatesAndEnd() {
        // Raw PCM bytes are played with audio parameters for 8000 Hz, 1 channel, and each state
        // change is logged under LOG_TAG.
        TestProvider.playRecordSoundHandle("p", 5, new byte[16000], TestProvider.getAudioParam(8000, 1));
        waitUntil(() -> engine().contains("NativeplayRecordSound(p, 5)"));
        idle();
        // The logged states must follow prepare, playing, complete, uninit in that order.
        assertEquals(List.of("PlayState:MPS_PREPARE", "PlayState:MPS_PLAYING", "PlayState:MPS_COMPLETE", "PlayState:MPS_UNINIT"),
                ShadowLog.getLogsForTag(TestProvider.LOG_TAG).stream().map(l -> l.msg).filter(m -> m.startsWith("PlayState")).toList());
    }

    @Test
    public void getTimeGivesMillisAndToasts() {
        long before = System.currentTimeMillis();
        long time = Long.parseLong(TestProvider.getTime());
        assertTrue(before <= time && time <= System.currentTimeMillis());
        assertEquals("Call From C Java Static Method", ShadowToast.getTextOfLatestToast());
    }
}
