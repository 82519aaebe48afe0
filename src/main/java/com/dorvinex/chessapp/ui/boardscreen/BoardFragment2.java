/*
 * Board screen fragment used with AssistedGamePresenter. It hides the title bar, message area and
 * list, and leaves most board-driving hooks empty. Its view callbacks route back into the
 * presenter. showBoard and confirmExit pass the application to the controller's onApplicationReady
 * and requestHints, and showPlayerInfo draws the suggested move as a coloured arrow. setLoading
 * and hideBoard both pick a difficulty from the connected board and the stored app version, unless
 * the presenter reports gameFinished.
 */
package com.dorvinex.chessapp.ui.boardscreen;

import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dorvinex.chessapp.MyApplication;
import com.dorvinex.chessapp.ble.dfu.BleDeviceManager;
import com.dorvinex.chessapp.ble.dfu.BoardUtil;
import com.dorvinex.chessapp.ui.GameActionDialog;
import com.dorvinex.chessapp.util.AppUtils;
import com.dorvinex.common.controller.PgnParser;
import com.dorvinex.common.util.DebugLog;
import com.selmetec.ble.commands.BoardCommand;

import java.util.List;

public class BoardFragment2 extends BaseBoardFragment {
    /**
     * Copied from the presenter's gameFinished before each difficulty choice; while it is true the
     * difficulty is left unchanged.
     */
    private boolean hintsSuppressed;
    /**
     * Read once in onCreateView from the "version" preference, then parsed on every difficulty
     * check.
     */
    private String appVersion;

    AssistedGamePresenter assistedPresenter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Precondition: by this point the base class must have set controller to an
        // AssistedGamePresenter, or the cast throws.
        assistedPresenter = (AssistedGamePresenter) controller;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // return the UI created for this fragment
        View rootView = super.onCreateView(inflater, container, savedInstanceState);
        Log.d(TAG3, "onCreateView:");
        appVersion = AppUtils.getPref("version", getContext());
        views.titleBar.setVisibility(View.GONE);
        views.userMessageLayout.setVisibility(View.GONE);
        views.recyclerView.setVisibility(View.GONE);

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void showResignDialog(int gameMode, int boardFlag) {
        // Any dialog still attached is dismissed first, so currentDialog refers to at most one
        // visible resign dialog.
        if (currentDialog != null && currentDialog.isAdded()) {
            currentDialog.dismiss();
        }
        currentDialog = GameActionDialog.newInstance(gameMode, boardFlag, controller.boardMinimized);
        currentDialog.show(getChildFragmentManager(), "resign_game_dialog");
    }

    @Override
    public void setLoading(boolean loading) {
        super.setLoading(loading);
        if (controller instanceof AssistedGamePresenter) {
            hintsSuppressed = ((AssistedGamePresenter) controller).gameFinished;
        }
        if (!hintsSuppressed) {
            // Difficulty 8 is chosen only when a board is connected, the parsed version is at most
            // 401 and the board fails isSupportedBoard. For example, a version parsing to 401 on
            // such a board gives 8, while 402 gives 0.
            if (BleDeviceManager.getInstance() != null && BleDeviceManager.getInstance().isConnected() && BoardCommand.parseVersionNumber(appVersion) <= 401 && !BoardUtil.isSupportedBoard(BleDeviceManager.getInstance().connectedDevice)) {
                setDifficulty(8);
            } else {
                setDifficulty(0);
            }
        }
    }

    @Override
    public void hideBoard() {
        super.hideBoard();
        if (controller instanceof AssistedGamePresenter) {
            hintsSuppressed = ((AssistedGamePresenter) controller).gameFinished;
        }
        // Applies the same difficulty rule as setLoading, so hiding the board and a loading change
        // leave the same setting.
        if (!hintsSuppressed) {
            if (BleDeviceManager.getInstance() != null && BleDeviceManager.getInstance().isConnected() && BoardCommand.parseVersionNumber(appVersion) <= 401 && !BoardUtil.isSupportedBoard(BleDeviceManager.getInstance().connectedDevice)) {
                setDifficulty(8);
            } else {
                setDifficulty(0);
            }
        }
    }

