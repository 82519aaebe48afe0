/*
 * Caches typefaces by family name, creating each once through Typeface.create.
 */
package com.dorvinex.common.views;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;
import java.util.Map;

/**
 * Typefaces by family name, made once and kept.
 */
public class FontUtils {
    private static final Map<String, Typeface> cache = new HashMap<>();

    public static Typeface getTypeface(Context context, String name) {
        Typeface typeface = cache.get(name);
        // Only the normal style is created and cached, so callers get no bold or italic variant.
        if (typeface == null) {
            typeface = Typeface.create(name, Typeface.NORMAL);
            cache.put(name, typeface);
        }
        return typeface;
    }
}
