/*
 * A board fragment that hides the call controls, answers call events on the UI thread and gates
 * move codes on the BLE link. The call connected and disconnected callbacks post empty runnables.
 * onCallError logs a "newcliententer" event and shows a dialog that cannot be cancelled, but only
 * while isActive is set. getMoveCode defers to the base only when no GATT connection is up and it
 * is the user's turn. Each resign dialog request replaces any dialog already shown.
 */
package com.dorvinex.chessapp.ui.boardscreen;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;

import com.valledor.chess.R;
import com.dorvinex.chessapp.ble.dfu.BleDeviceManager;
import com.dorvinex.chessapp.ui.AppDialogFragment;
import com.dorvinex.chessapp.ui.GameActionDialog;
import com.dorvinex.chessapp.util.AppUtils;

import java.util.HashMap;
import java.util.List;

public class ChessComBoardFragment extends BaseBoardFragment implements CallEventView {

    @Override
    public void onCallConnected() {

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {

            }
        });
    }

    @Override
    public void onCallDisconnected() {

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
            }
        });
    }

    @Override
    protected void sendMoveCommand(List<Character> moveCommand) {
    }

    @Override
    public void onCallError() {

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // When isActive is false nothing is logged or shown, so an error that arrives
                // while the fragment is inactive is dropped.
                if (isActive) {
                    HashMap<String, Object> newMap = new HashMap<>();
                    newMap.put("Error", "newcliententer");

                    AppUtils.logEventMap(getContext(), "chesscom", newMap);

                    DialogFragment dialog = AppDialogFragment.newInstance(ChessComBoardFragment.this, getString(R.string.another_login_title),
                            getString(R.string.another_login_message), R.string.btn_ok, -1, 5);
                    // Not cancelable, so the dialog stays until its button is pressed rather than
                    // closing on back or an outside touch.
                    dialog.setCancelable(false);
                    dialog.show(getChildFragmentManager(), "chess_com");
                }
            }
        });
    }

    @Override
    public void resetBoard() {
    }

    @Override
    public void setTurn(int side, boolean animate) {

    }

    @Override
    protected List<Character> getSquareMoves(int from, int type) {
        return null;
    }

    @Override
    protected short getMoveCode(byte toIndex, int piece, int side) {

        // Defaults to 0, which is returned whenever a board's GATT link is connected or it is not
        // the user's turn; for example, connected during the user's turn still gives 0.
        short delay = 0;

        boolean isUserTurn = controller.boardHelper.isUserTurn();
        BleDeviceManager bleDeviceManager = BleDeviceManager.getInstance();
        boolean isGattConnected = null != bleDeviceManager && bleDeviceManager.checkGattConnected();
        if (!isGattConnected) {
            if (isUserTurn) {
                delay = super.getMoveCode(toIndex, piece, side);
            }
        }
        return delay;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        views.callControls.setVisibility(View.GONE);
        return view;
    }

    @Override
    public void showResignDialog(int offerId, int from) {

        // Only a dialog that has been added is dismissed; the field is then overwritten by the new
        // instance.
        if (null != currentDialog && currentDialog.isAdded()) {
            currentDialog.dismiss();
        }

        currentDialog = GameActionDialog.newInstance(offerId, from, controller.boardMinimized);
        currentDialog.show(getChildFragmentManager(), "resign_game_dialog");
    }
}
