package com.dorvinex.common.util;

import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The crash log: breadcrumbs go to Logcat, and an uncaught exception is logged with the user id
 * and custom keys before the previous handler gets it.
 */
public class CrashLogger {
    private static final String TAG = "CrashLogger";
    private static final CrashLogger instance = new CrashLogger();
    private final Map<String, String> keys = new LinkedHashMap<>();

    public static CrashLogger getInstance() {
        return instance;
    }

    public void install() {
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
            String snapshot;
            synchronized (this) { snapshot = String.valueOf(keys); }
            Log.e(TAG, "crash, keys " + snapshot, e);
            if (previous != null)
                previous.uncaughtException(thread, e);
        });
    }

    public void setUserId(String userId) {
        setCustomKey("userid", userId);
    }

    public synchronized void setCustomKey(String key, String value) {
        keys.put(key, value);
    }

    public void log(String message) {
        Log.i(TAG, message);
    }
}
