package com.evberio.turbolinks;

import android.util.Log;

/**
 * Logs messages. Has a verbose logging mode that can be toggled on or off.
 * Ignores all messages except errors if verbose logging is turned off.
 */
class TurbolinksLog {
    /**
     * Off by default, so debug messages stay silent until setDebugLoggingEnabled(true) is called.
     */
    private static boolean debugLoggingEnabled = false;

    private static final String DEFAULT_TAG = "TurbolinksLog";

    static void setDebugLoggingEnabled(boolean enabled) {
        debugLoggingEnabled = enabled;
    }

    static void d(String msg) {
        log(Log.DEBUG, DEFAULT_TAG, msg);
    }

    static void e(String msg) {
        log(Log.ERROR, DEFAULT_TAG, msg);
    }

    /**
     * Errors are always logged, debug messages only when enabled, and any other level is dropped.
     */
    private static void log(final int logLevel, final String tag, final String msg) {
        switch (logLevel) {
            case Log.ERROR:
                Log.e(tag, msg);
                break;
            case Log.DEBUG:
                if (debugLoggingEnabled) {
                    Log.d(tag, msg);
                }
                break;
        }
    }
}
