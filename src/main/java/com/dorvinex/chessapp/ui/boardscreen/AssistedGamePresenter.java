/*
 * Drives an assisted game screen where the player spends wallet coins on a hint or a threat and
 * can take moves back. Button clicks in onViewClicked go to performUndo, requestThreat or
 * requestHint. The hint and threat paths only set the hintActive or threatActive flag and ask the
 * view to start analysis. The result arrives later in onAnalysisUpdate, which fetches the wallet
 * before processWalletAnalysis decides whether to show it and charge for it. Undo restarts engine
 * analysis on the current position, then syncs the physical board through sendMoveToDevice, which
 * reports the outcome to onMoveSent.
 */
package com.dorvinex.chessapp.ui.boardscreen;

import android.view.View;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.valledor.chess.R;
import com.dorvinex.analysis.MoveAnalysis;
import com.dorvinex.chessapp.MyApplication;
import com.dorvinex.chessapp.ble.dfu.BleDeviceManager;
import com.dorvinex.chessapp.ble.dfu.BoardUtil;
import com.dorvinex.chessapp.pojo.GamePlay;
import com.dorvinex.chessapp.ui.MainActivity;
import com.dorvinex.chessapp.util.AppUtils;
import com.dorvinex.common.controller.PgnParser;
import com.selmetec.analysis.AnalysisHelper;
import com.selmetec.ble.commands.BoardCommand;
import com.selmetec.ble.commands.BoardCommandSink;
import com.selmetec.squareoffpro.ProBoardHelper;
import com.selmetec.wallet.WalletManager;
import com.squareoffnow.wallet.model.Wallet;

import java.util.List;

class AssistedGamePresenter extends BoardGamePresenter {

    private int maxHints = 0;
    /**
     * Counts undos since the last take-back that did not reach the device, because
     * onMoveSent(false) sets it back to 0.
     */
    private int undoStep = 0;
    /**
     * Incremented in showAnalysisResult each time a result is shown with that mode active, even
     * when no charge follows.
     */
    private int hintCount;
    private int threatCount;
    /**
     * Reloaded in afterUndo from the board helper's pending-reset state, and set to true in
     * sendMoveToDevice when a take-back is pushed; its final value goes to onMoveSent.
     */
    public boolean moveSent;
    /**
     * Set only after a hint was charged, which blocks a second hint until onTurnChanged(true)
     * clears it; threatUsed works the same way for threats.
     */
    public boolean hintUsed;
    public boolean threatUsed;
    /**
     * Selects which mode the next analysis result is for; requestHint and requestThreat each set
     * one flag and clear the other, and an undo charge clears both.
     */
    private boolean hintActive;
    private boolean threatActive;

    /**
     * Set by onGameAborted; BoardFragment2 reads it and stops changing the difficulty once it is
     * true.
     */
    public boolean gameFinished;
    public AssistedGamePresenter(BoardView boardView, GamePlay gamePlay) {
        super(boardView, gamePlay);

    }

    /**
     * Records the action and restarts engine analysis from the current position with the stored
     * move hashes. It then bumps undoStep for the view and syncs the board in afterUndo.
     */
    private void performUndo() {
        saveAction("undo");
        chesspresso.position.Position position = boardHelper.mGame.getPosition();
        AppUtils.log("pos = " + position);

        AnalysisHelper.getInstance();
        List<Long> keys = EngineController.getInstance().getMoveHashes();
        EngineController.getInstance().startAnalysis(position.getToPlay(), 0, keys,
                isUserTurn(), boardHelper.getLastPly());

        // The view gets the new count before afterUndo runs. If the take-back is not sent,
        // onMoveSent(false) resets the count to 0 afterwards.
        undoStep++;
        view.setPlyCount(undoStep);
        afterUndo();
    }

    private void afterUndo() {
        AnalysisHelper.getInstance().resetState(dfuConnected, boardMode);
        // If a reset is already pending on the board and a device is connected, the user only gets
        // a toast and nothing more is sent; otherwise the current game goes to sendMoveToDevice.
        moveSent = ProBoardHelper.getInstance().isResetPending();
        if (moveSent && dfuConnected) {
            Toast.makeText(context, R.string.undo_used_message, Toast.LENGTH_SHORT).show();

        } else {
            sendMoveToDevice(boardHelper.mGame);
        }
        AppUtils.log("after undo pos = " + boardHelper.mGame.getPosition());
    }

    private void setupBoardIcons() {

        // 20 dp is converted to pixels and used as both the width and the height for the highlight
        // and the move animation.
        int size = (int) AppUtils.dpToPx(20, context);

        view.highlightSquare(size, size);
        view.animateMove(size, size);

        view.setProgress(R.drawable.ic_board_indicator_for_black_bg);
        view.setScore(R.drawable.ic_profile_board_icon);

    }

    /**
     * Returns false only when the connected device passes the board-type check and statsTracker is
     * non-null; in every other case the hint, threat and undo buttons are acted on.
     */
    private boolean canUseControls() {
        boolean allow = !(BoardUtil.isSwapNeoOrSelmeTecPro(BleDeviceManager.getInstance().connectedDevice)
                && !(statsTracker == null));
        return allow;
    }

