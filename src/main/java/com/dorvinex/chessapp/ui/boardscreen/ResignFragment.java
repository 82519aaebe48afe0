/*
 * A board fragment whose hint, undo, draw and assist controls are hidden. Move sending, square
 * moves, move codes, turns and board reset do nothing. The resign dialog is the one working
 * action.
 */
package com.dorvinex.chessapp.ui.boardscreen;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dorvinex.chessapp.ui.GameActionDialog;

import java.util.List;

public class ResignFragment extends BaseBoardFragment {
    @Override
    public void resetBoard() {
    }


    @Override
    public void showResignDialog(int side, int state) {
        // Only one dialog is kept: an earlier one still attached is dismissed before a new one is
        // shown under the tag "resign_game_dialog".
        if (null != currentDialog && currentDialog.isAdded()) {
            currentDialog.dismiss();
        }
        // The dialog gets the side, the state and whether the controller's board is minimized.
        currentDialog = GameActionDialog.newInstance(side, state, controller.boardMinimized);
        currentDialog.show(getChildFragmentManager(), "resign_game_dialog");
    }

    @Override
    protected void sendMoveCommand(List<Character> dataSend) {
    }

    @Override
    protected List<Character> getSquareMoves(int xFrom, int yFrom) {
        return null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The parent builds the view first, so the views holder is filled before its buttons are
        // hidden.
        View view = super.onCreateView(inflater, container, savedInstanceState);
        views.hintButton.setVisibility(View.GONE);
        views.undoButton.setVisibility(View.GONE);
        views.drawButton.setVisibility(View.GONE);
        views.assistControls.setVisibility(View.GONE);
        return view;
    }

    @Override
    public void setTurn(int side, boolean updateGesture) {

    }

    @Override
    protected short getMoveCode(byte board, int fromSquares, int toSquares) {
        return 0;
    }
}