    /**
     * Called from requestThreat. It re-runs the controller's application-ready step rather than
     * changing visibility here.
     */
    @Override
    public void showBoard() {
        MyApplication app = (MyApplication) getActivity().getApplication();
        controller.onApplicationReady(app);
    }

    @Override
    protected short getMoveCode(byte tag, int side, int color) {
        // Returns 0 whether or not a board is connected.
        short status = 0x00;
        if(BleDeviceManager.getInstance().isConnected()) {

        }

        return status;
    }

    @Override
    protected List<Character> getSquareMoves(int side, int color) {
       return null;
    }

    @Override
    protected void sendMoveCommand(List<Character> rankFile) {

    }

    @Override
    public void resetBoard() {

    }

    /**
     * Called from requestHint to start hint analysis through the controller.
     */
    @Override
    public void confirmExit() {
        MyApplication app = (MyApplication) getActivity().getApplication();
        controller.requestHints(app);
    }

   @Override
    public void setTurn(int move, boolean isTurn) {

    }

    @Override
    public void setPlyCount(int plyCount) {
        // Only logs the undo count that performUndo passes in; the screen is not updated.
        logDebug("onUndoClick: = " + plyCount);
    }

    @Override
    public void showPlayerInfo(final String lastMoveInfo, final boolean threatReason) {
        super.showPlayerInfo(lastMoveInfo, threatReason);

        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Paint arrowPaint;
                    arrowPaint = new Paint();
                    arrowPaint.setStyle(Paint.Style.FILL);
                    arrowPaint.setAntiAlias(true);
                    if (threatReason) {
                        arrowPaint.setColor(Color.parseColor("#BE9A9F")); // red
                    } else {
                        arrowPaint.setColor(Color.parseColor("#92DCA7")); // green
                    }
                    String fromS = lastMoveInfo.substring(0, 2);
                    int start = chesspresso.Chess.strToSqi(fromS);
                    String toS = lastMoveInfo.substring(2, 4);
                    int end = chesspresso.Chess.strToSqi(toS);

                    String moveString = fromS + " to " + toS;

                    // Reads the piece on the from square in the current position, where the
                    // suggested move has not been played yet.
                    int boardNo = getGame().getPosition().getStone(start);

                    getIconRes(boardNo);

                    views.moveText.setText(moveString);

                    // Squares are converted with the board's flip state, so the arrow stays
                    // correct when the board is shown from the other side.
                    int[] fromRankFile = PgnParser.squareToCoordinates(start, getBoardView().isFlipped());
                    int[] toRankFile = PgnParser.squareToCoordinates(end, getBoardView().isFlipped());
                    views.boardView.drawArrow(fromRankFile[0], fromRankFile[1],
                            toRankFile[0], toRankFile[1], 2, arrowPaint);
                }
            });
        }
    }

    @Override
    public void setHighlight(final int id, boolean flip) {
        super.setHighlight(id, flip);
    }

    // maps a piece code to its drawable resource, 0 if there is none
    private int getIconRes(int boardNo){
        // Codes from -6 to -1 and from 1 to 6 each map to their own resource; 0 and any value
        // outside that range give 0.
        int result = 0;
        switch(boardNo){
            case -6:
                result = 2131232563;
                break;
            case -5:
                result = 2131232567;
                break;
            case -4:
                result = 2131232568;
                break;
            case -3:
                result = 2131232571;
                break;
            case -2:
                result = 2131232557;
                break;
            case -1:
                result = 2131232564;
                break;
            case 1:
                result = 2131231026;
                break;
            case 2:
                result = 2131231016;
                break;
            case 3:
                result = 2131231029;
                break;
            case 4:
                result = 2131231028;
                break;
            case 5:
                result = 2131231027;
                break;
            case 6:
                result = 2131231025;
                break;
            default:
                result = 0;

        }
        return result;
    }

    @Override
    public void setBoardEnabled(boolean enabled) {
        super.setBoardEnabled(enabled);
    }

    public void logDebug(String m) {
        DebugLog.getInstance().log(m);
    }

    private static final String TAG3 = "w";


}
