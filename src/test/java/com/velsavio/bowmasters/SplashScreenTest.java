/*
 * Tests the splash sequence that BowmastersActivity puts in android.R.id.content. First comes a
 * logo; after 2 s a blue panel with a 128x16 banner; after 2 more seconds a panel with a small
 * logo and a ProgressBar. removeSplashScreen empties the content at once after the last screen,
 * and before that only once the sequence reaches its end. The static gameViewAppeared flag is
 * reset before each launch, since it outlives a test.
 */
package com.velsavio.bowmasters;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenTest {
    private ActivityController<BowmastersActivity> controller;
    private ViewGroup content;

    @Before
    public void launch() {
        SplashScreen.gameViewAppeared = false;
        controller = BowmastersActivityTest.launch();
        content = controller.get().findViewById(android.R.id.content);
    }

    private View shown() {
        // Exactly one splash view is expected in the content at any moment.
        assertEquals(1, content.getChildCount());
        return content.getChildAt(0);
    }

    private static String size(ImageView imageView) {
        Bitmap bitmap = ((BitmapDrawable) imageView.getDrawable()).getBitmap();
        return bitmap.getWidth() + "x" + bitmap.getHeight();
    }

    private static void waitMs(long ms) {
        // idleFor advances the main looper's clock, which runs the delayed posts that switch
        // screens.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void screensFollowInTurnAndLeaveAtOnceAfterTheEnd() {
        // 320x470 is portrait: the portrait logo (36x64).
        assertEquals("36x64", size((ImageView) shown()));

        waitMs(2000);
        ViewGroup second = (ViewGroup) shown();
        assertEquals(Color.rgb(0, 128, 255), ((ColorDrawable) second.getBackground()).getColor());
        assertEquals("128x16", size((ImageView) second.getChildAt(0)));

        waitMs(2000);
        ViewGroup third = (ViewGroup) shown();
        assertEquals("18x32", size((ImageView) third.getChildAt(0)));
        assertTrue(third.getChildAt(1) instanceof ProgressBar);

        // With the last screen up, removal empties the content at once and no error dialog
        // appears.
        BowmastersActivity.removeSplashScreen();
        assertEquals(0, content.getChildCount());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void removalBeforeTheEndWaitsForIt() {
        // Removal during the first screen is deferred: the screen still changes at 2 s, and the
        // content empties only at the 4 s point.
        BowmastersActivity.removeSplashScreen();
        View first = shown();

        waitMs(2000);
        assertTrue(shown() != first);
        waitMs(2000);
        assertEquals(0, content.getChildCount());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void orientationChangeRebuildsTheScreenShown() {
        BowmastersActivity activity = controller.get();
        // The same activity instance survives the configuration change, and the screen shown is
        // rebuilt with the landscape logo of 64x36.
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange(RuntimeEnvironment.getApplication().getResources().getConfiguration());
        assertSame(activity, controller.get());
        assertEquals("64x36", size((ImageView) shown()));

        waitMs(4000);
        assertEquals("32x18", size((ImageView) ((ViewGroup) shown()).getChildAt(0)));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
