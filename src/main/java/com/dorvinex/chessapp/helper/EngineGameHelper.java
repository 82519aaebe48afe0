package com.dorvinex.chessapp.helper;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.fragment.app.Fragment;

import com.dorvinex.chessapp.engine.Engine;
import com.dorvinex.chessapp.engine.EngineEvents;
import com.dorvinex.chessapp.engine.EngineFactory;
import com.dorvinex.chessapp.engine.EngineParams;
import com.dorvinex.chessapp.pojo.EngineGamePlay;
import com.dorvinex.chessapp.pojo.LocalClockConfig;
import com.dorvinex.chessapp.pojo.LocalPlayer;
import com.dorvinex.chessapp.pojo.MoveVO;
import com.dorvinex.chessapp.ui.boardscreen.BoardGamePresenter;
import com.dorvinex.chessapp.ui.boardscreen.ClockController;
import com.selmetec.ble.message.ErrorLogger;

import java.io.IOException;
import java.util.List;

import chesspresso.Chess;
import chesspresso.move.IllegalMoveException;
import chesspresso.move.Move;

/**
 * A game against the UCI engine: the engine plays the side the user does not. Its strength is
 * the engine player's level (1-20, as Elo from EngineParams) or, for auto (1000), the user's Elo.
 * With a clock chosen, the side to move's time runs (ClockController).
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
            if (engine == null) {
                // the game ended (cleanup) before the engine was ready
                return;
            }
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
        LocalClockConfig clock = ((EngineGamePlay) gamePlay).clockConfig;
        if (clock != null) {
            ClockController.getInstance().setTimes(clock.basetime, clock.basetime);
            ClockController.getInstance().update(mGame.getPosition().getToPlay(), ClockController.START);
        }
        searchIfEngineTurn();
    }

    @Override
    public void onMoveMade() {
        super.onMoveMade();
        switchClock();
        searchIfEngineTurn();
    }

    /**
     * The side that moved gets its increment (per move: its full time again); the other side's
     * time runs, unless the game is paused: then both stay held until "play the game".
     */
    private void switchClock() {
        LocalClockConfig clock = ((EngineGamePlay) gamePlay).clockConfig;
        List<Long> times = ClockController.getInstance().getTimes();
        if (clock == null || times == null || isGameOver()) {
            return;
        }
        int toPlay = mGame.getPosition().getToPlay();
        long moved = clock.clockType == 1 ? clock.basetime : times.get(1 - toPlay) + clock.increment;
        ClockController.getInstance().setTimes(toPlay == Chess.WHITE ? times.get(0) : moved,
                toPlay == Chess.WHITE ? moved : times.get(1));
        ClockController.getInstance().update(toPlay, presenter.boardMinimized ? ClockController.HOLD : ClockController.RUN);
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
        // engine null: the game screen closed (cleanup) while the engine was thinking
        if (engine == null || isGameOver() || isUserTurn()) {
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
