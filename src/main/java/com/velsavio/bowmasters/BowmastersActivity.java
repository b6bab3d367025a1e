/*
 * Main game activity that also acts as the Velsavio facilitator: it registers itself before the
 * parent's onCreate, loads the native libraries and starts the splash sequence. Components
 * register ActivityListeners here; dispatch follows registration order and runs before the
 * superclass callback. Most dispatch loops iterate over a copy of the set, but low-memory,
 * permission-result and saved-state dispatch iterate the live set. A static currentActivity lets
 * static helpers reach the live instance, so those helpers need onCreate to have run.
 */
package com.velsavio.bowmasters;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.WindowManager;

import com.blankj.utilcode.util.AppUtils;
import com.velsavio.LNBindings;
import com.velsavio.Utils;
import com.velsavio.framework.ActivityListener;
import com.velsavio.framework.Velsavio;
import com.velsavio.framework.VelsavioFacilitator;
import com.velsavio.framework.ThreadingContext;
import com.yyxx.buin.activity.MyMainActivity;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * Serves as the Velsavio facilitator. It keeps registered ActivityListeners and forwards most
 * lifecycle callbacks to them before calling super.
 */
public class BowmastersActivity extends MyMainActivity implements VelsavioFacilitator {
    private static String TAG = "BowmastersActivity";
    /**
     * Assigned at the start of onCreate; the static helpers below dereference it.
     */
    public static BowmastersActivity currentActivity;
    /**
     * Holds UNINITIALIZED from onCreate until other code stores a real id.
     */
    public String advertisingID;
    private static final String UNINITIALIZED = "uninitialized";
    /**
     * Insertion order fixes dispatch order, and adding the same listener twice is ignored, which
     * addListener reports by returning false.
     */
    private LinkedHashSet<ActivityListener> activityListeners = new LinkedHashSet<>();
    /**
     * Total-RAM threshold in megabytes below which a memory warning dialog is shown.
     */
    private static final int RAM_WARNING_VALUE = 1024;
    private SplashScreen splashScreen;

    public static void Log(String tag, String message) {
        android.util.Log.d(tag, message);
    }

