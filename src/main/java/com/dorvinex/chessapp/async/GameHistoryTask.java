package com.dorvinex.chessapp.async;

import android.content.Context;
import android.os.AsyncTask;

import com.dorvinex.chessapp.helper.UrlHelper;
import com.selmetec.proto.AnalysisList;

/**
 * Loads one page of a player's finished games from the backend:
 * GET {base}api/gamehistory?playerid=&timestamp= (games older than timestamp; 0 for the first
 * page). The callback gets null when the request fails.
 */
public class GameHistoryTask extends AsyncTask<Void, Void, AnalysisList> {

    public interface HistoryCallback {
        void onGamesLoaded(AnalysisList analysisList);
    }

    private final HistoryCallback callback;
    private final String playerId;
    private final long timestamp;

    public GameHistoryTask(HistoryCallback callback, String playerId, long timestamp, Context context) {
        this.callback = callback;
        this.playerId = playerId;
        this.timestamp = timestamp;
    }

    @Override
    protected AnalysisList doInBackground(Void... voids) {
        try {
            byte[] data = UrlHelper.readBytes(UrlHelper.openUrlStream(UrlHelper.getBaseUrl()
                    + "api/gamehistory?playerid=" + playerId + "&timestamp=" + timestamp));
            return data == null ? null : AnalysisList.parseFrom(data);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    protected void onPostExecute(AnalysisList analysisList) {
        callback.onGamesLoaded(analysisList);
    }
}
