/*
 * Sends error and info messages to Logcat under one fixed tag.
 */
package com.selmetix.pnote.util;

import android.util.Log;

/**
 * The SDK's log; isShowLog switches it on and off.
 */
public class PNoteLogger {
    private static final String TAG = "PNote";
    /**
     * Read on every call, so changing it takes effect at once; it starts true.
     */
    public static boolean isShowLog = true;

    public static void e(String msg) {
        if (isShowLog) {
            Log.e(TAG, msg);
        }
    }

    public static void i(String msg) {
        if (isShowLog) {
            Log.i(TAG, msg);
        }
    }
}
