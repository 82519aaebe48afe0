/*
 * Sends the player id, board id and auth uid as a JSON POST to the backend's register-board
 * endpoint on a background thread. Any status other than 200, or any exception, gives false.
 * onPostExecute runs the callback only on true.
 */
package com.dorvinex.chessapp.ui.registration;

import android.os.AsyncTask;

import com.dorvinex.chessapp.helper.UrlHelper;
import com.squareoffnow.selmetec.model.AuthRequest;

import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Registers the player's board (its MAC id) for the warranty with the app's backend. The callback
 * runs only when the backend accepted the registration.
 */
public class RegistrationTask extends AsyncTask<Void, Void, Boolean> {

    public interface RegistrationCallback {
        void onRegistrationDone();
    }

    private final String playerId;
    private final String boardId;
    private final RegistrationCallback callback;
    private final AuthRequest authRequest;

    public RegistrationTask(String playerId, String boardId, RegistrationCallback callback, AuthRequest authRequest) {
        this.playerId = playerId;
        this.boardId = boardId;
        this.callback = callback;
        this.authRequest = authRequest;
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        try {
            JSONObject body = new JSONObject().put("player_id", playerId).put("board_id", boardId)
                    .put("uid", authRequest == null ? null : authRequest.getUid());
            HttpURLConnection connection = (HttpURLConnection) new URL(UrlHelper.getBaseUrl() + "api/registerboard").openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            // The bearer header is added only when a token exists; otherwise the request carries
            // no Authorization header.
            if (authRequest != null && authRequest.getAuthToken() != null) {
                connection.setRequestProperty("Authorization", "Bearer " + authRequest.getAuthToken());
            }
            OutputStream out = null;
            try {
                out = connection.getOutputStream();
                // Written as UTF-8 bytes to match the JSON content type.
                out.write(body.toString().getBytes("UTF-8"));
                // Closed before the response code is read. The finally block also closes the
                // stream after a failed write and always disconnects.
                out.close();
                return connection.getResponseCode() == 200;
            } finally {
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException ignored) {
                    }
                }
                connection.disconnect();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean registered) {
        // onPostExecute runs on the main thread, so the callback can write preferences and show a
        // toast there; false results reach nobody.
        if (registered) {
            callback.onRegistrationDone();
        }
    }
}
