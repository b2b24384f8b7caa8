/*
 * Exercises UGNativeHelper's native services on the launched activity: the progress dialog and its
 * immersive bars, the notification schedule kept in the "notification" preferences and read back
 * by NotificationService, the installed-app list, the permission prompts, and push and WeChat
 * entry points. Notification tests write through UGNativeHelper, then check the stored keys or
 * drive the service's minute check directly through check() and bound(). That avoids waiting on
 * its Timer, so the posting path runs synchronously inside the test. Each test relies on the fresh
 * activity that AppTest provides.
 */
package org.cocos2dx.javascript;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.READ_PHONE_STATE;
import static android.Manifest.permission.RECORD_AUDIO;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Process;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;

import com.netease.pushclient.PushClientReceiver;
import com.netease.pushclient.PushManager;
import com.pritalio.slhk.R;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.cocos2dx.javascript.wxapi.WXEntryActivity;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

public class NativeHelperTest extends AppTest {
    /**
     * The system UI flags that onHideBar is expected to put on a showing dialog's decor view.
     */
    static final int IMMERSIVE = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

    SharedPreferences prefs() {
        return activity.getSharedPreferences("notification", 0);
    }

    String text(Notification n, String key) {
        return String.valueOf(n.extras.getCharSequence(key));
    }

    /** Runs the service's minute check now instead of waiting 60 s for its Timer. */
    static void check(NotificationService s) throws Exception {
        // Loads the first anonymous class declared in NotificationService, taken to be its
        // TimerTask, and builds it with the service as its enclosing instance. Reordering
        // anonymous classes in NotificationService would make this pick the wrong one.
        Constructor<?> c = Class.forName(NotificationService.class.getName() + "$1").getDeclaredConstructors()[0];
        c.setAccessible(true);
        ((TimerTask) c.newInstance(s)).run();
    }

    static NotificationService bound() throws Exception {
        // Reads the service that UGNativeHelper keeps in its private static field once bound, so
        // tests can run that service's check instead of a new instance.
        Field f = UGNativeHelper.class.getDeclaredField("mNotificationService");
        f.setAccessible(true);
        return (NotificationService) f.get(null);
    }

    @Test
    public void progressDialogShowsGifHidesBarsAndHides() {
        UGNativeHelper.showProgressDialog();
        idle();
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing() && d.findViewById(R.id.loadingGif) instanceof GifMovieView);
        // The loading dialog must not dim the game behind it.
        assertEquals(0, d.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        View decor = d.getWindow().getDecorView();
        // Visibility is cleared first so the next assertion proves onHideBar set the flags itself.
        decor.setSystemUiVisibility(0);
        UGNativeHelper.onHideBar();
        assertEquals(IMMERSIVE, decor.getSystemUiVisibility());
        UGNativeHelper.hideProgressDialog();
        idle();
        assertFalse(d.isShowing());
        decor.setSystemUiVisibility(0);
        UGNativeHelper.onHideBar();
        // Once the dialog is hidden, onHideBar leaves its decor view alone.
        assertEquals(0, decor.getSystemUiVisibility());
        UGNativeHelper.showProgressDialog();
        idle();
        // Showing again reuses the same Dialog instance rather than building a new one.
        assertSame(d, ShadowDialog.getLatestDialog());
        assertTrue(d.isShowing());
    }

    @Test
    public void notificationsAreKeptRewrittenAndCleared() {
        long before = System.currentTimeMillis();
        // A weekly entry (type 0) stores its weekday list, time of day, text and type under keys
        // prefixed with its id.
        UGNativeHelper.addNotification(0, 1, "1,3", "20:30", "weekly", "", 0f);
        UGNativeHelper.addNotification(1, 2, "", "", "later", "bell.mp3", 2f);
        SharedPreferences p = prefs();
        assertEquals("1,2", p.getString("id_arr", null));
        assertEquals("1,3|20:30|weekly|0", p.getString("1_weekday", null) + "|" + p.getString("1_moment", null)
                + "|" + p.getString("1_conent", null) + "|" + p.getInt("1_type", -1));
        // For a one-shot entry, "<id>_delay" holds an absolute due time of now plus the hours
        // given: 2f hours is 7,200,000 ms, so subtracting that must land between the call's start
        // and now.
        long delay = p.getLong("2_delay", 0) - 7200000;
        assertTrue(p.getInt("2_type", -1) == 1 && delay >= before && delay <= System.currentTimeMillis());
        // Re-adding id 1 overwrites its fields without listing the id twice.
        UGNativeHelper.addNotification(0, 1, "5", "8:05", "rewritten", "", 0f);
        assertEquals("1,2", p.getString("id_arr", null));
        assertEquals("5 rewritten", p.getString("1_weekday", null) + " " + p.getString("1_conent", null));
        // Removing an id drops it from "id_arr" and deletes its keys.
        UGNativeHelper.removeNotificationWithId(1);
        assertEquals("2", p.getString("id_arr", null));
        assertFalse(p.contains("1_conent"));
        UGNativeHelper.removeAllNotification();
        // A weekly entry with an empty weekday list, or with an empty time as on the next line, is
        // not stored.
        UGNativeHelper.addNotification(0, 3, "", "20:30", "no day", "", 0f);
        UGNativeHelper.addNotification(0, 3, "1", "", "no moment", "", 0f);
        // With the service unbound, adds are dropped; the empty preferences also prove
        // removeAllNotification cleared every key.
        UGNativeHelper.unbindNotificationService();
        UGNativeHelper.addNotification(1, 4, "", "", "unbound", "", 0f);
        assertTrue(p.getAll().isEmpty());
    }

