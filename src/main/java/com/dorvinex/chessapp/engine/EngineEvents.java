package com.dorvinex.chessapp.engine;

import android.content.Context;

/**
 * The engine picked by EngineFactory for type 0: the same UCI process as UciEngine, played by
 * skill level instead of Elo. Also holds the callbacks every engine reports through.
 */
public class EngineEvents extends UciEngine {

    public interface Listener {
        void onBestMove(String move);

        void onEngineReady();
    }

    private int depth = 1;

    public EngineEvents(Context context, Listener listener) {
        super(context, listener);
    }

    /**
     * Levels 1 to 20, as in EngineParams: the UCI "Skill Level" option (0 to 19) and the search
     * depth of that level.
     */
    @Override
    public void setSkillLevel(int level) {
        depth = EngineParams.forSkillLevel(level).depth;
        setOption("Skill Level", level - 1);
    }

    @Override
    protected void sendGoCommand(int wtime, int btime) {
        sendCommand("go depth " + depth);
    }
}
