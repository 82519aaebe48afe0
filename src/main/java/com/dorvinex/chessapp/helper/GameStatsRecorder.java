/*
 * Gson serializes the body on the caller's thread, and each call then sends it on a new thread of
 * its own. record fixes the path and mode query, while post accepts any path.
 */
package com.dorvinex.chessapp.helper;

import android.content.Context;

import com.google.gson.Gson;
import com.selmetec.stats.AutoresetStats;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Posts game statistics as JSON to the backend, off the main thread. The answer is only logged.
 */
public class GameStatsRecorder {

    /**
     * Added unchanged as the mode query value of every record call.
     */
    private final int mode;

    public GameStatsRecorder(int mode) {
        this.mode = mode;
    }

    /** Board autoreset statistics of the finished game: {base}api/autoresetstats?mode=. */
    public void record(AutoresetStats stats, Context context) {
        post("api/autoresetstats?mode=" + mode, stats);
    }

    public static void post(final String path, final Object body) {
        // Serialized before the thread starts, so the body reflects the object as it was at call
        // time.
        final String json = new Gson().toJson(body);
        new Thread(() -> {
            HttpURLConnection conn = null;
            try {
                // path is appended directly to the base URL.
                conn = (HttpURLConnection) new URL(UrlHelper.getBaseUrl() + path).openConnection();
                conn.setDoOutput(true);
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(json.getBytes("UTF-8"));
                }
                // getResponseCode waits for the server's status code.
                System.out.println("GameStatsRecorder " + path + " = " + conn.getResponseCode());
            } catch (Exception e) {
                // Any failure is printed and dropped; the caller is never told.
                e.printStackTrace();
            } finally {
                // Runs after failures too, releasing the connection.
                if (conn != null) {
                    conn.disconnect();
                }
            }
        }).start();
    }
}
