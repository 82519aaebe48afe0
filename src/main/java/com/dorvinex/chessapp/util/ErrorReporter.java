/*
 * All three uploads go through post. post opens an HttpURLConnection to the base URL plus a path,
 * writes the body as Gson JSON in UTF-8, and returns the reply text. These calls block on network
 * I/O, so they must run off the Android main thread, where Android rejects network access.
 */
package com.dorvinex.chessapp.util;

import android.content.Context;

import com.google.gson.Gson;
import com.dorvinex.chessapp.helper.UrlHelper;
import com.dorvinex.chessmoves.model.BetaUserPojo;
import com.dorvinex.chessmoves.model.ErrorLog;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;

/**
 * Posts error logs and beta-user data to the backend as JSON.
 */
public class ErrorReporter {

    /**
     * Returns the reply body; any status other than 200 is an IOException.
     */
    private static String post(String path, Object body) throws IOException {
        // The path is appended without a separator, so the base URL must end with "/" to produce,
        // for example, ".../errorlog".
        HttpURLConnection conn = (HttpURLConnection) new URL(UrlHelper.getBaseUrl() + path).openConnection();
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "application/json");
        conn.setRequestProperty("User-Agent", "SOA/1.0.12");
        try (OutputStream os = conn.getOutputStream()) {
            os.write(new Gson().toJson(body).getBytes("UTF-8"));
        }
        // Any status other than exactly 200 fails, including other 2xx codes such as 201.
        if (conn.getResponseCode() != 200) {
            throw new IOException(path + ": HTTP " + conn.getResponseCode());
        }
        return new String(UrlHelper.readBytes(conn.getInputStream()), "UTF-8");
    }

    public static void uploadErrorLog(ErrorLog errorLog, Context context) throws IOException {
        post("errorlog", errorLog);
    }

    /**
     * Returns the key the backend gives the new beta user.
     */
    public static String registerBetaUser(BetaUserPojo user, Context context) throws IOException {
        // The trim removes surrounding whitespace, such as a trailing newline in the reply.
        return post("betauser", user).trim();
    }

    public static void uploadBetaUserKey(String key, Context context) throws IOException {
        post("betauserkey", Collections.singletonMap("key", key));
    }
}
