/*
 * Sends the player's id, email, the provider and the token as a JSON POST to the backend's
 * "migratetoken" endpoint on a background thread, then records success on the main thread. Only an
 * HTTP 200 reply counts as success. An IOException or any other status leaves the saved flag
 * unset.
 */
package com.dorvinex.chessapp.async;

import android.app.Activity;
import android.os.AsyncTask;

import com.google.gson.Gson;
import com.dorvinex.chessapp.helper.UrlHelper;
import com.dorvinex.chessapp.util.AppUtils;
import com.dorvinex.chessmoves.model.Player;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

/**
 * Moves the player's account on the backend ("migratetoken") to the given sign-in provider. Once
 * the backend accepts it, "isTokenMigrated" is set so it is not sent again.
 */
public class MigrateTokenTask extends AsyncTask<Void, Void, Boolean> {

    private final Player player;
    private final String provider;
    private final String token;
    private final Activity activity;

    public MigrateTokenTask(Player player, String provider, String token, Activity activity) {
        this.player = player;
        this.provider = provider;
        this.token = token;
        this.activity = activity;
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        HashMap<String, Object> body = new HashMap<>();
        body.put("playerid", player.getPlayerId());
        body.put("email", player.getEmail());
        body.put("provider", provider);
        body.put("token", token);
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(UrlHelper.getBaseUrl() + "migratetoken").openConnection();
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("User-Agent", "SOA/1.0.12");
            // Closing the stream ends the request body before the reply is read.
            try (OutputStream os = conn.getOutputStream()) {
                os.write(new Gson().toJson(body).getBytes("UTF-8"));
            }
            // getResponseCode sends the request if needed and waits for the reply.
            return conn.getResponseCode() == 200;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean migrated) {
        // doInBackground never returns null, so unboxing here cannot fail.
        if (migrated) {
            AppUtils.saveBoolean("isTokenMigrated", true, activity);
        }
    }
}