    /**
     * Works only on the user's turn. On the view, confirmExit asks the controller for hints, and
     * the analysis then comes back through onAnalysisUpdate.
     */
    private void requestHint() {
        if (isUserTurn()) {
            saveAction("toggle");
            view.confirmExit();
            threatActive = false;
            hintActive = true;
        } else {
            Toast.makeText(context, R.string.hint_turn_error, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Works only on the user's turn. On the view, showBoard re-runs the controller's
     * application-ready step, and the result is charged as a threat because threatActive is now
     * true.
     */
    private void requestThreat() {
        if (isUserTurn()) {
            view.showBoard();
            threatActive = true;
            hintActive = false;

        } else {
            Toast.makeText(context, R.string.threat_turn_error, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void showStatus(String status) {
    }

    @Override
    public void onAttachApplication(MyApplication application) {
        super.onAttachApplication(application);
        // With a board connected the on-screen board is hidden; without one, the loading state
        // follows whose turn it is. The PGN is shown in both cases.
        view.showResult("On the board game only", 0, null);
        if (dfuConnected) {
            // hide chessboard
            view.hideBoard();
        } else {
            view.setLoading(isUserTurn());
        }
        view.showPgn(PgnParser.toPgn(boardHelper.mGame));
    }

    @Override
    public void setControlsEnabled(boolean enabled, boolean informUser) {
    }

    @Override
    protected void refreshBoardView() {
        super.refreshBoardView();
    }

    /**
     * Debits the player's wallet, tagging the charge with the reason and the game's challenge id.
     * This presenter is the callback, and its onWallet does nothing.
     */
    protected void chargeWallet(String reason, int points) {

        WalletManager.getInstance().debit(points,
                2, player, context, reason, this,
                gamePlay.challengeId);
    }

    @Override
    public void onClockReset() {

    }

    @Override
    public void onClockResumed() {

    }

    @Override
    public void onViewClicked(View view) {

        // The base class handles every click first; the assist buttons are acted on only when
        // canUseControls allows.
        super.onViewClicked(view);
        if (canUseControls()) {
            if (view.getId() == R.id.undobtn) {
                // user pressed undo button
                performUndo();

            } else if (view.getId() == R.id.threatbtn) {
                logMessage("show threat");
                saveAction("threat");
                requestThreat();

            }  else if(view.getId() == R.id.hintbtn) {
                saveAction("hint");
                requestHint();

            }

        }
    }

    /**
     * The wallet is fetched asynchronously. The analysis is judged in the callback as a non-undo
     * use, so it is shown only if the balance covers the points.
     */
    protected void checkWalletThenAnalyze(final MoveAnalysis analysis, final int points) {

        WalletManager.getInstance().fetchWallet(player,
                new WalletManager.WalletListener() {
                    @Override
                    public void onWallet(Wallet wallet) {
                        processWalletAnalysis(wallet, analysis, false, points);
                    }
                }, context);
    }

    public void onBoardRefresh() {
        hideProgress();
    }

    @Override
    public void onTurnChanged(boolean reset) {
        super.onTurnChanged(reset);
        // Only a reset turn change re-enables hint and threat; an ordinary turn change keeps both
        // blocked once used.
        if (reset) {
            hintUsed = false;
            threatUsed = false;
        }
    }

    @Override
    public void onAnalysisUpdate(final MoveAnalysis alt) {
        // Every analysis result costs 10 coins. For example, a wallet with 9 coins shows nothing
        // and is not charged.
        checkWalletThenAnalyze(alt, 10);
    }

    /**
     * Does nothing when the coins are below the points. An undo clears both modes and charges.
     * Otherwise threat is checked before hint, so when both flags are true only the threat is
     * shown.
     */
    protected void processWalletAnalysis(Wallet wallet, MoveAnalysis alt, boolean onUndo, int points) {
        if (wallet.getCoins() >= points) {
            if (onUndo) {
                hintActive = false;
                threatActive = false;
                chargeWallet("undo", points);
            } else {
                // both not allowed in the same move
                if (!threatUsed && threatActive) {
                    view.setMoveTime(R.string.threat_used_message);
                    showAnalysisResult(alt, 10);
                } else if (!hintUsed && hintActive) {
                    view.setMoveTime(R.string.hint_used_message);
                    showAnalysisResult(alt, 10);
                }
            }
        }
    }

    /**
     * Draws the best move when there is an analysis and counts the use. It charges only when a
     * best move exists, then marks the mode as used so processWalletAnalysis will not show it
     * again before a reset.
     */
    private void showAnalysisResult(MoveAnalysis alt, int points) {
        if (alt != null) {
            view.showPlayerInfo(alt.bestMove, threatActive);
        }
        if (threatActive) {
            threatCount++;
        } else if (hintActive) {
            hintCount++;
        }
        if (alt != null && alt.bestMove != null) {
            // The charge reason follows the active mode, with threat taking precedence over hint.
            chargeWallet(threatActive ? "threat" : "hint", points);

            if (threatActive) {
                threatUsed = true;
            } else if (hintActive) {
                hintUsed = true;
            }
        }
    }

    boolean isEngineTurn() {
        return false;
    }

    @Override
    public void onWallet(Wallet wallet) {

    }

    @Override
    public String getTitle() {
        return null;
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        setupBoardIcons();
    }

    @Override
    public void onPromotionChosen(int pos, String name) {

    }

    @Override
    String getPgn() {
        return null;
    }

    @Override
    boolean isReplayMode() {
        // Replay mode is on exactly while a board is connected.
        return dfuConnected;
    }

    @Override
    protected void attachGamePlay(GamePlay gamePlay, BaseBoardFragment fragment) {
        super.attachGamePlay(gamePlay, fragment);
        handleGameStart(gamePlay, fragment);
    }

    private void handleGameStart(GamePlay gamePlay, BaseBoardFragment fragment) {


    }

    @Override
    protected void onMoveSent(boolean moveSentToDevice) {
        super.onMoveSent(moveSentToDevice);
        // A take-back that did not reach the device clears the undo count.
        if (!moveSentToDevice) {
            undoStep = 0;
        }
    }

    /**
     * Pushes the rewound game to the board. When gamePlay.mode is 11, the take-back is shown on
     * the board as a reset command or as LED paths. Otherwise a connected board gets a manual
     * take-back prompt. Every path then reports moveSent, sends the FEN position and updates the
     * move count.
     */
    private void sendMoveToDevice(chesspresso.game.Game move) {
        if (gamePlay.mode == 11) {
            AnalysisHelper analysisHelper = AnalysisHelper.getInstance();
            // Boards that pass this check get a single command, the first reset move
            // ProBoardHelper computes. Other connected boards get LED patterns along the take-back
            // path instead.
            if (BoardUtil.isSwapNeoOrSelmeTecPro(BleDeviceManager.getInstance().connectedDevice)) {
                // A game with no plies sends no take-back, and moveSent keeps the value afterUndo
                // gave it.
                if (move.getTotalNumOfPlies() > 0) {
                    moveSent = true;
                    List<ProBoardHelper.ResetMove> moves = ProBoardHelper.getInstance().getResetMoves(isUserTurn(), move);

                    ProBoardHelper.ResetMove selected = moves.get(0);

                    BoardCommandSink sink = BoardCommand.selectCommandForVersion(MainActivity.defaultLabel);
                    sink.sendResetMove(moves.get(0).command, true);


                }
            } else {
                if (BleDeviceManager.getInstance().isConnected()) {
                    if (move.getTotalNumOfPlies() > 0) {
                        moveSent = true;
                        List<List<com.selmetec.java.autoreset.ResetPath.Step>> moveList = analysisHelper.getTakeBackPath(isUserTurn(), move);
                        String doubleBackwardLeds = null;
                        String singleBackwardLeds = null;

                        com.selmetec.java.BoardBrain brain = com.selmetec.java.BoardBrain.getInstance();
                        // Neo and swap boards get only a single LED set built by AutoResetDevice,
                        // with the double set left null. Other boards get both sets from
                        // BoardBrain.
                        if (BoardUtil.isNeoBoard(BleDeviceManager.getInstance().connectedDevice) || (BoardUtil.isSwapBoard(BleDeviceManager.getInstance().connectedDevice))) {
                            com.selmetec.java.autoreset.AutoResetDevice device = new com.selmetec.java.autoreset.AutoResetDevice();
                            singleBackwardLeds = device.getLeds(moveList);
                        } else {
                            doubleBackwardLeds = brain.getDoubleBackwardLeds(moveList);
                            singleBackwardLeds = brain.getSingleBackwardLeds(moveList);
                        }


                        BoardCommand.selectCommandForVersion(MainActivity.defaultLabel).showLeds(doubleBackwardLeds, singleBackwardLeds);

                    }
                }
            }
        } else {
            // With a board connected the user is asked to take back by hand and moveSent keeps its
            // value. Without a connection moveSent is cleared, so onMoveSent resets undoStep.
            if (dfuConnected) {
                Toast.makeText(context, context.getString(R.string.take_back_manually),
                        Toast.LENGTH_LONG).show();
            } else {
                // device doesn't handle take back
                moveSent = false;
            }
        }
        // This is reached on every path and reports whether the move reached the device.
        onMoveSent(moveSent);

        BoardCommandSink sink = BoardCommand.selectCommandForVersion(MainActivity.defaultLabel);
        // When move.getLastMove() is null, the position is sent with fixed extra data instead of data built
        // from the last move.
        if (move.getLastMove() != null) {
            String extraData = ProBoardHelper.getInstance().buildMoveData(move.getLastMove(), boardHelper.getLastMoveToSend(move));
            sink.sendPosition(move.getPosition().getFEN(), extraData);
        } else {
            sink.sendPosition(move.getPosition().getFEN(), "P5264");
        }
        // The move count is reported from the rewound game's total plies.
        onMoveCountChanged(move.getTotalNumOfPlies());
    }

    @Override
    public void onGameAborted() {
        super.onGameAborted();
        gameFinished = true;
    }

}
