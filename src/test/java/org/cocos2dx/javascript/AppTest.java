/*
 * Base for the activity tests. Before each test it clears the log, binds NotificationService as
 * the service the activity connects to, starts AppActivity through Robolectric and drains the main
 * looper. After each test it pauses, stops and destroys the activity. Subclasses use idle, engine
 * and waitUntil to step the looper and read what was logged.
 */
package org.cocos2dx.javascript;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/** Starts AppActivity as Android would, with NotificationService bindable; helpers for the engine log. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /**
     * Taken from lastController, because launchApp returns only the activity.
     */
    protected ActivityController<AppActivity> controller;
    protected AppActivity activity;

    @Before
    public void launch() {
        ShadowLog.clear();
        activity = launchApp();
        controller = lastController;
    }

    @After
    public void finish() {
        controller.pause().stop().destroy();
    }

    /**
     * Hands the controller from the static launchApp to launch; each launch overwrites it.
     */
    private static ActivityController<AppActivity> lastController;

    /** The host's part: the service the activity binds to, then the launch itself. */
    protected static AppActivity launchApp() {
        NotificationService service = Robolectric.setupService(NotificationService.class);
        // Maps the service component to the binder from onBind, so a bindService call by the
        // activity connects to this instance.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), NotificationService.class), service.onBind(null));
        // setup moves the activity through create, start, post-create, resume and visible in
        // order.
        lastController = Robolectric.buildActivity(AppActivity.class).setup();
        idle();
        return lastController.get();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** What the engine was told, oldest first. */
    protected static List<String> engine() {
        List<String> lines = new ArrayList<>();
        // Collects the messages logged under the tag engine.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("engine")) {
            lines.add(item.msg);
        }
        return lines;
    }

    /** Runs the main looper until the condition holds, failing after 10 s. */
    protected static void waitUntil(BooleanSupplier condition) {
        // The 10 s deadline is measured in wall-clock time and checked before each looper step.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle();
            try {
                // Sleeping between checks gives background threads time to progress.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt becomes an assertion failure, so the test stops.
                throw new AssertionError(e);
            }
        }
    }
}
