/*
 * Keeps the base fragment's move logic but gates it, and turns several base hooks into no-ops.
 * Moves reach the base getMoveCode only when no BLE device is connected and the controller reports
 * the user's turn. Assist controls are hidden once the base view exists, and the resign dialog
 * replaces any dialog held in currentDialog.
 */
package com.dorvinex.chessapp.ui.boardscreen;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dorvinex.chessapp.ble.dfu.BleDeviceManager;
import com.dorvinex.chessapp.ui.GameActionDialog;

import java.util.List;

public class BoardFragment extends BaseBoardFragment
{
    /**
     * Blocks board moves while a BLE device is connected or when it is not the user's turn.
     */
    @Override
    protected short getMoveCode(byte isOpponentWhiteOrBlack, int from, int to) {
        final boolean isMyTurn = controller.isUserTurn();

        // The connection check comes first, so while a device is connected the result is 0 even on
        // the user's turn.
        if (BleDeviceManager.getInstance().isConnected())
        {
            return 0;
        }

        return isMyTurn ? super.getMoveCode(isOpponentWhiteOrBlack, from, to) : 0;
    }

    @Override
    protected List<Character> getSquareMoves(int row, int col) {
        return null;
    }

    @Override
    public void resetBoard() {
    }

    @Override
    public void setTurn(int side, boolean isMyTurn) {
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState
    ) {
        View ret = super.onCreateView(inflater, container, savedInstanceState);
        views.assistControls.setVisibility(View.GONE);

        return ret;
    }
    @Override
    protected void sendMoveCommand(List<Character> command) {
    }
    @Override
    public void showResignDialog(int socketStatus, int playerNumber) {
        // Dismissing an added dialog before creating the new one keeps at most one dialog from
        // this field on screen.
        if (currentDialog != null && currentDialog.isAdded()) {
            currentDialog.dismiss();
        }
        currentDialog = GameActionDialog.newInstance(socketStatus, playerNumber, controller.boardMinimized);
        currentDialog.show(getChildFragmentManager(), "resign_game_dialog");

    }

}
