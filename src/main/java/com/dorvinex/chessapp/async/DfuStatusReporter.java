/*
 * Sends one firmware-update status report to the server as a JSON POST on a background thread. The
 * constructor captures every report value, and doInBackground hands them to postStatus. postStatus
 * builds the URL, gets the body from buildJsonBody, writes it as UTF-8 and reads the response
 * code. An IOException is printed and swallowed, so the caller gets no result either way.
 */
package com.dorvinex.chessapp.async;

import android.os.AsyncTask;

import com.dorvinex.chessapp.helper.UrlHelper;
import com.google.gson.Gson;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * Reports the firmware upgrade (dfu) status of the board to the server.
 */
public class DfuStatusReporter extends AsyncTask<Void, Void, Void> {
    /**
     * Order matters: buildJsonBody picks keys by index, so reordering this array changes which
     * value lands under which JSON key.
     */
    public static final String[] PARAM_KEYS = {"playerid", "app_ver", "fw_ver", "os",
            "error_code", "reg_token", "hardware_ver", "mac_id"};
    private String playerId, appVersion, fwVersion, regToken;
    private final String hardwareVersion;
    private final String macId;
    private int errorCode;

    /**
     * Initialize the status reporting task.
     * @param playerId - player id
     * @param version - app version
     * @param firmwareVersion - firmware version of the board
     * @param errorCode - error code of the update
     * @param regToken  registration token
     * @param hardwareVersion - hardware version
     * @param macId - mac id of the board
     */
    public DfuStatusReporter(String playerId, String version, String firmwareVersion, int errorCode
            , String regToken, String hardwareVersion, String macId) {

        this.playerId = playerId;
        appVersion = version;
        fwVersion = firmwareVersion;
        this.errorCode = errorCode;
        this.regToken = regToken;
        this.hardwareVersion = hardwareVersion;
        this.macId = macId;

    }

    /**
     * @return url to post to
     */
    private static String getDfuStatusUrl() {
        // Plain concatenation adds no separator, so the path follows the base URL directly.
        return UrlHelper.getBaseUrl(true) + "api/dfustatus";
    }

    /**
     * Formats the json string sent as the post body.
     */
    private static String buildJsonBody(String playerId, String appVersion
            ,String firmwareVersion, int errorCode, String regToken, String hwVersion, String macId){

        Map<String, Object> params = new HashMap<String, Object>();
        params.put(PARAM_KEYS[0], playerId);
        params.put(PARAM_KEYS[1], appVersion);
        params.put(PARAM_KEYS[2], firmwareVersion);
        // The os entry is always the literal 0, not a constructor value.
        params.put(PARAM_KEYS[3], 0);
        params.put(PARAM_KEYS[4], errorCode);
        params.put(PARAM_KEYS[5], regToken);
        params.put(PARAM_KEYS[6], hwVersion);
        params.put(PARAM_KEYS[7], macId);

        // Gson writes the map as one flat JSON object. HashMap keeps no key order, so the order of
        // fields in the body can vary.
        return new Gson().toJson(params);
    }

    private static void postStatus (String playerId, String appVersion
         ,String firmwareVersion, int errorCode, String regToken, String hwVersion, String macId){

        HttpURLConnection httpcon = null;
        try {
            URL searchUrl = new URL(getDfuStatusUrl());

            httpcon =
                    (HttpURLConnection) searchUrl.openConnection();
            // setDoOutput(true) has to come before getOutputStream, or the POST body cannot be
            // written.
            httpcon.setDoOutput(true);
            httpcon.setRequestMethod("POST");
            httpcon.setRequestProperty("User-Agent", "SOA/1.0.12");
            OutputStream os = httpcon.getOutputStream();
            OutputStreamWriter writer = new OutputStreamWriter(os, "UTF-8");

            try {
                writer.write(buildJsonBody(playerId, appVersion, firmwareVersion, errorCode
                        , regToken, hwVersion, macId));
                writer.flush();
            } finally {
                // Closing the writer and stream finishes the body before the response is
                // requested.
                writer.close();
                os.close();
            }
            // getResponseCode sends the request and blocks for the reply. The code is only
            // printed: nothing is returned, checked or retried.
            int code = httpcon.getResponseCode();
            System.out.println(code);
            httpcon.connect();

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Runs even when an IOException cut the post short, so the connection is released on
            // both paths.
            if (httpcon != null) {
                httpcon.disconnect();
            }
        }
    }

    @Override
    protected Void doInBackground(Void... voids) {
        // Runs on the worker thread. The Void result leaves onPostExecute nothing to report.
        postStatus(playerId, appVersion, fwVersion, errorCode, regToken
                , hardwareVersion, macId);
        return null;
    }
}
