package com.yyxx.buin.activity;

import android.app.Activity;

/**
 * Stand-in for an ad SDK's activity, which is not rebuilt here. It adds nothing to Activity.
 */
public class MyMainActivity extends Activity {
}
