/*
 * Adapts a third-party platform SDK to the SdkBase channel interface: the lifecycle, login,
 * payment, share, web-page and float-view calls from SdkBase are forwarded to the PritalioPlatform
 * singleton, and its callbacks are turned back into SdkBase results (loginDone, checkOrderDone,
 * shareFinished). Login results are stored as props (UIN, SESSION) that getLoginUid and
 * getLoginSession read back later. A payment keeps a copy of its order so that payPageClose can
 * report on it afterwards. init must run first, because it initialises the platform and registers
 * this object as the pay-page-close listener.
 */
package com.netease.ntunisdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.pritalio.core.tools.PritalioLogUtil;
import com.pritalio.payPageClose.PayPageCloseListener;
import com.pritalio.permission.MPermissionManager;
import com.pritalio.platform.login.comm.bean.LoginParameters;
import com.pritalio.platform.login.comm.callback.OnPritalioLoginListener;
import com.pritalio.socialnetwork.SocialNetworkUtil;
import com.pritalio.tc.entrance.PritalioPlatform;
import com.pritalio.tc.identification.ChannelType;
import com.netease.ntunisdk.base.OnFinishInitListener;
import com.netease.ntunisdk.base.OrderInfo;
import com.netease.ntunisdk.base.SdkBase;
import com.netease.ntunisdk.base.ShareInfo;

import org.json.JSONArray;
import org.json.JSONObject;

public class Sdk8888play extends SdkBase implements PayPageCloseListener {

    private static final String TAG = "UniSDK 8888play";

    private static final int REQUEST_RESOLVE_ERROR = 1001;

    private static final String CHANNEL = "8888play";

    private static final String SDK_VERSION = "1.0";

    /**
     * Per instance, only the first login() call asks the platform to show its announcement, and
     * every later call passes false.
     */
    private boolean mFirstLogin = true;

    public Sdk8888play(Context ctx) {
        super(ctx);
    }

    @Override
    public void init(OnFinishInitListener initListner) {
        Log.d(TAG, "init");
        // Throws unless the context is an Activity, which the (Activity) cast on the ads call
        // below relies on.
        checkCtx();
        setFeature("FEATURE_HAS_SHARE", true);

        // Only DEBUG_MODE equal to 1 turns on debug and info logging, and a missing prop reads as
        // 0, which leaves both off.
        boolean debug = getPropInt("DEBUG_MODE", 0) == 1;
        PritalioLogUtil.enableDebug(debug);
        PritalioLogUtil.enableInfo(debug);
        int cpid = getPropInt("CPID", 0);
        PritalioPlatform.getInstance().init(myCtx);
        // A CPID of 0 or a missing one selects Efun_Google, and any other value selects Efun_Efun.
        PritalioPlatform.getInstance().pritalioSetIdentification(myCtx, cpid == 0? ChannelType.Efun_Google: ChannelType.Efun_Efun);
        PritalioPlatform.getInstance().setPayPageCloseListener(myCtx, this);
        PritalioPlatform.getInstance().pritalioAds((Activity)myCtx);
        if (initListner != null) {
            // Always reports code 0, since none of the platform calls above return a status to
            // check.
            initListner.finishInit(0);
        }
    }

    @Override
    public void login() {
        Log.d(TAG, "login");
        performLogin(mFirstLogin);
        mFirstLogin = false;
    }

    @Override
    public String getLoginSession() {
        // When there is no login this returns the literal "not_login" rather than an empty string,
        // unlike getLoginUid.
        return hasLogin() ? getPropStr("SESSION") : "not_login";
    }

    @Override
    public String getLoginUid() {
        return hasLogin() ? getPropStr("UIN") : "";
    }

    @Override
    public void checkOrder(OrderInfo order) {
        Log.d(TAG, "checkOrder ");
        performPay(order);
    }

    /**
     * Only starts the purchase, and the outcome is reported later through payPageClose rather than
     * returned here.
     */
    private void performPay(OrderInfo order) {
        Log.d(TAG, "pay, " + OrderInfo.obj2Json(order).toString());
        if (order != null) {
            String uin = getPropStr("UIN"), user_id = getPropStr("USERINFO_UID"),
                    hostId = getPropStr("SERVER_ID"), user_name = getPropStr("USERINFO_NAME"),
                    user_level = getPropStr("USERINFO_GRADE"), remarks = order.getOrderId(),
                    taskId = getPropStr("USERINFO_UID"), devid = "";

            // The server id falls back to USERINFO_HOSTID when SERVER_ID is empty, the same rule
            // that setFloatBtnVisible uses.
            if (TextUtils.isEmpty(hostId)) {
                hostId = getPropStr("USERINFO_HOSTID");
            }

            Log.d(TAG, String.format("pay params >> {%s,%s,%s,%s,%s,%s,%s,%s}",
                    uin, user_id, hostId, user_name, user_level, remarks, taskId, devid));

            // A copy is kept because payPageClose runs later and needs an order to report on, and
            // each new payment replaces the previous copy.
            mCachedOrder = new OrderInfo(order);
            PritalioPlatform.getInstance().pritalioGooglePlay(myCtx, uin, user_id, hostId, user_name, user_level, remarks,taskId);
        }
    }