    /**
     * Shows a one-button dialog on currentActivity; dismissing it in any way, the Ok button
     * included since cancel leads to dismiss, ends the process with System.exit.
     */
    public static void displayErrorMessage() {
        AlertDialog alertDialog = new AlertDialog.Builder(currentActivity).create();
        alertDialog.setTitle("Unexpected Error");
        alertDialog.setMessage("Please restart or reinstall the game.\nIf the problem persists, please contact us at support@game-studio.example");
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Ok",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
        alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
                System.exit(0);
            }
        });
        alertDialog.show();
    }

    public static void ShowExitPopup() {
        AppUtils.exitApp();
    }

    public static String getAdvertisingID() {
        return currentActivity.advertisingID;
    }

    /**
     * Needs onCreate to have run, since it dereferences both currentActivity and advertisingID.
     */
    public static boolean isAdvertisingIdInitialized() {
        return !currentActivity.advertisingID.equals(UNINITIALIZED);
    }

    public static void removeSplashScreen() {
        currentActivity.splashScreen.removeSplashScreen();
    }

    @Override
    public boolean addListener(ActivityListener activityListener) {
        return activityListeners.add(activityListener);
    }

    /**
     * The larger side sets the orientation and the longer side picks 4x art above a threshold. For
     * example, 1920x1080 is landscape and 1920 > 1366 gives Loader_horizontal_4x, while 720x1280
     * is portrait and 1280 > 1104 gives Loader_vertical_4x. A square screen counts as portrait.
     */
    public static String getLoaderName(int sWidth, int sHeight) {
        String loaderImgName;
        if (sWidth > sHeight) {
            if (sWidth > 1366) {
                loaderImgName = "Loader_horizontal_4x";
            } else {
                loaderImgName = "Loader_horizontal_2x";
            }
        } else {
            if (sHeight > 1104) {
                loaderImgName = "Loader_vertical_4x";
            } else {
                loaderImgName = "Loader_vertical_2x";
            }
        }
        return loaderImgName;
    }

    public void debug(String text) {
        // Logging happens only when the app was built with the debuggable flag set in its
        // ApplicationInfo.
        final boolean debuggable = (0 != (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));
        if (debuggable) {
            android.util.Log.i("DEBUG", text);
        }
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Iterates a copy so that a listener can add or remove listeners during dispatch without a
        // ConcurrentModificationException; the copying loops below rely on the same reason.
        final List<ActivityListener> listeners = new ArrayList<>(activityListeners);
        for (ActivityListener listener : listeners) {
            listener.onActivityResult(requestCode, resultCode, data);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Configuration changes go only to the splash screen, which rebuilds its current screen for
     * the new dimensions.
     */
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        splashScreen.onOrientationChange();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so anything reached from it through Velsavio already finds
        // this activity.
        currentActivity = this;
        // Must come before the splash screen is built, since SplashScreen reads
        // Velsavio.getActivity() in its field initializers and constructor.
        Velsavio.setFacilitator(this);
        super.onCreate(savedInstanceState);

        long totalRamMB = Utils.getTotalRAM();
        // A value of 0 or below is taken as unknown and shows nothing; a 768 MB device shows the
        // dialog with 1024 passed as the threshold.
        if (totalRamMB < RAM_WARNING_VALUE && totalRamMB > 0) {
            Utils.showMemoryDialog(RAM_WARNING_VALUE);
        }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        LNBindings.onCreate(this);
        // Sentinel that isAdvertisingIdInitialized compares against.
        advertisingID = UNINITIALIZED;
        // The shared C++ runtime is loaded first. A Throwable from any library skips the remaining
        // ones and is only logged, so the activity carries on.
        try {
            System.loadLibrary("c++_shared");
            System.loadLibrary("mcprime");
            System.loadLibrary("mcservices");
            System.loadLibrary("mcgoliath");
        } catch (Throwable err) {
            android.util.Log.d(TAG, "Failed to Load libgame.so:" + err.getMessage());
        }
        // The launch intent goes to LNBindings the same way onNewIntent passes later ones.
        if (getIntent() != null) {
            LNBindings.onNewIntent(getIntent());
        }
        splashScreen = new SplashScreen();
        // The first screen is shown right away on the UI thread; the later ones are posted with
        // delays.
        splashScreen.startSplashScreenAnimation();
    }

    protected void onDestroy() {
        debug("onDestroy");
        final List<ActivityListener> listeners = new ArrayList<>(activityListeners);
        for (ActivityListener listener : listeners) {
            listener.onDestroy();
        }
        super.onDestroy();
    }

    public void onLowMemory() {
        debug("onLowMemory");
        // Iterates the live set, so a listener must not register or unregister listeners during
        // this callback; the same holds for the permission and saved-state callbacks.
        for (ActivityListener listener : activityListeners) {
            listener.onLowMemory();
        }
        super.onLowMemory();
    }

    protected void onNewIntent(Intent intent) {
        final List<ActivityListener> listeners = new ArrayList<ActivityListener>(activityListeners);
        for (ActivityListener listener : listeners) {
            listener.onNewIntent(intent);
        }
        // LNBindings sees the intent after the listeners and before the superclass.
        LNBindings.onNewIntent(intent);
        super.onNewIntent(intent);
    }

    protected void onPause() {
        final List<ActivityListener> listeners = new ArrayList<>(activityListeners);
        for (ActivityListener listener : listeners) {
            listener.onPause();
        }
        super.onPause();
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        for (ActivityListener listener : activityListeners) {
            listener.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    protected void onRestart() {
        debug("onRestart");
        final List<ActivityListener> listeners = new ArrayList<ActivityListener>(activityListeners);
        for (ActivityListener listener : listeners) {
            listener.onRestart();
        }
        super.onRestart();
    }

    protected void onResume() {
        final List<ActivityListener> listeners = new ArrayList<>(activityListeners);
        for (ActivityListener listener : listeners) {
            listener.onResume();
        }
        super.onResume();
    }

    public void onSaveInstanceState(Bundle savedInstanceState) {
        for (ActivityListener listener : activityListeners) {
            listener.onSaveInstanceState(savedInstanceState);
        }
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Not forwarded to listeners, unlike the other lifecycle callbacks.
     */
    protected void onStart() {
        super.onStart();
    }

    protected void onStop() {
        final List<ActivityListener> listeners = new ArrayList<>(activityListeners);
        for (ActivityListener listener : listeners) {
            listener.onStop();
        }
        super.onStop();
    }

    public void onWindowFocusChanged(boolean hasFocus) {
        final List<ActivityListener> listeners = new ArrayList<>(activityListeners);
        for (ActivityListener listener : listeners) {
            listener.onWindowFocusChanged(hasFocus);
        }
        super.onWindowFocusChanged(hasFocus);
    }

    public void queueEvent(ThreadingContext threadingContext, Runnable runnable) {
        // The threading context is ignored and every runnable goes to the UI thread; runOnUiThread
        // runs it at once when already on that thread.
        runOnUiThread(runnable);
    }

    @Override
    public boolean removeListener(ActivityListener activityListener) {
        return activityListeners.remove(activityListener);
    }

    @Override
    public Activity getActivity() {
        return this;
    }
}
