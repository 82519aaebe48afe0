/*
 * Sends debug messages to Logcat under the tag DebugLog through one shared instance.
 */
package com.dorvinex.common.util;

import android.util.Log;

/**
 * Debug output to Logcat.
 */
public class DebugLog {
    private static final DebugLog instance = new DebugLog();

    public static DebugLog getInstance() {
        return instance;
    }

    public void log(String message) {
        Log.d("DebugLog", message);
    }
}
