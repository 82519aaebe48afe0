/*
 * Wraps backend endpoints in static methods over HttpURLConnection. Each POST goes through post,
 * which adds the uid when an AuthRequest is given, sends the JSON body and returns the open
 * connection. The caller then reads the status and disconnects in a finally block. authorize adds
 * the bearer header to both GET and POST. The notification read folds failures into its result,
 * while the report methods throw, with JSON errors wrapped as IOException in some methods and
 * thrown as JSONException in others.
 */
package com.selmetec.util;

import android.content.Context;

import com.dorvinex.chessapp.helper.UrlHelper;
import com.selmetec.home.NotificationItem;
import com.squareoffnow.selmetec.model.AuthRequest;
import com.squareoffnow.selmetec.model.ErrorResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * Blocking calls to the app's backend (UrlHelper.getBaseUrl()); run them off the main thread. The
 * Firebase ID token goes as bearer token; reports are JSON POSTs that also carry the uid.
 */
public class AnalysisService {

    /**
     * Status and list are kept apart. A 200 comes with a parsed list, a non-200 status with a null
     * list, and a null status means the request failed before any reply. A parse error after a 200
     * leaves the status set and the list null or only partly filled.
     */
    public static class NotificationList {
        /** HTTP status of the reply, null when the server could not be reached. */
        public Integer code;
        public List<NotificationItem> notificationList;
    }

