package com.dorvinex.chessapp.ui.boardscreen;

import com.dorvinex.chessapp.pojo.GamePlay;

public class BoardScreenFactory {

    /**
     * Maps gamePlay.mode to a presenter, the one the screen of BaseBoardFragment.createForGame
     * expects. Some modes share a class: 1 and 9, 2, 10, 14 and 16, 6, 7 and 8.
     * Any mode not listed, such as 3, 4 or 13, returns null, so callers must check for null.
     */
    public static BoardGamePresenter createScreen(BoardView boardView, GamePlay gamePlay) {
        switch (gamePlay.mode) {
            case 1:
                return new EngineBoardPresenter(boardView,gamePlay);
            case 2:
                return new VideoCallGameFragment2(boardView,gamePlay);
            case 5:
                return new OnlineBoardFragment(boardView,gamePlay);
            case 6:
                return new LiveGameScreen(boardView,gamePlay);
            case 7:
                return new LiveGameScreen(boardView,gamePlay);
            case 8:
                return new LiveGameScreen(boardView,gamePlay);
            case 9:
                return new EngineBoardPresenter(boardView,gamePlay);
            case 10:
                return new VideoCallGameFragment2(boardView,gamePlay);
            case 11:
                return new AssistedGamePresenter(boardView,gamePlay);
            case 12:
                return new PuzzleScreen(boardView,gamePlay);
            case 14:
                return new VideoCallGameFragment2(boardView,gamePlay);
            case 15:
                return new LocalGameScreen(boardView,gamePlay);
            case 16:
                return new VideoCallGameFragment2(boardView,gamePlay);
        }

        return null;
    }
}
