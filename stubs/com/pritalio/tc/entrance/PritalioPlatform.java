/*
 * Stand-in for the game platform's SDK (sign-in, billing, ads, web pages, float button), which
 * can't be had here: it answers at once, in-process, with what the real platform would send back.
 * Sign-in succeeds (code "1000") unless a test has set another answer with setLoginAnswer; a pay
 * page is closed unpaid at once; pages, ads and lifecycle calls are logged (tag "pritalio").
 */
package com.pritalio.tc.entrance;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.pritalio.payPageClose.PayPageCloseListener;
import com.pritalio.permission.GetSystemAlertWindowUtil;
import com.pritalio.platform.login.comm.bean.LoginParameters;
import com.pritalio.platform.login.comm.callback.OnPritalioLoginListener;
import com.pritalio.socialnetwork.SocialNetworkUtil;
import com.pritalio.tc.identification.ChannelType;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class PritalioPlatform {

    private static final String TAG = "pritalio";

    /** The user id of the default (successful) sign-in. */
    public static final String DEFAULT_USER_ID = "88880001";

    private static PritalioPlatform instance = null;

    private PayPageCloseListener payPageCloseListener;
    private LoginParameters loginAnswer;

    public static synchronized PritalioPlatform getInstance() {
        if (instance == null) {
            instance = new PritalioPlatform();
        }
        return instance;
    }

    private PritalioPlatform() {
    }

    public void init(Context context) {
        Log.i(TAG, "init");
        GetSystemAlertWindowUtil.init(context);
    }

    public void pritalioSetIdentification(Context context, ChannelType type) {
        Log.i(TAG, "identification: " + type);
    }

    public void setPayPageCloseListener(Context context, PayPageCloseListener listener) {
        this.payPageCloseListener = listener;
    }

    public void pritalioAds(Activity activity) {
        Log.i(TAG, "ads");
    }

    /**
     * Test hook: the answer every later sign-in gets, until it is set again; null brings back the
     * default answer (code "1000" for DEFAULT_USER_ID).
     */
    public void setLoginAnswer(LoginParameters answer) {
        this.loginAnswer = answer;
    }

    public void pritalioLogin(Context context, boolean showAnnouncement, OnPritalioLoginListener listener) {
        Log.i(TAG, "login, showAnnouncement=" + showAnnouncement);
        LoginParameters answer = loginAnswer;
        if (answer == null) {
            String timestamp = String.valueOf(System.currentTimeMillis());
            answer = new LoginParameters();
            answer.setCode("1000");
            answer.setUserId(DEFAULT_USER_ID);
            answer.setTimestamp(timestamp);
            answer.setSign(md5(DEFAULT_USER_ID + timestamp));
            answer.setRegion("TW");
        }
        if (listener != null) {
            listener.onFinishLoginProcess(answer);
        }
    }

    /** Opens the pay page; it is closed at once, unpaid, so the registered listener is told. */
    public void pritalioGooglePlay(Context context, String uin, String userId, String hostId, String userName,
                                   String userLevel, String remarks, String taskId) {
        Log.i(TAG, "pay, uin=" + uin + ", userId=" + userId + ", hostId=" + hostId + ", userName=" + userName
                + ", userLevel=" + userLevel + ", remarks=" + remarks + ", taskId=" + taskId);
        Log.i(TAG, "pay page closed");
        if (payPageCloseListener != null) {
            payPageCloseListener.payPageClose();
        }
    }

    public void gotoPritalioPage(Context context) {
        Log.i(TAG, "page: pritalio");
    }

    public void gotoServicePage(Context context) {
        Log.i(TAG, "page: service");
    }

    public void gotoFunsPage(Context context) {
        Log.i(TAG, "page: funs");
    }

    public void gotoBahamutPage(Context context) {
        Log.i(TAG, "page: bahamut");
    }

    public void fbShare(Activity activity, String name, String description, String link, String picture,
                        SocialNetworkUtil.Listener listener) {
        Log.i(TAG, "fbShare, name=" + name + ", link=" + link + ", picture=" + picture);
        SocialNetworkUtil.getInstance().doShare(activity, name, description, link, picture, listener);
    }

    public void pritalioCreateFloatView(Context context, String uid, String servCode, String roleId, String roleLevel,
                                        String appName, String roleName) {
        if (GetSystemAlertWindowUtil.getInstance().canDrawOverlays()) {
            Log.i(TAG, "float view, uid=" + uid + ", servCode=" + servCode + ", roleId=" + roleId
                    + ", roleLevel=" + roleLevel + ", appName=" + appName + ", roleName=" + roleName);
        } else {
            GetSystemAlertWindowUtil.getInstance().toOpenSystemAlertWindowPremission();
        }
    }

    public void pritalioOnStart(Context context) {
        Log.i(TAG, "lifecycle: onStart");
    }

    public void pritalioOnResume(Context context) {
        Log.i(TAG, "lifecycle: onResume");
    }

    public void pritalioOnPause(Context context) {
        Log.i(TAG, "lifecycle: onPause");
    }

    public void pritalioOnStop(Context context) {
        Log.i(TAG, "lifecycle: onStop");
    }

    public void pritalioOnDestroy(Context context) {
        Log.i(TAG, "lifecycle: onDestroy");
    }

    private static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
