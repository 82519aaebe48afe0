package com.dorvinex.chessapp.helper;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.fragment.app.Fragment;

import com.dorvinex.chessapp.engine.Engine;
import com.dorvinex.chessapp.engine.EngineEvents;
import com.dorvinex.chessapp.engine.EngineFactory;
import com.dorvinex.chessapp.engine.EngineParams;
import com.dorvinex.chessapp.pojo.LocalPlayer;
import com.dorvinex.chessapp.pojo.MoveVO;
import com.dorvinex.chessapp.ui.boardscreen.BoardGamePresenter;
import com.selmetec.ble.message.ErrorLogger;

import java.io.IOException;

import chesspresso.move.IllegalMoveException;
import chesspresso.move.Move;

/**
 * A game against the UCI engine: the engine plays the side the user does not. Its strength is
 * the engine player's level (1-20, as Elo from EngineParams) or, for auto (1000), the user's Elo.
 */
public class EngineGameHelper extends BoardHelper implements EngineEvents.Listener {
    private static final int ENGINE_TYPE_UCI = 1;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private Engine engine;
    private boolean engineReady;

    public EngineGameHelper(BoardGamePresenter presenter) {
        super(presenter);
    }

    @Override
    public boolean isOverBoardGame() {
        return false;
    }

    @Override
    public void onStart(Fragment fragment) {
        if (engine == null) {
            Context context = fragment.getContext();
            engine = EngineFactory.createEngine(ENGINE_TYPE_UCI, context, this);
            try {
                engine.start2();
            } catch (IOException e) {
                ErrorLogger.getInstance().appendLog("engine start " + e.getMessage());
            }
        }
    }

    @Override
    public void onEngineReady() {
        handler.post(() -> {
            LocalPlayer enginePlayer = isUserWhite() ? gamePlay.black : gamePlay.white;
            LocalPlayer user = isUserWhite() ? gamePlay.white : gamePlay.black;
            int level = enginePlayer != null ? enginePlayer.difficulty : 0;
            if (level >= 1 && level <= EngineParams.ELO_BY_SKILL.length) {
                engine.setElo(EngineParams.ELO_BY_SKILL[level - 1]);
            } else if (user != null && user.elo > 0) {
                engine.setElo(user.elo);
            }
            engineReady = true;
            searchIfEngineTurn();
        });
    }

    @Override
    public void gameCreated() {
        super.gameCreated();
        searchIfEngineTurn();
    }

    @Override
    public void onMoveMade() {
        super.onMoveMade();
        searchIfEngineTurn();
    }

    private void searchIfEngineTurn() {
        if (engineReady && mGame != null && !isGameOver() && !isUserTurn()) {
            engine.search("position fen " + getFEN(), 0, 0);
        }
    }

    /** Called on the engine's reader thread. */
    @Override
    public void onBestMove(final String bestMove) {
        handler.post(() -> playEngineMove(bestMove));
    }

    private void playEngineMove(String bestMove) {
        if (isGameOver() || isUserTurn()) {
            return;
        }
        short move = findMove(mGame.getPosition(), bestMove);
        if (move == Move.NO_MOVE) {
            return;
        }
        try {
            mGame.getPosition().doMove(move);
        } catch (IllegalMoveException e) {
            return;
        }
        mLastPly = mGame.getNumOfPlies();
        MoveVO moveVO = new MoveVO();
        moveVO.setMove(bestMove);
        presenter.onMoveReceived(moveVO, false);
        presenter.onOpponentMoveReceived(bestMove);
        presenter.onBoardMoveMade(true);
    }

    @Override
    public void cleanup() {
        if (engine != null) {
            engine.shutdown();
            engine = null;
        }
        engineReady = false;
    }
}
