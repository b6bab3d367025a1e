package com.velsavio;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Local-notification bindings. A notification opens the game with its payload in the intent's
 * extras, which are handed to the engine.
 */
public class LNBindings {
    private static Activity activity;

    public static void onCreate(Activity activity) {
        LNBindings.activity = activity;
    }

    /**
     * An intent without extras, such as the plain launcher intent, carries no notification.
     */
    public static void onNewIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        if (extras == null || extras.isEmpty()) {
            return;
        }
        String[] keys = extras.keySet().toArray(new String[0]);
        String[] values = new String[keys.length];
        for (int i = 0; i < keys.length; i++) {
            values[i] = String.valueOf(extras.get(keys[i]));
        }
        nativeOnNotificationReceived(keys, values);
    }

    private static native void nativeOnNotificationReceived(String[] keys, String[] values);
}