    @Test
    public void removingAnIdInsideAnotherKeepsTheListWhole() {
        // 7 is a substring of 71, so removal has to match whole list entries; matching on text
        // would corrupt "71".
        for (int id : new int[] {71, 7, 305}) {
            UGNativeHelper.addNotification(1, id, "", "", "n" + id, "", 1f);
        }
        UGNativeHelper.removeNotificationWithId(7);
        assertEquals("71,305", prefs().getString("id_arr", null));
        // A newly set-up service rebuilds its list from the preferences and must find both
        // remaining entries.
        List<?> reloaded = ReflectionHelpers.getField(Robolectric.setupService(NotificationService.class), "mInfos");
        assertEquals(2, reloaded.size());
    }

    @Test
    public void dueOneShotIsPostedOnce() throws Exception {
        // Zero hours makes id 5 due at once, while id 6 is an hour away.
        UGNativeHelper.addNotification(1, 5, "", "", "due", "", 0f);
        UGNativeHelper.addNotification(1, 6, "", "", "in an hour", "", 1f);
        // Running the check twice shows a posted one-shot is removed from the schedule and never
        // posted again.
        check(bound());
        check(bound());
        NotificationManager nm = activity.getSystemService(NotificationManager.class);
        assertEquals(1, shadowOf(nm).size());
        Notification n = shadowOf(nm).getNotification(5);
        assertEquals(activity.getString(R.string.app_name), text(n, Notification.EXTRA_TITLE));
        assertEquals("due", text(n, Notification.EXTRA_TEXT));
        // Only the unposted entry stays listed.
        assertEquals("6", prefs().getString("id_arr", null));
    }

    @Test
    public void bootStartsServiceThatReloadsSchedule() throws Exception {
        UGNativeHelper.addNotification(0, 1, "1,3", "20:30", "weekly", "", 0f);
        UGNativeHelper.addNotification(1, 2, "", "", "saved", "", 0f);
        // Clearing first makes the next started service the one the boot broadcast started.
        shadowOf(activity.getApplication()).clearStartedServices();
        activity.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        Intent started = shadowOf(activity.getApplication()).getNextStartedService();
        assertEquals(NotificationService.class.getName(), started.getComponent().getClassName());
        // The service is created and started with the broadcast's intent, as the system would
        // after boot.
        ServiceController<NotificationService> service = Robolectric.buildService(NotificationService.class, started).create().startCommand(0, 1);
        check(service.get());
        Notification n = shadowOf(activity.getSystemService(NotificationManager.class)).getNotification(2);
        assertEquals("saved", text(n, Notification.EXTRA_TEXT));
        // The saved one-shot was due at once, so the check posts it and deletes its keys.
        assertFalse(prefs().contains("2_conent"));
        Timer timer = ReflectionHelpers.getField(service.destroy().get(), "mTimer");
        // Destroying the service cancels its Timer, and java.util.Timer rejects scheduling on a
        // cancelled timer with IllegalStateException.
        assertThrows(IllegalStateException.class, () -> timer.schedule(new TimerTask() {
            public void run() {
            }
        }, 1));
    }

