/*
 * Implements every ActivityListener callback as a no-op, so an anonymous subclass overrides just
 * the events it needs. Such a listener, registered through Velsavio.addListener, then receives
 * whichever callbacks the facilitator forwards, as the activity tests record.
 */
package com.velsavio.framework;

import android.content.Intent;
import android.os.Bundle;

/**
 * Empty bodies, so a listener overrides only the callbacks it needs.
 */
public abstract class AbstractActivityListener implements ActivityListener {
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onDestroy() {
    }

    public void onLowMemory() {
    }

    public void onNewIntent(Intent intent) {
    }

    public void onPause() {
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    public void onRestart() {
    }

    public void onResume() {
    }

    public void onSaveInstanceState(Bundle savedInstanceState) {
    }

    public void onStop() {
    }

    public void onWindowFocusChanged(boolean hasFocus) {
    }
}
