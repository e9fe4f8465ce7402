package com.evberio.turbolinks;

import android.annotation.SuppressLint;
import android.app.Activity;

/**
 * Single Activity for running Android instrumentation tests
 */
@SuppressLint("Instantiatable")
class TurbolinksTestActivity extends Activity {
}
