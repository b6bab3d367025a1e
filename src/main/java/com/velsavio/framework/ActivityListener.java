package com.velsavio.framework;

import android.content.Intent;
import android.os.Bundle;

/**
 * The activity lifecycle callbacks that the facilitator hands on to its registered listeners.
 */
public interface ActivityListener {
    void onActivityResult(int requestCode, int resultCode, Intent data);

    void onDestroy();

    void onLowMemory();

    void onNewIntent(Intent intent);

    void onPause();

    void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);

    void onRestart();

    void onResume();

    void onSaveInstanceState(Bundle savedInstanceState);

    void onStop();

    void onWindowFocusChanged(boolean hasFocus);
}
