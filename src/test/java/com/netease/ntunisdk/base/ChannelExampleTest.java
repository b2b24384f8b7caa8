/*
 * Walks through a game script's use of the channel SDK once the activity has started. It points
 * feature updates at an empty local HTTP server, sets player props and listeners, and then calls
 * init, login, order check, share, web page, float button and the agreement dialog in turn. Each
 * callback is printed, and so is every log line under the platform tag. The share result is fed
 * back by hand because the share sheet is a started activity that only returns when the test
 * answers it.
 */
package com.netease.ntunisdk.base;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.netease.ntunisdk.base.protocol.view.ProtocolDialog;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;

import org.cocos2dx.javascript.AppTest;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSettings;

/** The README example: what the game's scripts do with the channel once AppActivity has started. */
public class ChannelExampleTest extends AppTest {
    @Test
    public void scriptsPart() throws Exception {
        // Port 0 lets the OS pick a free port, and the real port is read back to build the feature
        // host below.
        HttpServer features = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        features.start(); // no feature files: every switch keeps its value
        // This must be set before sdkInit, which fetches feature files from this host.
        FeatureUpdate.HOST = "http://127.0.0.1:" + features.getAddress().getPort() + "/";
        ShadowSettings.setCanDrawOverlays(true); // the player allowed the float button

        // checkOrder reads the USERINFO_* and SERVER_ID props when it opens the pay page, as the
        // pay log in the channel tests shows.
        SdkBase sdk = SdkMgr.getInst();
        sdk.setPropStr("JF_GAMEID", "g1");
        sdk.setPropStr("USERINFO_UID", "role1");
        sdk.setPropStr("USERINFO_NAME", "Hero");
        sdk.setPropStr("USERINFO_GRADE", "12");
        sdk.setPropStr("SERVER_ID", "s1");
        sdk.setLoginListener(code -> System.out.println("loginDone " + code));
        sdk.setOrderListener(order -> System.out.println("orderCheckDone " + OrderInfo.obj2Json(order)));
        sdk.setShareListener(ok -> System.out.println("shareFinished " + ok));

        // The listeners are registered before sdkInit and login so that their callbacks print.
        sdk.sdkInit(code -> System.out.println("finishInit " + code));
        sdk.login();
        System.out.println("uid " + sdk.getLoginUid() + ", session " + sdk.getLoginSession());
        sdk.checkOrder(new OrderInfo("order-1"));
        ShareInfo share = new ShareInfo();
        share.setTitle("Join the raid");
        share.setLink("https://game.example/");
        share.setImage("https://game.example/icon.png");
        sdk.share(share);
        // the player posts in the share sheet
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        sdk.openWebPage("NT_WEB_CUSTOMER_SUPPORT_FAQ");
        sdk.setFloatBtnVisible(true);
        new ProtocolDialog(activity, sdk.getLoginUid()).show("<b>Terms</b><br>Play fair.", false);
        // The dialog is shown through the main looper, which must be drained before the latest
        // dialog can be looked up.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("agreement dialog showing " + ShadowDialog.getLatestDialog().isShowing());
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("pritalio")) {
            System.out.println("platform: " + item.msg);
        }
        // A delay of 0 frees the port at once.
        features.stop(0);
    }
}