    @Override
    public void logout() {
    }

    private void performLogin(boolean isShowAnnouncement) {
        PritalioPlatform.getInstance().pritalioLogin(myCtx, isShowAnnouncement, new OnPritalioLoginListener() {
            @Override
            public void onFinishLoginProcess(LoginParameters loginParameters) {
                try {
                    Log.d(TAG, "userId=" + loginParameters.getUserId() + ", timestamp=" + loginParameters.getTimestamp() + ", emailMsn=" + loginParameters.getEmailMsn()
                            + ", sign=***" + ", region=" + loginParameters.getRegion() + ", fbId=" + loginParameters.getFbId() + ", thirdPlateId=" + loginParameters.getThirdPlateId());
                } catch (NullPointerException nullPointerException) {
                }

                // Codes 1000 and 1006 both count as success (logged as RETURN_SUCCESS and
                // ALREADY_EXIST), 1101 is the back key, and any other code, including null, is
                // treated as a failure.
                if ("1000".equals(loginParameters.getCode()) || "1006".equals(loginParameters.getCode())) {
                    Log.d(TAG, "RETURN_SUCCESS || ALREADY_EXIST");
                    // Appending "" makes a null value become the text "null" instead of passing
                    // null on.
                    String userid = loginParameters.getUserId() + "";
                    String sign = loginParameters.getSign() + "";
                    String timestamp = loginParameters.getTimestamp() + "";
                    handleLoginSuccess(userid, sign, timestamp);
                    PritalioLogUtil.logI("登錄成功： " + loginParameters.getUserId());
                } else if ("1101".equals(loginParameters.getCode())) {
                    Log.d(TAG, "LOGIN_BACK");
                    handleLoginCancel();
                    PritalioLogUtil.logI("pritalioLog", "按下返回鍵");
                } else {
                    Log.d(TAG, "LOGIN UNKNOWN");
                    handleLoginFail();
                }
            }
        });
    }

    @Override
    public void upLoadUserInfo() {
        Log.d(TAG, "uploadUserInfo");
        /** Replays a permission result stored as JSON under "PERMISSIONS" */
        String permission = getPropStr("PERMISSIONS",null);
        // An empty or missing prop skips the replay. On success the prop is cleared so the same
        // result is not replayed twice, but a parse error leaves it in place.
        if (!TextUtils.isEmpty(permission)) {
            try {
                JSONObject permissionJsonObject = new JSONObject(permission);
                int requestCode = permissionJsonObject.getInt("requestCode");
                JSONArray jsonArray = permissionJsonObject.getJSONArray("permissions");
                String permissions[] = new String[jsonArray.length()];
                int i = 0;
                // The loop copies the JSON array in order, so permissions[i] lines up with
                // grantResults[i] below only if the two stored arrays have the same order and
                // length.
                while (i != jsonArray.length()) {
                    permissions[i] = jsonArray.getString(i);
                    i++;
                }
                jsonArray = permissionJsonObject.getJSONArray("grantResults");
                int grantResults[] = new int[jsonArray.length()];
                i = 0;
                while (i != jsonArray.length()) {
                    grantResults[i] = jsonArray.getInt(i);
                i++;
                }
                sdkOnRequestPermissionsResult(requestCode, permissions, grantResults);
                setPropStr("PERMISSIONS", null);
            } catch (Exception e) {
                Log.e(TAG, "" + e);
            }
        }
    }

    @Override
    public void openManager() {
        // no manager
    }

    @Override
    protected void showWeb(String type) {
        Log.d(TAG, "showWeb, url=" + type);
        // The types are matched without regard to case, an empty type opens the home page, and an
        // unrecognised type does nothing.
        if (TextUtils.isEmpty(type) || "NT_WEB_CUSTOMER_SUPPORT_HOME".equalsIgnoreCase(type)) {
            PritalioPlatform.getInstance().gotoPritalioPage(myCtx);
        } else if ("NT_WEB_CUSTOMER_SUPPORT_FAQ".equalsIgnoreCase(type)) {
            PritalioPlatform.getInstance().gotoServicePage(myCtx);
        } else if ("NT_WEB_CUSTOMER_SUPPORT_FB".equalsIgnoreCase(type)) {
            PritalioPlatform.getInstance().gotoFunsPage(myCtx);
        } else if ("NT_WEB_CUSTOMER_SUPPORT_ETC".equalsIgnoreCase(type)) {
            PritalioPlatform.getInstance().gotoBahamutPage(myCtx);
        }
    }

