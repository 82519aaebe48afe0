package com.selmetec.setting;

import android.content.Context;

/**
 * Board and app setting choices, kept as text in their own preferences file ("boardprefs").
 */
public class BoardPrefs {

    public static void savePref(Context context, String key, String value) {
        context.getSharedPreferences("boardprefs", Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }
}
