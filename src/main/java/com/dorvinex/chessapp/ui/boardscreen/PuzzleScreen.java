package com.dorvinex.chessapp.ui.boardscreen;

import com.dorvinex.chessapp.pojo.GamePlay;

/**
 * A puzzle: an engine-style game whose PGN is the solution, played from its start.
 */
class PuzzleScreen extends EngineBoardPresenter {

    public PuzzleScreen(BoardView boardView, GamePlay gamePlay) {
        super(boardView, gamePlay);
    }

    @Override
    protected boolean isResumeAllowed() {
        return false;
    }
}
