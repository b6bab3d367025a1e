/*
 * Robolectric tests of BowmastersActivity launched from the manifest's launcher intent, and of the
 * Velsavio and Utils paths it drives. They cover the splash on start, the low-memory warning,
 * listener forwarding, notification extras reaching the engine, the error and exit dialogs, loader
 * names and logging. launch() is public because the audio, splash and newsfeed tests start from
 * it. NativeEngine.calls is cleared before each test, since the recorded calls are shared between
 * tests.
 */
package com.velsavio.bowmasters;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.os.Looper;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import com.velsavio.engine.NativeEngine;
import com.velsavio.framework.AbstractActivityListener;
import com.velsavio.framework.ThreadingContext;
import com.velsavio.framework.Velsavio;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.security.Permission;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class BowmastersActivityTest {

    /** Launches the activity as the launcher does, with the manifest's launcher intent. */
    public static ActivityController<BowmastersActivity> launch() {
        return launch(launcherIntent());
    }

    static ActivityController<BowmastersActivity> launch(Intent intent) {
        // setup() drives create, start, post-create, resume and visible, so the activity is
        // resumed with its window attached on return.
        return Robolectric.buildActivity(BowmastersActivity.class, intent).setup();
    }

    static Intent launcherIntent() {
        Context app = RuntimeEnvironment.getApplication();
        // Notification tests add extras to this intent.
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    @Before
    public void clearEngine() {
        NativeEngine.calls.clear();
    }

    @Test
    public void launchesFromTheManifestWithTheSplashShowing() {
        BowmastersActivity activity = launch().get();

        assertSame(activity, Velsavio.getActivity());
        // FLAG_KEEP_SCREEN_ON is one bit of the window flags, so it is checked by masking.
        assertNotEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        ViewGroup content = activity.findViewById(android.R.id.content);
        assertTrue(content.getChildAt(0) instanceof ImageView);
        // RAM unknown here, and the plain launcher intent carries no notification.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(List.of(), NativeEngine.calls);
        // The engine's libraries are absent here: logged, and the launch went on.
        assertTrue(ShadowLog.getLogsForTag("BowmastersActivity").get(0).msg.startsWith("Failed to Load libgame.so"));
    }

    @Test
    public void velsavioHasNoActivityWithoutFacilitator() {
        // The static facilitator stays null for later code until the next launch sets it again.
        Velsavio.setFacilitator(null);
        assertNull(Velsavio.getActivity());
    }

    @Test
    public void queueEventRunsOnTheUiThread() throws InterruptedException {
        launch();
        final Thread[] ranOn = new Thread[1];
        // queueEvent is called from a worker thread. After join the runnable has still not run,
        // because it was posted to the main looper, which runs only when idled.
        Thread worker = new Thread(() -> Velsavio.queueEvent(ThreadingContext.AndroidUi, () -> ranOn[0] = Thread.currentThread()));
        worker.start();
        worker.join();
        assertNull(ranOn[0]);

        shadowOf(getMainLooper()).idle();
        assertSame(Looper.getMainLooper().getThread(), ranOn[0]);
    }

    @Test
    public void warnsOnlyWhenTheRamIsKnownAndUnder1024MB() {
        // 768 MB is under the bound, and the message names the bound 1024, not the measured 768.
        assertEquals("This device has less than 1024 MB of RAM.\nThe game may not run well.", memoryWarningWith(768));
        assertNull(memoryWarningWith(2048));
        // 0 counts as unknown and gives no warning, like the RAM seen in the plain launch test.
        assertNull(memoryWarningWith(0));
    }

    private static String memoryWarningWith(long totalMB) {
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        // totalMem is in bytes: 768 MB becomes 805306368, which Utils.getTotalRAM divides back to
        // 768.
        memoryInfo.totalMem = totalMB * 1024 * 1024;
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memoryInfo);
        // The dialog record is reset so that a dialog from an earlier launch in the same test is
        // not read as this one.
        ShadowAlertDialog.reset();

        launch();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // A dialog that was built but is not showing counts as no warning.
        return dialog == null || !dialog.isShowing() ? null : shadowOf(dialog).getMessage().toString();
    }

    @Test
    public void listenersGetTheLifecycleUntilRemoved() {
        ActivityController<BowmastersActivity> controller = launch();
        final List<String> heard = new ArrayList<>();
        AbstractActivityListener listener = new AbstractActivityListener() {
            public void onActivityResult(int requestCode, int resultCode, Intent data) { heard.add("result " + requestCode); }
            public void onNewIntent(Intent intent) { heard.add("intent"); }
            public void onLowMemory() { heard.add("lowMemory"); }
            public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) { heard.add("permissions"); }
            public void onSaveInstanceState(Bundle state) { heard.add("save"); }
            public void onWindowFocusChanged(boolean hasFocus) { heard.add("focus " + hasFocus); }
            public void onPause() { heard.add("pause"); }
            public void onStop() { heard.add("stop"); }
            public void onRestart() { heard.add("restart"); }
            public void onResume() { heard.add("resume"); }
            public void onDestroy() { heard.add("destroy"); }
        };
        BowmastersActivity activity = controller.get();
        // Adding the same listener a second time, through the activity itself, returns false, so
        // the listener hears each event once.
        assertTrue(Velsavio.addListener(listener));
        assertFalse(activity.addListener(listener));

        activity.onActivityResult(5, 0, null);
        controller.newIntent(new Intent());
        activity.onLowMemory();
        activity.onRequestPermissionsResult(7, new String[0], new int[0]);
        controller.windowFocusChanged(false);
        // The entries follow the order in which the controller calls are chained. ActivityListener
        // has no onStart, so start() adds no entry.
        controller.pause().saveInstanceState(new Bundle()).stop().restart().start().resume();
        controller.pause().stop().destroy();
        assertEquals(List.of("result 5", "intent", "lowMemory", "permissions", "focus false", "pause", "save", "stop",
                "restart", "resume", "pause", "stop", "destroy"), heard);

        heard.clear();
        BowmastersActivity second = launch().get();
        second.addListener(listener);
        // Once removeListener returns true, onLowMemory reaches no one.
        assertTrue(second.removeListener(listener));
        second.onLowMemory();
        assertEquals(List.of(), heard);
    }

    @Test
    public void notificationIntentsReachTheEngineAndPlainOnesDoNot() {
        Intent notification = launcherIntent().putExtra("notification", "daily_chest");
        ActivityController<BowmastersActivity> controller = launch(notification);
        // The keys and their values reach nativeOnNotificationReceived as two parallel arrays,
        // printed here as [notification] and [daily_chest].
        assertEquals(List.of("nativeOnNotificationReceived([notification], [daily_chest])"), NativeEngine.calls);

        NativeEngine.calls.clear();
        // An intent with no extras stops before any engine call.
        controller.newIntent(new Intent());
        assertEquals(List.of(), NativeEngine.calls);
        controller.newIntent(new Intent().putExtra("notification", "event"));
        assertEquals(List.of("nativeOnNotificationReceived([notification], [event])"), NativeEngine.calls);
    }

    @Test
    public void errorDialogEndsTheProcessWhenDismissed() {
        launch();
        BowmastersActivity.displayErrorMessage();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Unexpected Error", shadowOf(dialog).getTitle().toString());
        assertTrue(shadowOf(dialog).getMessage().toString().startsWith("Please restart or reinstall the game."));

        // Status 0 means that clicking the positive button called System.exit(0).
        assertEquals(Integer.valueOf(0), exitStatusOf(() -> {
            assertTrue(dialog.isShowing());
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(getMainLooper()).idle();
        }));
    }

    @Test
    public void exitPopupFinishesTheAppAndExits() {
        BowmastersActivity activity = launch().get();
        assertEquals(Integer.valueOf(0), exitStatusOf(BowmastersActivity::ShowExitPopup));
        assertTrue(activity.isFinishing());
    }

    /** Runs the action with System.exit refused, and returns the status it asked for, or null. */
    @SuppressWarnings("removal")
    private static Integer exitStatusOf(Runnable action) {
        // SecurityManager is deprecated for removal, hence the suppression. checkPermission is
        // empty, so only exit is refused, and finally restores the previous manager even if the
        // action fails in another way.
        final Integer[] status = new Integer[1];
        SecurityManager previous = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            public void checkPermission(Permission permission) {
            }

            public void checkExit(int exitStatus) {
                status[0] = exitStatus;
                // Throwing unwinds the action at the exit call, so code after System.exit never
                // runs in the test.
                throw new SecurityException("exit " + exitStatus);
            }
        });
        try {
            action.run();
        } catch (SecurityException expected) {
        } finally {
            System.setSecurityManager(previous);
        }
        return status[0];
    }

    @Test
    public void loaderNameFollowsTheScreenSidesAtTheirEdges() {
        // In landscape, a width above 1366 picks the 4x loader and 1366 itself picks the 2x one.
        assertEquals("Loader_horizontal_4x", BowmastersActivity.getLoaderName(1367, 768));
        assertEquals("Loader_horizontal_2x", BowmastersActivity.getLoaderName(1366, 768));
        // In portrait, a height above 1104 picks 4x. The square 1200x1200 below is named vertical
        // and gets 4x.
        assertEquals("Loader_vertical_4x", BowmastersActivity.getLoaderName(720, 1105));
        assertEquals("Loader_vertical_2x", BowmastersActivity.getLoaderName(720, 1104));
        assertEquals("Loader_vertical_4x", BowmastersActivity.getLoaderName(1200, 1200));
    }

    @Test
    public void debugLogsOnlyWhenDebuggable() {
        BowmastersActivity activity = launch().get();
        BowmastersActivity.Log("Engine", "hello");
        // With FLAG_DEBUGGABLE cleared, debug() writes nothing; once it is set again, debug()
        // writes under the DEBUG tag, while Log() used the tag it was given.
        activity.getApplicationInfo().flags &= ~ApplicationInfo.FLAG_DEBUGGABLE;
        activity.debug("hidden");
        activity.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        activity.debug("shown");
        assertEquals("hello", ShadowLog.getLogsForTag("Engine").get(0).msg);
        assertEquals(List.of("shown"), ShadowLog.getLogsForTag("DEBUG").stream().map(log -> log.msg).collect(Collectors.toList()));
    }

    @Test
    public void advertisingIdIsAPlaceholderUntilAssigned() {
        BowmastersActivity activity = launch().get();
        // Reports false until advertisingID is set on the activity, and getAdvertisingID then
        // returns that string.
        assertFalse(BowmastersActivity.isAdvertisingIdInitialized());
        activity.advertisingID = "ad-id";
        assertTrue(BowmastersActivity.isAdvertisingIdInitialized());
        assertEquals("ad-id", BowmastersActivity.getAdvertisingID());
    }
}
