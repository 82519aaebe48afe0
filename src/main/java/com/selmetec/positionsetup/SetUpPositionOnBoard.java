package com.selmetec.positionsetup;

import com.dorvinex.chessapp.pojo.EngineGamePlay;

/**
 * Callback of the physical board setup (ActualBoardSetupScreen).
 */
public class SetUpPositionOnBoard {

    public interface IGamesettingDone {
        void onStartGame(EngineGamePlay engineGamePlay, String fen);
    }
}
