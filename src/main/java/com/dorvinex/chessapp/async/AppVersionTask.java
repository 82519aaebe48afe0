package com.dorvinex.chessapp.async;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import com.google.gson.Gson;
import com.dorvinex.chessapp.helper.UrlHelper;
import com.dorvinex.chessmoves.model.Player;
import com.selmetec.intro.productstatus.ConfigResponse;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;

/**
 * Asks the backend ("appversion") about this app and board: the player, the board's software and
 * hardware versions and its id (firmware, mac or serial, as the caller has it). The JSON reply
 * may hold "config" (a ConfigResponse), "register" (board not yet registered), "memberinfo" with
 * "pgnurl" (membership activated) and "lastversion" with "toolsversion" (firmware update). Each
 * part present is handed to the matching ServerCallback method; a failed request calls none.
 */
public class AppVersionTask extends AsyncTask<Void, Void, JSONObject> {

    public interface ServerCallback {
        void onConfigSuccess(ConfigResponse configResponse);

        void goForRegistration();

        void onMemberActivationDone(JSONObject memberInfo, JSONObject response, String pgnurl);

        void showFwUpdateDialog(String lastversion, String toolsversion);
    }

    private final Player player;
    private final String swVersion, hwVersion, boardId;
    private final ServerCallback callback;

    public AppVersionTask(Context context, Activity activity, Player player, String swVersion, String hwVersion,
                          String boardId, ServerCallback callback) {
        this.player = player;
        this.swVersion = swVersion;
        this.hwVersion = hwVersion;
        this.boardId = boardId;
        this.callback = callback;
    }

    @Override
    protected JSONObject doInBackground(Void... voids) {
        String url = Uri.parse(UrlHelper.getBaseUrl() + "appversion").buildUpon()
                .appendQueryParameter("app_version", "1.0.12")
                .appendQueryParameter("app_os", "android")
                .appendQueryParameter("player_id", player == null ? "" : player.getPlayerId())
                .appendQueryParameter("sw_version", swVersion == null ? "" : swVersion)
                .appendQueryParameter("hw_version", hwVersion == null ? "" : hwVersion)
                .appendQueryParameter("board_id", boardId == null ? "" : boardId)
                .build().toString();
        try {
            InputStream in = UrlHelper.openUrlStream(url);
            return in == null ? null : new JSONObject(new String(UrlHelper.readBytes(in), "UTF-8"));
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    protected void onPostExecute(JSONObject response) {
        if (response == null) {
            return;
        }
        JSONObject config = response.optJSONObject("config");
        callback.onConfigSuccess(config == null ? null : new Gson().fromJson(config.toString(), ConfigResponse.class));
        if (response.optBoolean("register")) {
            callback.goForRegistration();
        }
        JSONObject memberInfo = response.optJSONObject("memberinfo");
        if (memberInfo != null) {
            callback.onMemberActivationDone(memberInfo, response, response.optString("pgnurl", null));
        }
        if (response.has("lastversion")) {
            callback.showFwUpdateDialog(response.optString("lastversion"), response.optString("toolsversion"));
        }
    }
}
