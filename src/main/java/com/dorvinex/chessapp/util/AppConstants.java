package com.dorvinex.chessapp.util;

import com.dorvinex.chessapp.helper.ApiKeyProvider;

/**
 * Constants shared by the app. The version config node is a setting ("version.config.path").
 */
public class AppConstants {
    public static final String VERSION_CONFIG_PATH = ApiKeyProvider.getString("version.config.path", "config-test/versionandroid");

    /** The game quality lines of the result screen, index 0..6. */
    public static final int[] GAME_QUALITY_TEXTS = ResultMessages.messages;

    public static String label;
}
