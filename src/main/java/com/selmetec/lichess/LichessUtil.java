/*
 * Reads the lichess base URL and the app's client id and secret from ApiKeyProvider settings, and
 * keeps the user's access and refresh tokens in the default SharedPreferences under two fixed
 * keys.
 */
package com.selmetec.lichess;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.dorvinex.chessapp.helper.ApiKeyProvider;
import com.dorvinex.chessapp.helper.UrlHelper;

/**
 * The lichess address and app credentials (settings), and the user's tokens (preferences).
 */
public class LichessUtil {
    private static final String ACCESS_TOKEN = "lichess_access_token";
    private static final String REFRESH_TOKEN = "lichess_refresh_token";

    /** The lichess site and API, ending in "/". */
    public static String getBaseUrl() {
        // Without a lichess.url setting the address is UrlHelper's base URL followed by
        // "lichess/".
        return ApiKeyProvider.getString("lichess.url", UrlHelper.getBaseUrl() + "lichess/");
    }

    public static String getClientId() {
        // An empty string, not null, when the setting is absent.
        return ApiKeyProvider.getString("lichess.clientid", "");
    }

    public static String getClientSecret() {
        return ApiKeyProvider.getString("lichess.clientsecret", "");
    }

    public static String getAccessTokenFromPreference(Context context) {
        // Null until saveTokens has stored a token, and again after removeLichessToken.
        return prefs(context).getString(ACCESS_TOKEN, null);
    }

    public static String getRefreshTokenFromPreference(Context context) {
        return prefs(context).getString(REFRESH_TOKEN, null);
    }

    public static void saveTokens(Context context, String accessToken, String refreshToken) {
        // Both tokens go in one edit; apply writes to disk in the background, but later reads in
        // this process see the new values at once.
        prefs(context).edit().putString(ACCESS_TOKEN, accessToken).putString(REFRESH_TOKEN, refreshToken).apply();
    }

    public static void removeLichessToken(Context context) {
        prefs(context).edit().remove(ACCESS_TOKEN).remove(REFRESH_TOKEN).apply();
    }

    private static SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }
}