    public static NotificationList getNotificationList(String playerId, AuthRequest authRequest) {
        NotificationList result = new NotificationList();
        try {
            // The player id is URL-encoded, so spaces or ampersands in it cannot break the query.
            HttpURLConnection connection = (HttpURLConnection) new URL(UrlHelper.getBaseUrl() + "api/notifications?playerid="
                    + URLEncoder.encode(playerId, "UTF-8")).openConnection();
            authorize(connection, authRequest);
            try {
            // Reading the status sends the GET. It runs inside the inner try, so the connection is
            // disconnected even if this read or the parsing throws.
            result.code = connection.getResponseCode();
            if (result.code == 200) {
                // A missing or non-array notificationList gives an empty list rather than null,
                // because the loop condition checks list first.
                JSONArray list = readJson(connection.getInputStream()).optJSONArray("notificationList");
                result.notificationList = new ArrayList<>();
                for (int i = 0; list != null && i < list.length(); i++) {
                    JSONObject o = list.getJSONObject(i);
                    // The title falls back to an empty string; the other fields are null when
                    // absent.
                    result.notificationList.add(new NotificationItem(o.optString("title"), o.optString("img_link", null),
                            o.optString("action_title", null), o.optString("web_link", null), o.optString("notif_icon", null),
                            o.optString("noti_id", null), o.optString("description", null), o.optString("showCountdown", null)));
                }
            }
            } finally {
                connection.disconnect();
            }
        } catch (IOException | JSONException e) {
            // Errors are only printed; the caller learns of them through a null list or an
            // unexpected code.
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Reports a failure case (board connection, game, update ...) to the backend; returns the HTTP
     * status.
     */
    public static int sendFailureReport(String playerId, String email, String appOS, String appVer, String sku,
                                        String fw, String mainCategory, String subCategory, String reason,
                                        AuthRequest authRequest) throws IOException, JSONException {
        JSONObject body = new JSONObject().put("player_id", playerId).put("email", email).put("app_os", appOS)
                .put("app_ver", appVer).put("sku", sku).put("fw", fw).put("main_category", mainCategory)
                .put("sub_category", subCategory).put("reason", reason);
        // post adds the uid to this body when authRequest is not null.
        HttpURLConnection connection = post("api/failurereport", body, authRequest);
        try {
            // Any status is returned as it is; only I/O and JSON failures throw.
            return connection.getResponseCode();
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Sends the yes (1) / no (0) feedback on a GPT answer, with the prompt sent and the answer
     * received; returns the HTTP status.
     */
    public static int submitGptFeedback(String playerId, String gameId, String question, String requestSent,
                                        String responseReceived, int likeStatus, AuthRequest authRequest)
            throws IOException, JSONException {
        JSONObject body = new JSONObject().put("player_id", playerId).put("game_id", gameId)
                .put("question", question).put("request", requestSent).put("response", responseReceived)
                .put("likestatus", likeStatus);
        HttpURLConnection connection = post("api/gptfeedback", body, authRequest);
        try {
            return connection.getResponseCode();
        } finally {
            connection.disconnect();
        }
    }

    /**
     * The player's rating (stars) and feedback on a finished game; returns the HTTP status.
     */
    public static int postGameReport(String playerId, String gameId, int gameType, int isP1, int rating,
                                     String feedback, AuthRequest authRequest) throws IOException {
        try {
            JSONObject body = new JSONObject().put("playerid", playerId).put("gameid", gameId).put("gametype", gameType)
                    .put("isp1", isP1).put("rating", rating).put("feedback", feedback);
            HttpURLConnection connection = post("api/gamereport", body, authRequest);
            try {
                return connection.getResponseCode();
            } finally {
                connection.disconnect();
            }
        } catch (JSONException e) {
            // JSON errors are rethrown as IOException, so callers catch a single type.
            throw new IOException(e);
        }
    }

    /**
     * Tells the backend the piece the player chose for a promotion (toPos) in an online game, for
     * the opponent's app.
     */
    public static void copyFile(String gameId, String playerId, String opponentId, String toPos, Context context)
            throws IOException {
        try {
            JSONObject body = new JSONObject().put("gameid", gameId).put("playerid", playerId)
                    .put("oppplayerid", opponentId).put("promotion", toPos);
            // With no AuthRequest, the body carries no uid and no Authorization header is sent.
            HttpURLConnection connection = post("api/promotion", body, null);
            try {
                // The status is read only to complete the request and is then discarded, so a
                // failed reply is not reported.
                connection.getResponseCode();
            } finally {
                connection.disconnect();
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /** Unlocks the item sku (a position pack) for the player with coins; null when done, code 400: too few coins. */
    public static ErrorResponse unlockTheme(String playerId, String sku, AuthRequest authRequest) throws IOException {
        return buyItem("api/unlocktheme", playerId, sku, authRequest);
    }

    /** Buys the theme sku for the player with coins; null when done, code 400: too few coins. */
    public static ErrorResponse purchaseTheme(String playerId, String sku, AuthRequest authRequest) throws IOException {
        return buyItem("api/purchasetheme", playerId, sku, authRequest);
    }

    private static ErrorResponse buyItem(String path, String playerId, String sku, AuthRequest authRequest)
            throws IOException {
        ErrorResponse response = new ErrorResponse();
        try {
            HttpURLConnection connection = post(path, new JSONObject().put("playerid", playerId).put("sku", sku), authRequest);
            try {
                response.setCode(connection.getResponseCode());
            } finally {
                connection.disconnect();
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        // For example, a status of 200 gives null, and 400 gives an ErrorResponse with code 400.
        return response.getCode() == HttpURLConnection.HTTP_OK ? null : response;
    }

    private static HttpURLConnection post(String path, JSONObject body, AuthRequest authRequest)
            throws IOException, JSONException {
        if (authRequest != null) {
            // Changes the caller's JSONObject before it is serialized, so the uid is part of the
            // bytes sent.
            body.put("uid", authRequest.getUid());
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(UrlHelper.getBaseUrl() + path).openConnection();
        connection.setRequestMethod("POST");
        // Allows writing a request body; without it, getOutputStream throws.
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        authorize(connection, authRequest);
        OutputStream out = connection.getOutputStream();
        try {
            out.write(body.toString().getBytes("UTF-8"));
        } catch (IOException e) {
            // On a failed write the connection is closed here, because the caller never receives
            // it; the stream is closed in the finally block either way.
            connection.disconnect();
            throw e;
        } finally {
            out.close();
        }
        // The body has been written but no reply has been read yet; the request completes when the
        // caller reads the status.
        return connection;
    }

    private static void authorize(HttpURLConnection connection, AuthRequest authRequest) {
        // Without a token, no Authorization header is set.
        if (authRequest != null && authRequest.getAuthToken() != null) {
            connection.setRequestProperty("Authorization", "Bearer " + authRequest.getAuthToken());
        }
    }

    private static JSONObject readJson(InputStream in) throws IOException, JSONException {
        // The whole body is read before parsing, and a top-level JSON array or non-JSON text
        // throws JSONException.
        return new JSONObject(new String(UrlHelper.readBytes(in), "UTF-8"));
    }
}