    /**
     * Installs a fake package whose label "L" makes each of its lines in the app list start with
     * "L,".
     */
    void install(String pkg, int flags, String version) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.versionName = version;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.flags = flags;
        info.applicationInfo.nonLocalizedLabel = "L";
        shadowOf(activity.getPackageManager()).installPackage(info);
    }

    @Test
    public void applicationListHasUserAndUpdatedSystemAppsOnly() {
        install("x.user", 0, "2.1");
        install("x.sys", ApplicationInfo.FLAG_SYSTEM, "1");
        install("x.upd", ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP, "1");
        install("x.nover", 0, null);
        // A leading newline lets every entry, the first included, be matched as a newline followed
        // by the entry.
        String all = "\n" + String.join("\n", UGNativeHelper.getApplicationInfoList());
        // Matches one timestamp as yyyy-MM-dd HH:mm:ss; the expected line carries two of them
        // after the version.
        String date = ",\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d";
        assertTrue(all, all.matches("(?s).*\nL,x\\.user,0,2\\.1" + date + date + "(\n.*|)"));
        // Plain system apps are left out, system apps that were updated are kept, and a package
        // with no versionName is skipped.
        assertTrue(all.contains("\nL,x.upd,") && !all.contains("x.sys") && !all.contains("x.nover"));
    }

    @Test
    public void permissionsArePromptedOrSentToSettings() {
        // CAMERA is granted and RECORD_AUDIO is flagged for rationale, leaving three permissions
        // missing.
        shadowOf(activity.getApplication()).grantPermissions(CAMERA);
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(RECORD_AUDIO, true);
        // Without the settings option, the missing permissions are requested directly under code
        // 5211 and the call reports false.
        assertFalse(UGNativeHelper.requestPermission(false));
        ShadowActivity.PermissionsRequest r = shadowOf(activity).getLastRequestedPermission();
        assertEquals(5211, r.requestCode);
        assertArrayEquals(new String[] {READ_PHONE_STATE, RECORD_AUDIO, WRITE_EXTERNAL_STORAGE}, r.requestedPermissions);
        assertFalse(UGNativeHelper.requestPermission(true));
        AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
        String msg = shadowOf(dlg).getMessage().toString();
        // With the settings option, the dialog names a missing permission that has no rationale
        // flag and omits RECORD_AUDIO, which still has one.
        assertTrue(msg, msg.contains(READ_PHONE_STATE) && !msg.contains(RECORD_AUDIO));
        shadowOf(activity).clearNextStartedActivities();
        dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        ShadowActivity.IntentForResult s = shadowOf(activity).getNextStartedActivityForResult();
        // The positive button opens this package's app details settings for a result under the
        // same code 5211.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS + " package:com.pritalio.slhk 5211",
                s.intent.getAction() + " " + s.intent.getData() + " " + s.requestCode);
        // When only the rationale-flagged permission is still missing, it is requested directly
        // instead of through the dialog.
        shadowOf(activity.getApplication()).grantPermissions(READ_PHONE_STATE, WRITE_EXTERNAL_STORAGE);
        assertFalse(UGNativeHelper.requestPermission(true));
        assertArrayEquals(new String[] {RECORD_AUDIO}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        shadowOf(activity.getApplication()).grantPermissions(RECORD_AUDIO);
        assertTrue(UGNativeHelper.requestPermission(true));
        // An errored WRITE_SETTINGS app op means the permission is not held, so the helper opens
        // the write-settings screen under code 5212.
        shadowOf(activity.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), activity.getPackageName(), AppOpsManager.MODE_ERRORED);
        assertFalse(UGNativeHelper.requestWriteSettingsPermission());
        s = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS + " package:com.pritalio.slhk 5212",
                s.intent.getAction() + " " + s.intent.getData() + " " + s.requestCode);
    }

    @Test
    public void pushIdAndMessageReachTheApp() {
        assertEquals(PushManager.getDevId(), UGNativeHelper.getDevId());
        activity.sendBroadcast(new Intent(PushClientReceiver.ACTION_NEW_DEVID).putExtra("devid", "d1"));
        activity.sendBroadcast(new Intent(PushClientReceiver.ACTION_MESSAGE).putExtra("message", "hello"));
        idle();
        // A new device id broadcast is logged by MyPushClientReceiver as "regId:" followed by the
        // id.
        assertTrue(ShadowLog.getLogsForTag(MyPushClientReceiver.TAG).stream().anyMatch(l -> l.msg.equals("regId:d1")));
        Notification n = shadowOf(activity.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        String t = text(n, Notification.EXTRA_TEXT);
        // "hello" is 5 characters and the package name 17, so a length above 22 proves something
        // sits between the message and the package name.
        assertTrue(t, t.startsWith("hello") && t.endsWith("com.pritalio.slhk") && t.length() > 22);
    }

    @Test
    public void weChatCallbackFinishes() {
        // The WeChat callback activity finishes itself during onCreate.
        assertTrue(Robolectric.buildActivity(WXEntryActivity.class).create().get().isFinishing());
    }
}
