package com.dorvinex.chessapp.ui.boardscreen;

import android.text.TextUtils;

import androidx.fragment.app.Fragment;

import com.valledor.chess.R;
import com.dorvinex.analysis.MoveAnalysis;
import com.dorvinex.chessapp.MyApplication;
import com.dorvinex.chessapp.helper.RemoteGameHelper;
import com.dorvinex.chessapp.pojo.EngineGamePlay;
import com.dorvinex.chessapp.pojo.GameOverPojo;
import com.dorvinex.chessapp.pojo.GamePlay;
import com.dorvinex.chessapp.pojo.MoveVO;
import com.dorvinex.chessapp.pojo.OnlineGamePlay;
import com.dorvinex.chessapp.pojo.live.LiveGameRelay;
import com.dorvinex.chessapp.ui.MainActivity;
import com.dorvinex.chessapp.util.AppUtils;
import com.selmetec.ble.commands.BoardCommand;
import com.selmetec.ble.commands.ProCommandSender;
import com.squareoffnow.wallet.model.Wallet;

/**
 * Board screen for live relayed games; the game passed in must be a LiveGameRelay for session
 * setup and an OnlineGamePlay for getPgn, or the casts throw.
 */
public class LiveGameScreen extends BoardGamePresenter {

    /** The game being replayed, at the move last played. */
    private chesspresso.game.Game replay;

    public LiveGameScreen(BoardView boardView, GamePlay gamePlay) {
        super(boardView, gamePlay);
    }

    @Override
    public void onAttachApplication(MyApplication application) {
        super.onAttachApplication(application);

        // Live games hide the board entirely; otherwise the loading state follows
        // shouldShowLoading().
        if (dfuConnected) {
            view.hideBoard();
        } else {
            view.setLoading(isUserTurn());
        }
        // The loaded game is replayed: the screen's game starts empty and gets its moves one by one,
        // the first after a moment, each next one when the board has played the last.
        replay = boardHelper.mGame;
        boardHelper.mGame = new chesspresso.game.Game();
        for (String tag : replay.getTags())
            boardHelper.mGame.setTag(tag, replay.getTag(tag));
        new CallTimer(1500L, 1000L, this).start();
    }

    /** The next move of the replayed game is played: shown on screen and sent to the board; none once the screen is cleaned up. */
    @Override
    public void onTimerTick() {
        if (gameCleaned)
            return;
        if (!replay.goForward()) {
            super.onTimerTick();
            return;
        }
        MoveVO move = new MoveVO();
        move.setMove(boardHelper.getLastMoveToSend(replay));
        ((RemoteGameHelper) boardHelper).applyMove(move);
        onMoveReceived(move, false);
    }

    @Override
    protected boolean isResumeAllowed() {
        return false;
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        refreshBoardView();
    }

    @Override
    public void hideProgress() {
        super.hideProgress();
        // Runs only after the base class has hidden progress.
        boardHelper.onMovePlayedOnBoard();
        // The board's "ok" (it has played the last move) hands on the next one, as the timer does on older boards.
        onTimerTick();
    }

    @Override
    public String getTitle() {
        String statusText = getResultText(boardHelper.mGame.getResult());
        // Falls back to the "live" caption when there is no status text.
        if (TextUtils.isEmpty(statusText)) {
            statusText = context.getString(R.string.cap_live);
        }
        return statusText;
    }

    @Override
    protected void submitGameStats() {
        super.submitGameStats();

        // Only a relayed game has these; a past game of the history (mode 6) is no LiveGameRelay.
        if (gamePlay instanceof LiveGameRelay) {
            statsTracker.stats.setTrnCode(((LiveGameRelay) gamePlay).trnCode);
            statsTracker.stats.setFcGameId(((LiveGameRelay) gamePlay).fcGameId);
        }
        // Must run after super.submitGameStats() so that the stats are filled on the prepared
        // session.
        statsTracker.stats.setResult(boardHelper.mGame.getResult());
    }

    @Override
    protected GameOverPojo buildGameOverPojo(int position, int side, int state) {
        GameOverPojo pojo = super.buildGameOverPojo(position, side, state);
        pojo.isCompleted = boardHelper.mGame.getTotalNumOfPlies() == boardHelper.mGame.getCurrentPly() && boardHelper.mGame.getResult() != 3;
        return pojo;
    }

    @Override
    String getPgn() {
        // A past game from the history (mode 6) comes as an EngineGamePlay holding its pgn.
        if (gamePlay instanceof EngineGamePlay)
            return ((EngineGamePlay) gamePlay).pgn;
        return ((OnlineGamePlay) gamePlay).challenge.pgn;
    }

    void sendLiveGameStart(boolean update) {
        com.selmetec.ble.commands.BoardCommand.selectCommandForVersion(MainActivity.defaultLabel).sendGameCommand(ProCommandSender.GameEvent.liveGame, null);
    }

    @Override
    public void showStatus(String statusText) {
    }

    @Override
    protected void refreshBoardView() {
        updateBoardState(false);
    }

    @Override
    public void onClockReset() {

    }

    @Override
    public void onClockResumed() {

    }

    protected boolean isBoardFlipped() {
        return false;
    }

    @Override
    protected void attachGamePlay(GamePlay gamePlay, BaseBoardFragment boardFragment) {
        super.attachGamePlay(gamePlay, boardFragment);
    }

    @Override
    boolean isReplayMode() {
        return false;
    }

    @Override
    public void onWallet(Wallet walletBalance) {

    }

    protected boolean isMoveListVisible() {
        return true;
    }

    protected boolean isTimerEnabled() {
        return true;
    }

    @Override
    protected String getFen() {
        // Ply count saved under "lastplynumber"; 0 when unset, so the loop is skipped and the FEN
        // is taken right after gotoStart(). The game then goes back to the ply it was at.
        int lastPlyNumber = AppUtils.getInt("lastplynumber",
                context, 0);
        int currentPly = boardHelper.mGame.getCurNode();
        boardHelper.mGame.gotoStart();
        // goForward() runs once per saved ply, e.g. 12 calls for a saved value of 12.
        for (int i = 0; i < lastPlyNumber; i++) {
            boardHelper.mGame.goForward();
        }
        String fen = boardHelper.getFEN();
        boardHelper.mGame.gotoNode(currentPly);
        return fen;
    }

    @Override
    public void onAnalysisUpdate(MoveAnalysis analysis) {

    }

    @Override
    public void setControlsEnabled(boolean showSpinner, boolean hideCross) {

    }
}
