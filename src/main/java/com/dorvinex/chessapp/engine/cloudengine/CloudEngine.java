package com.dorvinex.chessapp.engine.cloudengine;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.dorvinex.chessapp.engine.Engine;
import com.dorvinex.chessapp.engine.EngineEvents;
import com.dorvinex.chessapp.engine.UciEngine;
import com.dorvinex.chessapp.helper.ApiKeyProvider;
import com.dorvinex.chessapp.helper.UrlHelper;

import org.json.JSONObject;

import java.io.IOException;

/**
 * Remote engine: asks the lichess cloud evaluation (setting "lichess.url") for the position and
 * reports the first move of its best line. Where the cloud gives none (no network, or no
 * evaluation for the position), the local UCI engine searches the position and reports its move.
 */
public class CloudEngine implements Engine {
    private final EngineEvents.Listener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final UciEngine fallback;
    private volatile boolean stopped;

    public CloudEngine(EngineEvents.Listener listener, Context context) {
        this.listener = listener;
        // Only the local engine's moves reach the listener; the cloud engine reports ready itself.
        this.fallback = new UciEngine(context, new EngineEvents.Listener() {
            @Override
            public void onBestMove(String move) {
                listener.onBestMove(move);
            }

            @Override
            public void onEngineReady() {
            }
        });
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
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // after shutdown a late answer starts no local engine again
            if (!stopped)
                fallback.search(position, wtime, btime);
        }).start();
    }

    @Override
    public void shutdown() {
        stopped = true;
        fallback.shutdown();
    }

    @Override
    public void start2() throws IOException {
        handler.post(listener::onEngineReady);
        fallback.start2();
    }
}
