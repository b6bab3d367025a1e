/*
 * Starts the activity from the launcher intent, advances the main looper by 2 s twice, then calls
 * removeSplashScreen as the engine would. After each step it prints a description of the content's
 * first child rather than asserting anything. describe() walks the view tree recursively, naming
 * each view's class with its solid background color in six hex digits and its bitmap size, and
 * listing a group's children in brackets.
 */
package com.velsavio.bowmasters;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/**
 * Starts the app as the launcher would, plays the host's part (time passing on the main looper,
 * then the engine's call when its game view appears) and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartGame {

    @Test
    public void start() {
        Context app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        BowmastersActivity activity = Robolectric.buildActivity(BowmastersActivity.class, launcher).setup().get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        print("launched " + launcher.getComponent().getClassName(), content);
        // second takes the values 2 and 4, matching the two 2 s screen changes.
        for (int second = 2; second <= 4; second += 2) {
            shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
            print("after " + second + " s", content);
        }
        BowmastersActivity.removeSplashScreen();
        print("engine's game view appeared", content);
    }

    private static void print(String step, ViewGroup content) {
        System.out.println(step + ": " + (content.getChildCount() == 0 ? "no splash" : describe(content.getChildAt(0))));
    }

    private static String describe(View view) {
        StringBuilder text = new StringBuilder(view.getClass().getSimpleName());
        if (view.getBackground() instanceof ColorDrawable) {
            // The mask drops the alpha byte, so an opaque rgb(0,128,255) prints as #0080FF.
            text.append(String.format(" #%06X", ((ColorDrawable) view.getBackground()).getColor() & 0xFFFFFF));
        }
        if (view instanceof ImageView && ((ImageView) view).getDrawable() instanceof BitmapDrawable) {
            Bitmap bitmap = ((BitmapDrawable) ((ImageView) view).getDrawable()).getBitmap();
            text.append(" image ").append(bitmap.getWidth()).append('x').append(bitmap.getHeight());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                text.append(i == 0 ? " [" : ", ").append(describe(((ViewGroup) view).getChildAt(i)));
            }
            // A group with no children gets neither bracket, because the opening one is only added
            // with the first child.
            text.append(((ViewGroup) view).getChildCount() > 0 ? "]" : "");
        }
        return text.toString();
    }
}
