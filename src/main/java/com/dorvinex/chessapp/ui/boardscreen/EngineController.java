package com.dorvinex.chessapp.ui.boardscreen;

import java.util.ArrayList;
import java.util.List;

/**
 * The line the assisted game's analysis follows: the position keys of the game up to the ply the
 * analysis starts from, the side to move there, the search depth (0: the engine's default) and
 * whether the user is to move.
 */
class EngineController {
    private static EngineController instance;
    private final List<Long> moveHashes = new ArrayList<>();
    private int toPlay;
    private int depth;
    private boolean userTurn;

    static synchronized EngineController getInstance() {
        if (instance == null) {
            instance = new EngineController();
        }
        return instance;
    }

    List<Long> getMoveHashes() {
        return new ArrayList<>(moveHashes);
    }

    /** Starts the line again at lastPly: keys after it belong to the moves taken back. */
    void startAnalysis(int toPlay, int depth, List<Long> keys, boolean userTurn, int lastPly) {
        this.toPlay = toPlay;
        this.depth = depth;
        this.userTurn = userTurn;
        moveHashes.clear();
        moveHashes.addAll(keys.subList(0, Math.min(keys.size(), lastPly + 1)));
    }
}
