/*
 * Shows three full-screen splash views in turn on the activity's content root, two seconds apart:
 * a logo image, then a logo band on a blue background, then a loader image with a spinner. Each
 * screen replaces the previous one through setSplashScreen, and currentScreenCount records which
 * one is up so that an orientation change can rebuild it at the new size. The splash is removed
 * only once the sequence has finished and removeSplashScreen has been called, whichever comes
 * second, with gameViewAppeared as the handshake. An exception while building a screen shows the
 * fatal error dialog.
 */
package com.velsavio.bowmasters;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.velsavio.framework.Velsavio;

import java.io.InputStream;

public class SplashScreen {
    private static final int SCREEN_DURATION_MS = 2000;
    /**
     * 1 to 3 for the screen showing, -1 after removal; stays 0 if the first screen failed.
     */
    public int currentScreenCount = 0;
    public boolean splashScreenAnimationFinished;
    /**
     * Static, set by the first removeSplashScreen call even while the sequence is still running.
     */
    public static boolean gameViewAppeared;
    /**
     * Bound to the looper of the constructing thread, the UI thread in onCreate, so the delayed
     * screens run there.
     */
    public Handler handler = new Handler();
    /**
     * Read when the object is constructed, so the facilitator's activity must already have its
     * content view.
     */
    private ViewGroup rootView = (ViewGroup) Velsavio.getActivity().findViewById(android.R.id.content);
    private View splashScreenView;
    private int displayWidth, displayHeight;

    public SplashScreen() {
        updateDimensions();
    }

    public void startSplashScreenAnimation() {
        splashScreenAnimationFinished = false;
        showFirstSplashScreen();
        // Second screen at 2000 ms and third at 4000 ms after this call.
        handler.postDelayed(new Runnable() {
            public void run() {
                showSecondSplashScreen();
            }
        }, SCREEN_DURATION_MS);
        handler.postDelayed(new Runnable() {
            public void run() {
                showThirdSplashScreen();
                // Set only after the third screen is up, so an earlier removeSplashScreen call
                // leaves the splash in place.
                splashScreenAnimationFinished = true;
                // The engine's view appeared while the screens were still running.
                if (gameViewAppeared) {
                    removeSplashScreen();
                }
            }
        }, 2 * SCREEN_DURATION_MS);
    }

    private void showFirstSplashScreen() {
        try {
            Drawable logo;
            if (displayWidth > displayHeight) {
                logo = Velsavio.getActivity().getResources().getDrawable(R.drawable.splash_logo_landscape);
            } else {
                logo = Velsavio.getActivity().getResources().getDrawable(R.drawable.splash_logo_portrait);
            }
            ImageView splashScreen = new ImageView(Velsavio.getActivity());
            splashScreen.setImageDrawable(logo);
            splashScreen.setLayoutParams(new ViewGroup.LayoutParams(displayWidth, displayHeight));
            splashScreen.setScaleType(ImageView.ScaleType.CENTER_CROP);
            setSplashScreen(splashScreen);
            currentScreenCount = 1;
        } catch (Exception e) {
            BowmastersActivity.displayErrorMessage();
        }
    }

    public void showSecondSplashScreen() {
        try {
            // Scaled from a 768-pixel-high reference: at 1080 high yScale is 1.40625, the band's
            // top padding is 506, its height 67 and its bottom padding 1080-67-506=507. The sides
            // are inset by 10% of the width.
            int side = (int) (displayWidth * 0.1f);
            float yScale = displayHeight / 768.0f;
            int topBottom = (int) (360.0f * yScale);
            FrameLayout frameLayout = new FrameLayout(Velsavio.getActivity());
            frameLayout.setLayoutParams(new ViewGroup.LayoutParams(displayWidth, displayHeight));
            frameLayout.setBackgroundColor(Color.rgb(0, 128, 255));

            ImageView logoBand = new ImageView(Velsavio.getActivity());
            logoBand.setImageDrawable(Velsavio.getActivity().getResources().getDrawable(R.drawable.splash_logo_band));
            logoBand.setLayoutParams(new ViewGroup.LayoutParams(displayWidth, displayHeight));
            logoBand.setPadding(side, topBottom, side, displayHeight - ((int) (48.0f * yScale)) - topBottom);
            logoBand.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            frameLayout.addView(logoBand);
            setSplashScreen(frameLayout);
            currentScreenCount = 2;
        } catch (Exception e) {
            BowmastersActivity.displayErrorMessage();
        }
    }

