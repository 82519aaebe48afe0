package com.dorvinex.chessapp.helper;

import android.net.Uri;
import android.util.Log;

import com.dorvinex.common.NetworkUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The app's server addresses, taken from the settings "backend.url" and "firmware.url" (see
 * ApiKeyProvider), and plain HTTP GETs.
 */
public class UrlHelper {

    public static String getBaseUrl() {
        return ApiKeyProvider.getString("backend.url", "http://127.0.0.1:8080/");
    }

    /** With firmware set, the firmware update API. */
    public static String getBaseUrl(boolean firmware) {
        return firmware ? ApiKeyProvider.getString("firmware.url", getBaseUrl()) : getBaseUrl();
    }

    /** The web page for the language; the caller appends more query parameters. */
    public static String getBaseUrl(String language) {
        return getBaseUrl() + "?lang=" + language + "&";
    }

    /** host[:port] of the base URL. */
    public static String getServerHost() {
        return Uri.parse(getBaseUrl()).getEncodedAuthority();
    }

    public static String getBoardEnvironment() {
        return ApiKeyProvider.getString("board.environment", "production");
    }

    /** HTTP GET; null when the request fails. */
    public static InputStream openUrlStream(String url) {
        try {
            return NetworkUtil.downloadStream(url);
        } catch (IOException e) {
            Log.w("UrlHelper", "GET " + url + " failed", e);
            return null;
        }
    }

    /** Reads the stream to its end and closes it; null for a null stream. */
    public static byte[] readBytes(InputStream in) throws IOException {
        if (in == null)
            return null;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        try {
            for (int n; (n = in.read(buffer)) != -1; )
                out.write(buffer, 0, n);
        } finally {
            in.close();
        }
        return out.toByteArray();
    }
}
