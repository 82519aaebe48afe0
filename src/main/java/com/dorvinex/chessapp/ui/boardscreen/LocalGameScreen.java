/*
 * Presents a local game where title, pgn, status text, clock, wallet, controls and analysis
 * overrides do nothing or return null. Its own work happens at game end. After the parent submits
 * stats, tracking restarts for the same gamePlay, and the game-over result is reset and passed on
 * with both players' elo values.
 */
package com.dorvinex.chessapp.ui.boardscreen;

import com.dorvinex.analysis.MoveAnalysis;
import com.dorvinex.chessapp.pojo.GameOverPojo;
import com.dorvinex.chessapp.pojo.GamePlay;
import com.squareoffnow.wallet.model.Wallet;

import java.util.ArrayList;
import java.util.List;

public class LocalGameScreen extends BoardGamePresenter {

    public LocalGameScreen(BoardView boardView, GamePlay gamePlay) {
        super(boardView, gamePlay);
    }

    @Override
    public String getTitle() {
        return null;
    }

    @Override
    protected void submitGameStats() {
        super.submitGameStats();
        // Runs after the parent's submission, so tracking restarts only once the stats have been
        // sent.
        statsTracker.start(gamePlay, context);
    }

    @Override
    public void showStatus(String statusText) {
    }

    @Override
    String getPgn() {
        return null;
    }

    @Override
    public void onWallet(Wallet walletBalance) {

    }

    @Override
    protected void onGameOverHandled(int position, int side, GameOverPojo gameOverPojo) {
        // The parent handles the game over first; the pojo is changed afterwards.
        super.onGameOverHandled(position, side, gameOverPojo);
        initEloStats(position, gameOverPojo);
    }

    /**
     * Clears the won, lost and draw counts, then gives onPiecesUpdated two lists of two: white elo
     * then black elo, and two zeros. Both player objects must be set, since their elo fields are
     * read directly.
     */
    private void initEloStats(int side, GameOverPojo gameOverPojo) {
        gameOverPojo.won = 0;
        gameOverPojo.lost = 0;
        gameOverPojo.draw = 0;
        List<Integer> newPiecesPos = new ArrayList<>();
        Integer position = 0;
        newPiecesPos.add(position);
        newPiecesPos.add(position);

        int whiteEloValue = gameOverPojo.whitePlayer.elo;
        int blackEloValue = gameOverPojo.blackPlayer.elo;
        List<Integer> newElos = new ArrayList<>();
        newElos.add(whiteEloValue);
        newElos.add(blackEloValue);

        onPiecesUpdated(newElos, newPiecesPos);
    }

    @Override
    public void onClockReset() {

    }

    @Override
    public void onClockResumed() {

    }

    @Override
    boolean isReplayMode() {
        return false;
    }

    @Override
    public void setControlsEnabled(boolean enabled, boolean resetTimer) {

    }

    @Override
    public void onAnalysisUpdate(MoveAnalysis analysis) {

    }
}
