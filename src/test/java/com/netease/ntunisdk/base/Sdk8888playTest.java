/*
 * Checks the channel adapter behind SdkBase against a stubbed platform. Each test drives a SdkBase
 * call and then asserts on the listener events collected in got, on SdkBase props, and on messages
 * the platform stub writes under its log tag. Feature switches are served from a local HTTP
 * server, login outcomes are preset through setLoginAnswer, and dialogs started for a result are
 * answered through the shadow activity. The helpers at the end build the agreement dialog, read
 * its laid-out page text and filter log messages by prefix.
 */
package com.netease.ntunisdk.base;

import static android.app.Activity.RESULT_CANCELED;
import static android.app.Activity.RESULT_OK;
import static android.view.View.GONE;
import static android.view.View.VISIBLE;
import static java.nio.charset.StandardCharsets.UTF_8;
import static java.util.Arrays.asList;
import static java.util.stream.Collectors.joining;
import static java.util.stream.Collectors.toList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.StaticLayout;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.facebook.share.widget.ShareDialog;
import com.netease.ntunisdk.Sdk8888play;
import com.netease.ntunisdk.base.protocol.view.ProtocolDialog;
import com.pritalio.permission.GetSystemAlertWindowUtil;
import com.pritalio.platform.login.comm.bean.LoginParameters;
import com.pritalio.slhk.R;
import com.pritalio.socialnetwork.LineUtil;
import com.pritalio.socialnetwork.SocialNetworkUtil;
import com.pritalio.tc.entrance.PritalioPlatform;
import com.sun.net.httpserver.HttpServer;

import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.IntStream;

import org.cocos2dx.javascript.AppTest;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.util.ReflectionHelpers;

public class Sdk8888playTest extends AppTest {
    /**
     * Holds listener events in arrival order, such as "login 0" or "order o1 1"; JUnit makes a
     * fresh instance, and so a fresh list, for each test.
     */
    private final List<String> got = new ArrayList<>();
    private SdkBase sdk;

    @Before
    public void listen() {
        sdk = SdkMgr.getInst();
        sdk.setLoginListener(c -> got.add("login " + c));
        sdk.setOrderListener(o -> got.add("order " + o.getOrderId() + " " + o.getOrderStatus()));
        sdk.setShareListener(s -> got.add("share " + s));
    }

    /**
     * Clears the preset login answer so that a later test's login is not driven by this test's
     * answer.
     */
    @After
    public void defaultLogin() {
        PritalioPlatform.getInstance().setLoginAnswer(null);
    }

