package com.dorvinex.chessapp.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Remote settings. Each value comes from the system property of the same key or, failing that,
 * from the app's default preferences, else from a plain default. Keys are never in the code.
 */
public class ApiKeyProvider {
    private static SharedPreferences prefs;

    public static void initialize(Context context) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
    }

    public static String getString(String key, String def) {
        String value = System.getProperty(key);
        if (value == null && prefs != null)
            value = prefs.getString(key, null);
        return value != null ? value : def;
    }

    /** The ChatGPT API key. */
    public static String getApiKey() {
        return getString("chatgpt.key", "");
    }

    public static boolean isChatGptEnabled() {
        return Boolean.parseBoolean(getString("chatgpt.enabled", "false"));
    }

    public static int getChatGptMinMoves() {
        return Integer.parseInt(getString("chatgpt.minmoves", "10"));
    }

    public static boolean isChessComEnabled() {
        return Boolean.parseBoolean(getString("chesscom.enabled", "false"));
    }

    /** Comma-separated player ids that are never shown online. */
    public static String getExcludedPlayerIdList() {
        return getString("excluded.players", "");
    }

    public static int getLowBatteryThreshold() {
        return Integer.parseInt(getString("battery.lowthreshold", "20"));
    }

    /** Board voltage (mV) counted as a full battery. */
    public static float getVoltageLimit() {
        return Float.parseFloat(getString("battery.voltagelimit", "2200"));
    }

    /** Whether board scans are filtered. */
    public static boolean getScanFilter() {
        return Boolean.parseBoolean(getString("ble.scanfilter", "false"));
    }
}
