/*
 * Presents an online board game by turning game and connection events into calls on the host view.
 * A loaded board and an ended game both call onCallDisconnected, a lost connection calls
 * onCallConnected and hides the difficulty, and a turn change raises onCallError. The errorPending
 * flag carries that error across fragment re-attachment, and the board is hidden or shown as
 * loading depending on dfuConnected. While the chat is open the board type is forced to 1, and the
 * PGN comes from the challenge of an OnlineGamePlay.
 */
package com.dorvinex.chessapp.ui.boardscreen;

import android.view.View;

import androidx.fragment.app.Fragment;

import com.valledor.chess.R;
import com.dorvinex.analysis.MoveAnalysis;
import com.dorvinex.chessapp.MyApplication;
import com.dorvinex.chessapp.pojo.GamePlay;
import com.dorvinex.chessapp.pojo.OnlineGamePlay;
import com.selmetec.chat.ChatFragment;
import com.squareoffnow.wallet.model.Wallet;

/**
 * Presenter for online board games. The host must implement CallEventView, because the
 * constructor casts it.
 */
public class OnlineBoardFragment extends BoardGamePresenter implements BoardConnectionListener {

    /**
     * Set in onTurnChanged and never cleared here, so after the first turn change every later
     * onAttachFragment repeats host.onCallError.
     */
    private boolean errorPending;
    private final CallEventView host;

    public OnlineBoardFragment(BoardView fragment, GamePlay gamePlay) {
        super(fragment, gamePlay);
        this.host = (CallEventView) fragment;
    }

    @Override
    public void setControlsEnabled(boolean enabled, boolean animate) {

    }

    @Override
    public void onAttachApplication(MyApplication app) {
        super.onAttachApplication(app);

        if (dfuConnected) {
            host.hideBoard();
        }
        else {
            host.setLoading(isWhiteTurn());
        }
    }

    @Override
    public void showStatus(String status) {

    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);

        if (errorPending) {
            host.onCallError();
        }

        refreshBoardView();
    }

    @Override
    public void onAnalysisUpdate(MoveAnalysis analysisEngine) {
    }

    @Override
    int getBoardType() {

        // ChatFragment.isOpen is a static flag, so any open chat switches this presenter to type
        // 1.
        if (ChatFragment.isOpen) {
            return 1;
        }

        return super.getBoardType();
    }

    @Override
    public void onBoardLoaded() {
        host.onCallDisconnected();
    }

    @Override
    public void onGameEnded() {
        host.onCallDisconnected();
    }

    @Override
    public void onStopScreen() {
        super.onStopScreen();

        trimMoveList(0);
    }

    @Override
    boolean isReplayMode() {
        return dfuConnected;
    }

    @Override
    String getPgn() {
        // The cast throws ClassCastException if gamePlay is any other GamePlay type.
        OnlineGamePlay play = (OnlineGamePlay)gamePlay;
        return play.challenge.pgn;
    }

    @Override
    public String getTitle() {
        return context.getString(R.string.game_without_level);
    }

    @Override
    public void onTurnChanged() {
        errorPending = true;
        host.onCallError();
    }

    @Override
    public void onConnectionLost() {
        host.onCallConnected();

        view.setDifficulty(View.GONE);
    }

    @Override
    public void onClockResumed() {
    }

    @Override
    public void onClockReset() {
    }

    @Override
    public void onWallet(Wallet balance) {
    }

    @Override
    public void hideProgress() {
        super.hideProgress();
        // Each time the base hides progress, boardHelper is also told a move was played on the
        // board.
        boardHelper.onMovePlayedOnBoard();
    }

    boolean isOnlineBoard() {
        return true;
    }
}
