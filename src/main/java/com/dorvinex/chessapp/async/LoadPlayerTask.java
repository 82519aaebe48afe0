package com.dorvinex.chessapp.async;

import android.content.Context;
import android.os.AsyncTask;

import com.dorvinex.chessapp.helper.UrlHelper;
import com.dorvinex.chessapp.pojo.GameCount;
import com.dorvinex.chessapp.util.AppUtils;
import com.google.gson.Gson;

/**
 * Loads the player's game statistics from the backend (GET {base}api/gamecount?playerid=) and
 * keeps them under "gamecount", where AppUtils.getGameCount reads them. A failed request keeps the
 * stored ones.
 */
public class LoadPlayerTask extends AsyncTask<Void, Void, String> {

    private final Context context;
    private final String playerId;

    public LoadPlayerTask(Context context, String playerId) {
        this.context = context.getApplicationContext();
        this.playerId = playerId;
    }

    @Override
    protected String doInBackground(Void... voids) {
        try {
            byte[] data = UrlHelper.readBytes(UrlHelper.openUrlStream(UrlHelper.getBaseUrl()
                    + "api/gamecount?playerid=" + playerId));
            if (data == null) {
                return null;
            }
            String json = new String(data, "UTF-8");
            // Parsed only to reject a reply that is not a GameCount.
            new Gson().fromJson(json, GameCount.class);
            return json;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    protected void onPostExecute(String json) {
        if (json != null) {
            AppUtils.setPref("gamecount", json, context);
        }
    }
}
