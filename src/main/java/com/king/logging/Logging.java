/*
 * Writes the app's log lines to android.util.Log.
 */
package com.king.logging;

import android.util.Log;

/**
 * logDebug and logInfo use the caller's tag. logException always logs at error level under the
 * fixed tag and includes the throwable's stack trace.
 */
public class Logging {
    private static final String TAG = "King";

    public static void logDebug(String tag, String message) {
        Log.d(tag, message);
    }

    public static void logInfo(String tag, String message) {
        Log.i(tag, message);
    }

    public static void logException(String message, Throwable throwable) {
        Log.e(TAG, message, throwable);
    }
}
