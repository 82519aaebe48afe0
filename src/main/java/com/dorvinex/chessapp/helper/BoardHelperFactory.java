package com.dorvinex.chessapp.helper;

import com.dorvinex.chessapp.ui.boardscreen.BoardGamePresenter;

/**
 * The helper for a game mode: 1 and 9 against the engine, 12 a puzzle, 6, 7, 8 and 15 (watched) a game
 * followed from elsewhere, 2, 5, 10, 14 and 16 online against a player, any other over one board.
 */
public class BoardHelperFactory {

    public static BoardHelper create(int mode, BoardGamePresenter presenter) {
        switch (mode) {
            case 1:
            case 9:
                return new EngineGameHelper(presenter);
            case 12:
                return new PuzzleGameHelper(presenter);
            case 6:
            case 7:
            case 8:
            case 15:
                return new RemoteGameHelper(presenter);
            case 2:
            case 5:
            case 10:
            case 14:
            case 16:
                return new OnlineGameHelper(presenter);
            default:
                return new BoardHelper(presenter);
        }
    }
}