    @Override
    public void share(ShareInfo shareInfo) {
        Log.d(TAG, "share: " + ShareInfo.obj2JsonStr(shareInfo));
        checkCtx();
        // A null shareInfo returns without calling shareFinished, so no result is reported for it.
        if (shareInfo != null) {
            String link = shareInfo.getLink();
            String picture = shareInfo.getImage();
            String name = shareInfo.getTitle();
            String description = shareInfo.getDesc();
            if (!TextUtils.isEmpty(picture) && !picture.startsWith("http") && !picture.startsWith("ftp")) {
                Log.e(TAG, "the share image must come from a network url!");
                picture = null;
            }
            if (picture == null) {
                Log.e(TAG, "invalid share image");
                shareFinished(false);
            } else {
                PritalioPlatform.getInstance().fbShare((Activity) myCtx, name, description, link, picture, new SocialNetworkUtil.Listener() {
                    @Override
                    public void done(String result) {
                        Log.d(TAG, "share done: " + result);
                        // Only the result string "0000" counts as a successful share, and every
                        // other value reports failure.
                        if ("0000".equals(result)) {
                            shareFinished(true);
                        } else {
                            shareFinished(false);
                        }
                    }
                });
            }
        }
    }

    @Override
    public void setFloatBtnVisible(boolean isVisible) {
        Log.d(TAG, "setFloatBtnVisible");
        // Passing false does nothing here, and the view is created only when a user is logged in.
        if (isVisible && hasLogin()) {
            String uid = getLoginUid(),
                    servCode = getPropStr("SERVER_ID"),
                    roleId = getPropStr("USERINFO_UID"),
                    roleLevel = getPropStr("USERINFO_GRADE"),
                    roleName = getPropStr("USERINFO_NAME"),
                    appName = getPropStr("GAME_NAME");

            if (TextUtils.isEmpty(servCode)) {
                servCode = getPropStr("USERINFO_HOSTID");
            }

            Log.d(TAG, "show platform, uid=" + uid + ", servCode=" + servCode + ", roleId=" + roleId
                    + ", roleLevel=" + roleLevel + ", roleName=" + roleName + ", appName=" + appName);

            PritalioPlatform.getInstance().pritalioCreateFloatView(myCtx,
                    uid,
                    servCode,
                    roleId,
                    roleLevel,
                    appName,
                    roleName);
        }
    }

    @Override
    protected String getUniSDKVersion() {
        // With SDK_VERSION "1.0" this returns "1.0(3)".
        return getSDKVersion() + "(3)";
    }

    @Override
    public String getChannel() {
        return CHANNEL;
    }

    @Override
    public String getSDKVersion() {
        return SDK_VERSION;
    }

    @Override
    public void exit() {
        Log.d(TAG, "exit ");
        // Only the platform is torn down here, and no exit result is reported back through
        // SdkBase.
        PritalioPlatform.getInstance().pritalioOnDestroy(myCtx);
    }

    @Override
    public void sdkOnActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "sdkOnActivityResult");
        // Results go to SocialNetworkUtil, not to PritalioPlatform.
        SocialNetworkUtil.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void sdkOnResume() {
        Log.d(TAG, "sdkOnResume");
        PritalioPlatform.getInstance().pritalioOnResume(myCtx);
    }

    @Override
    public void sdkOnPause() {
        Log.d(TAG, "sdkOnPause");
        PritalioPlatform.getInstance().pritalioOnPause(myCtx);
    }

    @Override
    public void sdkOnStart() {
        Log.d(TAG, "sdkOnStart");
        PritalioPlatform.getInstance().pritalioOnStart(myCtx);
    }

    @Override
    public void sdkOnStop() {
        Log.d(TAG, "sdkOnStop");
        PritalioPlatform.getInstance().pritalioOnStop(myCtx);
    }

    /**
     * The props are written before loginDone(0) so that code reacting to the login result reads
     * the new UIN and SESSION. The timestamp is stored both as app_data and in the JFS auth data.
     */
    private void handleLoginSuccess(String userid, String sign, String timestamp) {
        setPropStr("UIN", userid);
        setPropStr("SESSION", sign);
        setPropStr("app_data", timestamp);
        setPropStr("DEVICE_ID", getDeviceId());
        setJFSauth("timestamp", timestamp, false);
        setLoginStat(1);
        loginDone(0);
    }

    /**
     * Failure clears the common props and reports code 10, while cancel reports code 1 and leaves
     * the props untouched.
     */
    private void handleLoginFail() {
        resetCommonProp();
        loginDone(10);
    }

    private void handleLoginCancel() {
        loginDone(1);
    }

    private void checkCtx() {
        // A null context also fails this check, since instanceof is false for null.
        if (myCtx == null || !(myCtx instanceof Activity)) {
            throw new IllegalStateException("invalid context");
        }
    }

    /**
     * Written by performPay and read by payPageClose. It is never cleared, so a later page close
     * reports the same order again.
     */
    private OrderInfo mCachedOrder;

    @Override
    public void payPageClose() {
        //取消支付通知支付结果
        if (mCachedOrder != null) {
            // Status 1 is set on the cached copy before it is handed to checkOrderDone.
            mCachedOrder.setOrderStatus(1);
            checkOrderDone(mCachedOrder);
        }
    }

    @Override
    public void sdkOnRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // This is also the target of the permission replay in upLoadUserInfo.
        MPermissionManager.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

}
