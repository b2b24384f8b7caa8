/*
 * Checks what launching the app's activity leaves in place: the splash image in the view tree,
 * UGNativeHelper holding that activity, the SDK channel, and a notification store that takes a
 * one-shot entry, then that ending the native splash takes the splash view out.
 */
package org.cocos2dx.javascript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.netease.ntunisdk.base.SdkMgr;
import com.pritalio.slhk.R;

import org.junit.Test;

public class LaunchTest extends AppTest {
    @Test
    public void launchShowsSplashAndSetsUpHelpers() {
        assertNotNull(activity.findViewById(R.id.imageView1));
        assertSame(activity, UGNativeHelper.getActivity());
        assertEquals("8888play", SdkMgr.getInst().getChannel());
        // Type 1 with id 7 is a one-shot entry; it only reaches the "notification" preferences as
        // "7_conent" if the notification service is bound at launch.
        UGNativeHelper.addNotification(1, 7, "", "", "bound", "", 1f);
        assertTrue(activity.getSharedPreferences("notification", 0).contains("7_conent"));
    }

    @Test
    public void splashNativeEndRemovesSplash() {
        UGNativeHelper.splashNativeEnd();
        // The splash is removed asynchronously, so the looper is run before the view is looked up
        // again.
        idle();
        assertNull(activity.findViewById(R.id.imageView1));
    }
}