    public void showThirdSplashScreen() {
        try {
            FrameLayout frameLayout = new FrameLayout(Velsavio.getActivity());
            frameLayout.setLayoutParams(new ViewGroup.LayoutParams(displayWidth, displayHeight));

            String loaderImgName = BowmastersActivity.getLoaderName(displayWidth, displayHeight);
            // Loaded from assets under Loader/, with the name chosen by getLoaderName for the
            // current dimensions.
            InputStream loaderStream = Velsavio.getActivity().getAssets().open("Loader/" + loaderImgName + ".png");
            Drawable loaderImage = Drawable.createFromStream(loaderStream, null);
            ImageView loaderView = new ImageView(Velsavio.getActivity());
            loaderView.setImageDrawable(loaderImage);
            loaderView.setLayoutParams(new ViewGroup.LayoutParams(displayWidth, displayHeight));
            loaderView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            frameLayout.addView(loaderView);

            // The padding leaves the spinner a side-by-side square inset side/2 from the top-left
            // corner: at 1920x1080, side is 108, left and top are 54, and right is
            // 1920-54-108=1758.
            int side = (int) (displayHeight * 0.1d);
            ProgressBar progressBar = new ProgressBar(Velsavio.getActivity());
            progressBar.setLayoutParams(new ViewGroup.LayoutParams(displayWidth, displayHeight));
            progressBar.setPadding(side / 2, side / 2, (displayWidth - (side / 2)) - side, (displayHeight - side) - (side / 2));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                progressBar.setIndeterminateTintList(ColorStateList.valueOf(Color.argb(127, 255, 255, 255)));
            }
            frameLayout.addView(progressBar);
            setSplashScreen(frameLayout);
            currentScreenCount = 3;

            if (loaderStream != null) {
                // a failure while closing the stream is ignored
                try {
                    loaderStream.close();
                } catch (Exception e) {
                }
            }
        } catch (Exception e) {
            BowmastersActivity.displayErrorMessage();
        }
    }

    /**
     * Posted to the UI thread so it can be called from any thread; if the sequence has not
     * finished, the 4000 ms runnable removes the view later.
     */
    public void removeSplashScreen() {
        Velsavio.getActivity().runOnUiThread(new Runnable() {
            public void run() {
                gameViewAppeared = true;
                if (splashScreenAnimationFinished) {
                    setSplashScreen(null);
                    // -1 matches no case in onOrientationChange, so nothing is rebuilt after
                    // removal.
                    currentScreenCount = -1;
                }
            }
        });
    }

    /**
     * getRealSize gives the full display, system bars included; before API 17 only getSize is
     * available.
     */
    private void updateDimensions() {
        Display display = Velsavio.getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            display.getRealSize(size);
        } else {
            display.getSize(size);
        }
        displayWidth = size.x;
        displayHeight = size.y;
    }

    /**
     * Rebuilds only the screen now showing, at the new size; 0 and -1 match no case, so nothing is
     * drawn.
     */
    public void onOrientationChange() {
        updateDimensions();
        switch (currentScreenCount) {
            case 1:
                showFirstSplashScreen();
                break;
            case 2:
                showSecondSplashScreen();
                break;
            case 3:
                showThirdSplashScreen();
                break;
        }
    }

    /**
     * At most one splash view stays attached: the previous one is detached before the new one is
     * added, and null only detaches.
     */
    public void setSplashScreen(View view) {
        if (splashScreenView != null) {
            rootView.removeView(splashScreenView);
        }
        splashScreenView = view;
        if (view != null) {
            rootView.addView(view);
        }
    }
}
