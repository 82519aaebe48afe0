/*
 * Presenter for a game against the engine, taking its PGN from an EngineGamePlay. With a board
 * connected the on-screen board is hidden and the screen is in replay mode. Wallet, analysis,
 * promotion and clock callbacks are ignored, hints and undo are refused, and moves from both the
 * board and the app are allowed. getFen rewinds the game and replays it to the stored last ply,
 * and getTitle builds the title from the game result and the engine level.
 */
package com.dorvinex.chessapp.ui.boardscreen;

import android.text.TextUtils;

import androidx.fragment.app.Fragment;

import com.valledor.chess.R;
import com.dorvinex.analysis.MoveAnalysis;
import com.dorvinex.chessapp.MyApplication;
import com.dorvinex.chessapp.pojo.EngineGamePlay;
import com.dorvinex.chessapp.pojo.GamePlay;
import com.dorvinex.chessapp.pojo.LocalPlayer;
import com.dorvinex.chessapp.ui.MainActivity;
import com.selmetec.ble.commands.BoardCommand;
import com.selmetec.ble.commands.BoardCommandSink;
import com.selmetec.ble.commands.ProCommandSender;
import com.squareoffnow.wallet.model.Wallet;

public class EngineBoardPresenter extends BoardGamePresenter {

    public EngineBoardPresenter(BoardView boardFragment, GamePlay gamePlay) {
        super(boardFragment, gamePlay);

    }

    void sendLiveGame(boolean offline) {

            BoardCommandSink sink = BoardCommand.selectCommandForVersion(MainActivity.defaultLabel);
            // The same live-game event is sent whatever offline is, through the sink chosen for
            // the current label.
            sink.sendGameCommand(ProCommandSender.GameEvent.liveGame, null);


    }

    @Override
    public void onAttachApplication(MyApplication application) {
        super.onAttachApplication(application);
        if (dfuConnected) {
            // hide chessboard
            view.hideBoard();
        } else {
            view.setLoading(isUserTurn());
        }
    }

    @Override
    public void setControlsEnabled(boolean enabled, boolean informUser) {

    }

    @Override
    protected void refreshBoardView() {
        // Redraws through refreshBoard directly; the base implementation is not called.
        refreshBoard();

    }

    @Override
    public void onWallet(Wallet wallet) {
        // ignore
    }

    @Override
    public void onClockReset() {

    }

    @Override
    public void onClockResumed() {

    }

    @Override
    protected String getFen() {
        // The FEN is read from the replayed position, so it matches mLastPly rather than wherever
        // the game cursor was before.
        int ply = boardHelper.mLastPly;
        // After gotoStart, goForward is called once per ply in mLastPly. For example, 3 gives three calls. Zero
        // or a negative value gives none. The game is left at the position the FEN was read from.
        boardHelper.mGame.gotoStart();
        // step forward to the last ply
        while( ply > 0 ) {
            boardHelper.mGame.goForward();
            ply--;
        }
        return boardHelper.getFEN();
    }

    @Override
    public void hideProgress() {
        super.hideProgress();
        // After the base hides the progress, the board helper is told that the move was played on
        // the physical board.
        boardHelper.onMovePlayedOnBoard();
    }

    @Override
    public void onAnalysisUpdate(MoveAnalysis alternate) {
        // ignore
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        // The view is refreshed as soon as a fragment attaches, so it shows the current position
        // straight away.
        super.onAttachFragment(fragment);
        // populate the view
        refreshBoardView();
    }

    @Override
    public void onPromotionChosen(int pos, String name) {
        // ignore
    }

    protected boolean isHintAllowed() {
        return false;
    }

    protected boolean isUndoAllowed() {
        return false;
    }

    protected boolean allowsBoardMoves() {
        return true;
    }

    protected boolean allowsAppMoves() {
        return true;
    }

    @Override
    public void showStatus(String status) {
        // ignore
    }

    @Override
    protected void attachGamePlay(GamePlay gamePlay, BaseBoardFragment fragment) {
        super.attachGamePlay(gamePlay, fragment);
    }

    boolean isEngineTurn() {
        return false;
    }

    @Override
    String getPgn() {
        // Precondition: gamePlay must be an EngineGamePlay, or the cast throws.
        return ((EngineGamePlay) gamePlay).pgn;
    }

    /** With a board connected the game is played on it and the screen shows the clocks. */
    @Override
    boolean isReplayMode() {
        return dfuConnected;
    }

    @Override
    public String getTitle() {
        // When both players have a non-zero userType only the result text is returned; otherwise
        // the engine level is prefixed. An empty result text falls back to the aborted string in
        // both branches.
        int resultCode = boardHelper.mGame.getResult();
        if(gamePlay.black.userType != 0 && gamePlay.white.userType != 0) {
            String result = getResultText(resultCode);
            if (TextUtils.isEmpty(result)) {
                result = context.getString(R.string.aborted);
            }
            return result;
        } else {
            LocalPlayer localPlayer;
            // Black's level is shown only when the user is white and black has userType 0; in
            // every other case white's difficulty is used.
            if(gamePlay.isUserWhite && gamePlay.black.userType == 0){
                localPlayer = gamePlay.black;
            } else {
                localPlayer = gamePlay.white;
            }
            String result = getResultText(resultCode);
            if (TextUtils.isEmpty(result)) {
                result = context.getString(R.string.aborted);
            }
            // Difficulty 1000 gives the auto label; any other value is formatted into
            // level_chosen. For example, 5 gives that string with 5, then " - " and the result.
            return (localPlayer.difficulty == 1000 ?
                    context.getString(R.string.auto_ai) :
                    context.getString(R.string.level_chosen, localPlayer.difficulty)) + " - " +
                    result;
        }

    }

}
