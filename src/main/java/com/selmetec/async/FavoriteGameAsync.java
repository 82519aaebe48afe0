/*
 * Sends one favorite-game request on an AsyncTask background thread. doInBackground builds the URL
 * from UrlHelper's base URL and the three constructor values, makes an empty POST and logs the
 * status code. Nothing is returned to the caller.
 */
package com.selmetec.async;

import android.os.AsyncTask;

import com.dorvinex.chessapp.helper.UrlHelper;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class FavoriteGameAsync extends AsyncTask<Void, Void, Void> {

    String gameId;
    int action;
    boolean isPlayerOne;
    public FavoriteGameAsync(String gameId, boolean isPlayerOne, int action) {
        this.gameId = gameId;
        this.action = action;
        this.isPlayerOne = isPlayerOne;
        System.out.println("FavoriteGameAsync");
    }
    @Override
    protected Void doInBackground(Void... voids) {
        HttpURLConnection conn = null;
        try {
            String urlString = UrlHelper.getBaseUrl();
            System.out.println("FavoriteGameAsync url = "+urlString);
            // Values are appended without encoding. With isPlayerOne true, action 1 and gameId
            // "g7", the URL ends in "api/favgame?isp1=true&action=1&gameid=g7".
            urlString += "api/favgame?isp1="+isPlayerOne+"&action="+action+"&gameid="+gameId;
            URL url = new URL(urlString);
            System.out.println("FavoriteGameAsync url = "+url);


            conn = (HttpURLConnection) url.openConnection();

            // Allow Outputs
            conn.setDoOutput(true);

            conn.setRequestMethod("POST");

            // Opening and closing the output stream commits an empty body, and getResponseCode
            // then sends the request and waits for the status.
            conn.getOutputStream().close();

            int code = conn.getResponseCode();
            System.out.println("FavoriteGameAsync favorite game async = "+code);
            conn.connect();
        } catch (IOException e) {
            // Failures are only printed, and the task returns null either way.
            e.printStackTrace();
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }

        return null;
    }
}
