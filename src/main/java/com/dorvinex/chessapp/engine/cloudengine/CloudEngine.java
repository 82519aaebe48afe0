package com.dorvinex.chessapp.engine.cloudengine;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.dorvinex.chessapp.engine.Engine;
import com.dorvinex.chessapp.engine.EngineEvents;
import com.dorvinex.chessapp.helper.ApiKeyProvider;
import com.dorvinex.chessapp.helper.UrlHelper;

import org.json.JSONObject;

/**
 * Remote engine: asks the lichess cloud evaluation (setting "lichess.url") for the position and
 * reports the first move of its best line. Nothing runs on the device.
 */
public class CloudEngine implements Engine {
    private final EngineEvents.Listener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public CloudEngine(EngineEvents.Listener listener, Context context) {
        this.listener = listener;
    }

    @Override
    public void setSkillLevel(int level) {
    }

    @Override
    public void setElo(int elo) {
    }

    /**
     * position is a UCI "position fen ..." command; only the FEN is sent.
     */
    @Override
    public void search(String position, int wtime, int btime) {
        final String fen = position.replace("position fen ", "");
        new Thread(() -> {
            String url = ApiKeyProvider.getString("lichess.url", "http://127.0.0.1:8080/") + "api/cloud-eval?fen=" + Uri.encode(fen);
            try {
                byte[] body = UrlHelper.readBytes(UrlHelper.openUrlStream(url));
                if (body != null) {
                    String line = new JSONObject(new String(body)).getJSONArray("pvs").getJSONObject(0).getString("moves");
                    String move = line.split(" ")[0];
                    handler.post(() -> listener.onBestMove(move));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }).start();
    }

    @Override
    public void shutdown() {
    }

    @Override
    public void start2() {
        handler.post(listener::onEngineReady);
    }
}
