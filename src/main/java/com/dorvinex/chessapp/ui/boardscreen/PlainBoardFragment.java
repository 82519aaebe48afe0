/*
 * Minimal board fragment that hides the title bar, message area, assist controls and list. The
 * move-code hook returns 0 and the square-move hook returns null, and the move-command, reset and
 * turn hooks do nothing, so input handling beyond the base class stays inert here.
 */
package com.dorvinex.chessapp.ui.boardscreen;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dorvinex.chessapp.ui.GameActionDialog;

import java.util.List;

public class PlainBoardFragment extends BaseBoardFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // return the UI created for this fragment
        View rootView = super.onCreateView(inflater, container, savedInstanceState);
        views.titleBar.setVisibility(View.GONE);
        views.userMessageLayout.setVisibility(View.GONE);
        // Unlike BoardFragment2, this fragment also hides the assist controls, so there are no
        // hint, threat or undo buttons.
        views.assistControls.setVisibility(View.GONE);
        views.recyclerView.setVisibility(View.GONE);

        return rootView;
    }

    @Override
    public void showResignDialog(int gameMode, int boardFlag) {
        // Any dialog still attached is dismissed first, so at most one resign dialog is shown
        // through currentDialog.
        if (currentDialog != null && currentDialog.isAdded()) {
            currentDialog.dismiss();
        }
        currentDialog = GameActionDialog.newInstance(gameMode, boardFlag, controller.boardMinimized);
        currentDialog.show(getChildFragmentManager(), "resign_game_dialog");
    }

    @Override
    protected short getMoveCode(byte tag, int side, int color) {
        return 0x00;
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

    @Override
    public void setTurn(int move, boolean isTurn) {

    }

}
