package com.dorvinex.common.util;

import android.content.SharedPreferences;

/**
 * Preference writes.
 */
public class PrefsUtil {

    /** Writes the edits in the background. */
    public static void apply(SharedPreferences.Editor editor) {
        editor.apply();
    }
}