    @Test
    public void sdkInitAppliesFeatureSwitchesOnlyWithTheirMd5() throws Exception {
        // Two switches, a string S and an int N, show whether a fetched file was applied.
        String body = "{\"features\":{\"S\":{\"type\":\"String\",\"value\":\"on\"},\"N\":{\"type\":\"int\",\"value\":7}}}";
        // The file name carries JF_GAMEID g1 and APP_CHANNEL ac, which are set below; host is kept
        // so it can be restored in finally.
        String path = "/g1.8888play.1.0.ac.json", host = FeatureUpdate.HOST;
        Map<String, String> files = new ConcurrentHashMap<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Serves whatever files holds for the path; an unknown path or an empty body gets 404 with
        // no body (length -1). The map is concurrent because this handler runs on the server
        // thread while the test edits it.
        server.createContext("/", ex -> {
            byte[] b = files.getOrDefault(ex.getRequestURI().getPath(), "").getBytes(UTF_8);
            ex.sendResponseHeaders(b.length > 0 ? 200 : 404, b.length > 0 ? b.length : -1);
            ex.getResponseBody().write(b);
            ex.close();
        });
        server.start();
        try {
            FeatureUpdate.HOST = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
            sdk.setPropStr("JF_GAMEID", "g1");
            sdk.setPropStr("APP_CHANNEL", "ac");
            files.put(path, body);
            files.put(path + ".md5", "0123");
            sdk.sdkInit(c -> got.add("init " + c));
            // With a digest that does not match, the mismatch is logged and S and N stay unset,
            // while init still reports 0 and FEATURE_HAS_SHARE reads "1".
            waitUntil(() -> logs("UniSDK FeatureUpdate").contains("features md5 is difference"));
            assertEquals(asList("init 0"), got);
            assertEquals("1", sdk.getPropStr("FEATURE_HAS_SHARE"));
            assertEquals("", sdk.getPropStr("S") + sdk.getPropStr("N"));
            // In the second round the expected log is the json failure rather than the md5
            // mismatch.
            files.put(path, "{}");
            files.put(path + ".md5", "99914b932bd37a50b983c5e7c90ae93b");
            sdk.sdkInit(null);
            waitUntil(() -> logs("UniSDK FeatureUpdate").contains("feature result json exception"));
            files.put(path, body);
            // In the third round the digest is computed from body itself, formatted as 32
            // lowercase hex digits with leading zeros kept, so the switches apply.
            files.put(path + ".md5", String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(body.getBytes(UTF_8)))));
            sdk.sdkInit(null);
            // The switches are applied off the test thread, so the test polls until N reads 7.
            waitUntil(() -> sdk.getPropInt("N", 0) == 7);
            assertEquals("on", sdk.getPropStr("S"));
        } finally {
            FeatureUpdate.HOST = host;
            server.stop(0);
        }
    }

    @Test
    public void loginCodesSetKeepOrClearTheLoginProps() {
        // On a successful login this value shows up as DEVICE_ID.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "dev1");
        // answer presets the platform's reply, here code 1000, user u0, sign su0 and timestamp
        // tu0.
        answer("1000", "u0");
        sdk.login();
        // The values are, in order, UIN, SESSION, app_data, DEVICE_ID, login uid and login
        // session; codes 1000 and 1006 both store them and report 0.
        assertEquals(asList("u0", "su0", "tu0", "dev1", "u0", "su0"), loginProps());
        answer("1006", "u6");
        sdk.login();
        assertEquals(asList("u6", "su6", "tu6", "dev1", "u6", "su6"), loginProps());
        // Code 1101 keeps the previous login's props and reports 1.
        answer("1101", "x");
        sdk.login();
        assertEquals(asList("u6", "su6", "tu6", "dev1", "u6", "su6"), loginProps());
        // Any other code, such as 1234, empties them all, sets the login session to not_login and
        // reports 10.
        answer("1234", "x");
        sdk.login();
        assertEquals(asList("", "", "", "", "", "not_login"), loginProps());
        assertEquals(asList("login 0", "login 0", "login 1", "login 10"), got);
        // Only the first login asks the platform to show the announcement.
        assertEquals(asList("login, showAnnouncement=true", "login, showAnnouncement=false",
                "login, showAnnouncement=false", "login, showAnnouncement=false"), logs("pritalio", "login,"));
    }

    @Test
    public void checkOrderSendsRoleToPayPageAndReportsUnpaidClose() {
        sdk.init(null);
        // Each pair is split on "=" into a prop name and its value.
        for (String kv : "UIN=u1 USERINFO_UID=r1 USERINFO_HOSTID=h1 USERINFO_NAME=nm USERINFO_GRADE=9".split(" ")) {
            sdk.setPropStr(kv.split("=")[0], kv.split("=")[1]);
        }
        sdk.checkOrder(new OrderInfo("o1"));
        // Once SERVER_ID is set, it takes the place of USERINFO_HOSTID h1 as hostId in the second
        // pay call.
        sdk.setPropStr("SERVER_ID", "s2");
        sdk.checkOrder(new OrderInfo("o2"));
        assertEquals(asList("pay, uin=u1, userId=r1, hostId=h1, userName=nm, userLevel=9, remarks=o1, taskId=r1",
                "pay, uin=u1, userId=r1, hostId=s2, userName=nm, userLevel=9, remarks=o2, taskId=r1"), logs("pritalio", "pay,"));
        // Each pay page closes without payment and reports status 1 for its order.
        assertEquals(asList("order o1 1", "order o2 1"), got);
    }

    @Test
    public void shareGoesThroughFacebookDialogAndActivityResult() {
        ShareInfo info = new ShareInfo();
        info.setLink("https://l/");
        // A local image path ends the share at once with false, and no dialog is started.
        info.setImage("/sdcard/p.png");
        sdk.share(info);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        info.setImage("http://i/p.png");
        sdk.share(info);
        // An http image opens the share dialog, and RESULT_OK with a post_id extra reports true;
        // the extra with a null value must not break the result handling.
        assertEquals(Intent.ACTION_SEND, result(ShareDialog.REQUEST_CODE, RESULT_OK,
                new Intent().putExtra("post_id", "p").putExtra("none", (String) null)));
        sdk.share(info);
        // Cancelling the dialog reports false.
        result(ShareDialog.REQUEST_CODE, RESULT_CANCELED, null);
        assertEquals(asList("share false", "share true", "share false"), got);
    }

    @Test
    public void openWebPageOpensThePageForEachType() {
        // The mixed case checks that type matching ignores case; six types yield five page logs,
        // so one of them opens no page.
        for (String t : asList("", "nt_web_customer_support_home", "NT_web_customer_support_faq",
                "Nt_Web_Customer_Support_Fb", "nt_web_customer_support_ETC", "NT_WEB_OTHER")) {
            sdk.openWebPage(t);
        }
        assertEquals(asList("page: pritalio", "page: pritalio", "page: service", "page: funs", "page: bahamut"),
                logs("pritalio", "page:"));
    }

    @Test
    public void floatButtonAfterLoginNeedsOverlayPermission() {
        // Clears the permission helper's static instance so that state from an earlier test does
        // not carry over.
        ReflectionHelpers.setStaticField(GetSystemAlertWindowUtil.class, "instance", null);
        sdk.init(null);
        ShadowSettings.setCanDrawOverlays(false);
        // Before login, asking to show the button raises nothing, and hiding it after login raises
        // no prompt either.
        sdk.setFloatBtnVisible(true);
        sdk.login();
        sdk.setFloatBtnVisible(false);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // Showing the button after login without overlay permission opens the permission prompt
        // instead.
        sdk.setFloatBtnVisible(true);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        ShadowSettings.setCanDrawOverlays(true);
        sdk.setFloatBtnVisible(true);
        // Once permission is granted, the float view opens exactly once, for the platform's
        // default user id.
        assertEquals(1, logs("pritalio", "float view, uid=" + PritalioPlatform.DEFAULT_USER_ID + ",").size());
    }

    @Test
    public void upLoadUserInfoReplaysStoredPermissionResult() {
        // A value that isn't valid json is left as it is.
        sdk.setPropStr("PERMISSIONS", "{bad");
        sdk.upLoadUserInfo();
        assertEquals("{bad", sdk.getPropStr("PERMISSIONS"));
        // A valid record is replayed to the platform as a permission result and then emptied.
        sdk.setPropStr("PERMISSIONS", "{\"requestCode\":5,\"permissions\":[\"a\",\"b\"],\"grantResults\":[0,-1]}");
        sdk.upLoadUserInfo();
        assertEquals("", sdk.getPropStr("PERMISSIONS"));
        assertEquals(asList("onRequestPermissionsResult, requestCode=5, permissions=[a, b], grantResults=[0, -1]"),
                logs("pritalio", "onRequest"));
    }

    @Test
    public void versionsLifecycleAndActivityContext() {
        // Channel name, SDK version and getUniSDKVersion are joined by spaces.
        assertEquals("8888play 1.0 1.0(3)", sdk.getChannel() + " " + sdk.getSDKVersion() + " " + sdk.getUniSDKVersion());
        // exit forwards onDestroy to the platform, while onStart and onResume come from the
        // launch.
        sdk.exit();
        assertEquals(asList("lifecycle: onStart", "lifecycle: onResume", "lifecycle: onDestroy"), logs("pritalio", "lifecycle"));
        // A second adapter built on the application rather than an activity fails at init with
        // IllegalStateException.
        assertThrows(IllegalStateException.class, () -> new Sdk8888play(activity.getApplication()).init(null));
    }

    @Test
    public void eventShareAndInvitesReportDone() throws Exception {
        SocialNetworkUtil util = SocialNetworkUtil.getInstance();
        // With an empty activity code the share work runs on a worker thread and starts no dialog.
        util.share(activity, "u", "r", "s", "app", "");
        // Joins that worker by its name, waiting up to 10 s each, so the check after the loop sees
        // its outcome.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().equals("EfunCommandExecute")) {
                t.join(10000);
            }
        }
        idle();
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        // With an activity code, each of the three calls starts a dialog, and answering OK logs
        // one done report.
        util.share(activity, "u", "r", "s", "app", "ev");
        assertEquals(Intent.ACTION_SEND, eventResult(ShareDialog.REQUEST_CODE, 1));
        util.fbInvite(activity, "u", "r", "s", "app", "ev");
        eventResult(ShareDialog.REQUEST_CODE, 2);
        util.lineInvite(activity, "u", "r", "s", "app", "ev");
        // The third invite opens a VIEW intent rather than a SEND.
        assertEquals(Intent.ACTION_VIEW, eventResult(LineUtil.IntenReqCode, 3));
        // The invite code joins activity, server, role and user with dashes, so ev, s, r and u
        // give ev-s-r-u.
        String done = "share invite done, userId=u, roleId=r, serverCode=s, activityCode=ev, inviteCode=ev-s-r-u, type=";
        assertEquals(asList(done + "fb_share", done + "fb_invite", done + "line_invite"), logs("pritalio", "share invite done"));
    }

    @Test
    public void protocolDialogTurnsPagesAndAcceptSavesTheUid() {
        // The nine-line default text fills two pages: next moves to page 2 and then stops being
        // clickable, and previous makes it clickable again.
        Dialog d = protocol(false);
        TextView page = d.findViewById(R.id.unisdk_protocol_page_tv);
        assertEquals("1", page.getText().toString());
        d.findViewById(R.id.unisdk_protocol_right_btn).performClick();
        assertEquals("2", page.getText().toString());
        assertFalse(d.findViewById(R.id.unisdk_protocol_right_btn).isClickable());
        d.findViewById(R.id.unisdk_protocol_left_btn).performClick();
        assertEquals("1", page.getText().toString());
        assertTrue(d.findViewById(R.id.unisdk_protocol_right_btn).isClickable());
        // Accepting closes the dialog and stores true under uid u7 in the unisdk_protocol
        // preferences.
        d.findViewById(R.id.unisdk_protocol_accept_btn).performClick();
        assertFalse(d.isShowing());
        assertTrue(activity.getSharedPreferences("unisdk_protocol", 0).getBoolean("u7", false));
    }

    @Test
    public void protocolDialogSingleButtonConfirmsAndRejectEndsTheProcess() {
        Dialog d = protocol(true);
        // In single-button mode accept and reject are hidden and only confirm is shown.
        assertEquals(asList(GONE, GONE, VISIBLE), asList(d.findViewById(R.id.unisdk_protocol_accept_btn).getVisibility(),
                d.findViewById(R.id.unisdk_protocol_reject_btn).getVisibility(), d.findViewById(R.id.unisdk_protocol_confirm_btn).getVisibility()));
        // Reject kills the app's own process.
        protocol(false).findViewById(R.id.unisdk_protocol_reject_btn).performClick();
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    @Test
    public void protocolDialogPagesHoldTheWholeText() {
        assertEquals("Short notice for you.", pageText(protocol("Short notice for you.", false)));
        // Thirty sentences force several pages, and paging until next is disabled must reach the
        // last sentence, so no text is lost between pages.
        String text = IntStream.rangeClosed(1, 30).mapToObj(i -> "Sentence " + i + " of the rules.").collect(joining(" "));
        Dialog d = protocol(text, false);
        View right = d.findViewById(R.id.unisdk_protocol_right_btn);
        // Capped at 30 clicks, so a button that never disables fails the assertion instead of
        // looping.
        for (int i = 0; i < 30 && right.isClickable(); i++) {
            right.performClick();
        }
        assertFalse(right.isClickable());
        assertTrue(pageText(d).endsWith("Sentence 30 of the rules."));
    }

    @Test
    public void protocolDialogConfirmButtonTakesATap() {
        Dialog d = protocol(true);
        View confirm = d.findViewById(R.id.unisdk_protocol_confirm_btn);
        int[] at = new int[2];
        confirm.getLocationInWindow(at);
        // Taps the centre of confirm with real touch events, down and then up 50 ms later, so the
        // button must be hit by a touch, not only clickable.
        float x = at[0] + confirm.getWidth() / 2f, y = at[1] + confirm.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        d.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        d.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        // The dismiss is posted to the main looper.
        idle();
        assertFalse(d.isShowing());
    }

    private static String pageText(Dialog d) {
        // Reads the private mLayout field, which is the text the view actually laid out rather
        // than the whole string it was given.
        StaticLayout page = ReflectionHelpers.getField(d.findViewById(R.id.unisdk_protocol_tv), "mLayout");
        return page.getText().toString();
    }

    private Dialog protocol(boolean singleBtn) {
        // Nine lines, each ended by a <br> tag.
        return protocol("line<br>".repeat(9), singleBtn);
    }

    private Dialog protocol(String text, boolean singleBtn) {
        // Shown for uid u7, after which the looper is drained so the new dialog is the latest one.
        new ProtocolDialog(activity, "u7").show(text, singleBtn);
        idle();
        return ShadowDialog.getLatestDialog();
    }

    private List<String> loginProps() {
        // The order matches the lists asserted in the login test.
        return asList(sdk.getPropStr("UIN"), sdk.getPropStr("SESSION"), sdk.getPropStr("app_data"),
                sdk.getPropStr("DEVICE_ID"), sdk.getLoginUid(), sdk.getLoginSession());
    }

    private static void answer(String code, String id) {
        LoginParameters p = new LoginParameters();
        p.setCode(code);
        p.setUserId(id);
        // Sign and timestamp are derived from the id, so u0 gives su0 and tu0.
        p.setSign("s" + id);
        p.setTimestamp("t" + id);
        PritalioPlatform.getInstance().setLoginAnswer(p);
    }

    /** Waits for the event's dialog, answers it OK and waits for the n-th done report; gives the dialog's action. */
    private String eventResult(int requestCode, int n) throws InterruptedException {
        // The dialog is started from another thread, so the helper peeks until it appears, then
        // answers it and waits for the done count to reach n.
        waitUntil(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        String action = result(requestCode, RESULT_OK, null);
        waitUntil(() -> logs("pritalio", "share invite done").size() == n);
        return action;
    }

    private String result(int requestCode, int resultCode, Intent data) {
        // Fails if the next started request has another code; the started intent's action is
        // returned after the result is delivered and the looper drained.
        IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(requestCode, started.requestCode);
        shadowOf(activity).receiveResult(started.intent, resultCode, data);
        idle();
        return started.intent.getAction();
    }

    private static List<String> logs(String tag, String... prefix) {
        // Only the first prefix is used; with none, every message under the tag is returned.
        return ShadowLog.getLogsForTag(tag).stream().map(i -> i.msg)
                .filter(m -> prefix.length == 0 || m.startsWith(prefix[0])).collect(toList());
    }
}
