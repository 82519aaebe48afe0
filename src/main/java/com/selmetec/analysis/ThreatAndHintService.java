package com.selmetec.analysis;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.dorvinex.analysis.AnalysisEngine;
import com.dorvinex.analysis.EngineInfo;
import com.dorvinex.analysis.EngineListener;
import com.dorvinex.analysis.MoveAnalysis;
import com.mychessapps.enginelib.EngineUtil;

import java.io.IOException;

import chesspresso.position.Position;

/**
 * Bound service that finds hints (the best move of the side to move) and threats (the best move
 * of the other side, asked for with that side to move) with the engine. Results come back on the
 * main thread.
 */
public class ThreatAndHintService extends Service implements EngineListener {
    private static final int DEPTH = 12;

    public interface AnalysisListener {
        void onAnalysisStarted();

        void onAnalysisFinished();

        void onInvalidFen();

        void onAnalysisUpdate(MoveAnalysis analysis);
    }

    public class ServiceBinder extends Binder {
        public ThreatAndHintService getService() {
            return ThreatAndHintService.this;
        }
    }

    private final IBinder binder = new ServiceBinder();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private AnalysisEngine engine;
    private AnalysisListener listener;
    private int color;

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /** Starts the engine. */
    public void init() {
        if (engine == null) {
            engine = new AnalysisEngine(EngineUtil.getEngineFile(this), this);
            try {
                engine.start();
            } catch (IOException e) {
                engine = null;
            }
        }
    }

    /**
     * Analyses fen for color (Chess.WHITE or BLACK), the side to move in it.
     */
    public void analyze(String fen, int color, AnalysisListener listener) {
        try {
            new Position(fen, true);
        } catch (RuntimeException e) {
            listener.onInvalidFen();
            return;
        }
        if (engine == null) return;
        this.listener = listener;
        this.color = color;
        listener.onAnalysisStarted();
        engine.analyze(fen, DEPTH);
    }

    public void release() {
        listener = null;
        if (engine != null) {
            engine.stop();
            engine = null;
        }
    }

    @Override
    public void onEngineStarted() {
    }

    @Override
    public void onAnalysisInfo(EngineInfo lastInfo) {
    }

    @Override
    public void onAnalysisResult(final EngineInfo info) {
        handler.post(() -> {
            AnalysisListener l = listener;
            if (l == null) return;
            MoveAnalysis analysis = new MoveAnalysis();
            analysis.bestMove = info.bestMove;
            // the engine scores for the side to move; the analysis is for white
            double pawns = info.mateIn != null ? Math.signum(info.mateIn) * 100 : info.scoreCp / 100.0;
            analysis.evaluation = color == 0 ? pawns : -pawns;
            l.onAnalysisUpdate(analysis);
            l.onAnalysisFinished();
        });
    }

    @Override
    public void onDestroy() {
        release();
        super.onDestroy();
    }
}
