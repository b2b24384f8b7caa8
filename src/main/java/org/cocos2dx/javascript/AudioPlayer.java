package org.cocos2dx.javascript;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;
import android.util.Log;

/**
 * Plays PCM bytes through an AudioTrack in stream mode, on its own thread. Every state change
 * (PlayState) is sent to the handler as message 16 with arg1 = the state and obj = this player.
 */
public class AudioPlayer {
    public static final int STATE_MSG_ID = 16;
    private static final String TAG = "AudioPlayer";

    public String fileId;
    public int audoPlayId;

    private final Handler mHandler;
    private AudioParam mAudioParam;
    private byte[] mData;
    private AudioTrack mAudioTrack;
    private int mChunkSize;
    private Thread mPlayThread;
    private volatile boolean mStopped = false;
    private volatile int mPlayState = PlayState.MPS_UNINIT;

    public AudioPlayer(Handler handler) {
        mHandler = handler;
    }

    /**
     * mFrequency is the sample rate, mChannel an AudioFormat channel mask, mSampBit the bytes per
     * sample (1 for 8-bit PCM, otherwise 16-bit).
     */
    public void setAudioParam(AudioParam audioParam) {
        mAudioParam = audioParam;
    }

    public void setDataSource(byte[] pcm) {
        mData = pcm;
    }

    /**
     * Creates the AudioTrack for the audio param. False when the param or data is missing or the
     * device refuses the format.
     */
    public boolean prepare() {
        if (mAudioParam == null || mData == null) {
            Log.e(TAG, "prepare: no audio param or data");
            return false;
        }
        releaseTrack();
        int encoding = mAudioParam.mSampBit == 1
                ? AudioFormat.ENCODING_PCM_8BIT : AudioFormat.ENCODING_PCM_16BIT;
        int minBufSize = AudioTrack.getMinBufferSize(mAudioParam.mFrequency, mAudioParam.mChannel, encoding);
        if (minBufSize <= 0) {
            Log.e(TAG, "prepare: unsupported format, getMinBufferSize = " + minBufSize);
            return false;
        }
        try {
            mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, mAudioParam.mFrequency,
                    mAudioParam.mChannel, encoding, minBufSize, AudioTrack.MODE_STREAM);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "prepare: " + e);
            return false;
        }
        if (mAudioTrack.getState() != AudioTrack.STATE_INITIALIZED) {
            Log.e(TAG, "prepare: AudioTrack not initialized");
            releaseTrack();
            return false;
        }
        mChunkSize = minBufSize;
        setState(PlayState.MPS_PREPARE);
        return true;
    }

    /**
     * Starts the track and a thread that writes the data in chunks; once all is written the track
     * is stopped and MPS_COMPLETE reported (also after a write error, so the caller hears the
     * end). False when not prepared or already playing.
     */
    public boolean play() {
        if (mAudioTrack == null || mPlayState != PlayState.MPS_PREPARE) {
            Log.e(TAG, "play: not prepared");
            return false;
        }
        final AudioTrack track = mAudioTrack;
        final byte[] data = mData;
        final int chunkSize = mChunkSize;
        mStopped = false;
        track.play();
        setState(PlayState.MPS_PLAYING);
        mPlayThread = new Thread(new Runnable() {
            @Override
            public void run() {
                int offset = 0;
                while (!mStopped && offset < data.length) {
                    int written = track.write(data, offset, Math.min(chunkSize, data.length - offset));
                    if (written <= 0) {
                        Log.e(TAG, "play: write failed: " + written);
                        break;
                    }
                    offset += written;
                }
                if (!mStopped) {
                    try {
                        track.stop();
                    } catch (IllegalStateException e) {
                        Log.e(TAG, "play: stop failed: " + e);
                    }
                    setState(PlayState.MPS_COMPLETE);
                }
            }
        }, TAG);
        mPlayThread.start();
        return true;
    }

    /**
     * Ends the play thread (without a completion report) and frees the track.
     */
    public void release() {
        mStopped = true;
        Thread thread = mPlayThread;
        mPlayThread = null;
        if (thread != null && thread != Thread.currentThread()) {
            try {
                thread.join(2000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        releaseTrack();
        setState(PlayState.MPS_UNINIT);
    }

    private void releaseTrack() {
        if (mAudioTrack != null) {
            mAudioTrack.release();
            mAudioTrack = null;
        }
    }

    private void setState(int state) {
        mPlayState = state;
        if (mHandler != null) {
            mHandler.obtainMessage(STATE_MSG_ID, state, 0, this).sendToTarget();
        }
    }
}
