/*
 * Stand-in for the vendored mirroring server's logger, written from its callers here: each line
 * goes to android.util.Log and to the process's stdout (debug, info) or stderr (warn, error),
 * where the PC client reads it (e.g. NEUL_BUSY:).
 */
package com.ixdelin.scrcpy.util;

import android.util.Log;

public final class Ln {

    private static final String TAG = "scrcpy";

    private Ln() {
    }

    public static void d(String message) {
        Log.d(TAG, message);
        System.out.println("DEBUG: " + message);
    }

    public static void i(String message) {
        Log.i(TAG, message);
        System.out.println("INFO: " + message);
    }

    public static void w(String message) {
        w(message, null);
    }

    public static void w(String message, Throwable throwable) {
        Log.w(TAG, message, throwable);
        System.err.println("WARN: " + message + (throwable == null ? "" : " (" + throwable + ")"));
    }

    public static void e(String message, Throwable throwable) {
        Log.e(TAG, message, throwable);
        System.err.println("ERROR: " + message);
        if (throwable != null) {
            throwable.printStackTrace();
        }
    }
}
