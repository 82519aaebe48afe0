package com.dorvinex.common;

import com.dorvinex.chessapp.helper.ApiKeyProvider;

/**
 * Shared names. The engine apps' package names are settings ("engine.primary",
 * "engine.secondary").
 */
public class StringConstants {
    public static final char[] ENGINE_PRIMARY = ApiKeyProvider.getString("engine.primary", "").toCharArray();
    public static final char[] ENGINE_SECONDARY = ApiKeyProvider.getString("engine.secondary", "").toCharArray();

    /** Font families for the piece symbols, by board font index; no font files ship with the app. */
    public static final String[] fontNames = {"sans-serif"};
}
