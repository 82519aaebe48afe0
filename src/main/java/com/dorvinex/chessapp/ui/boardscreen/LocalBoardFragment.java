/*
 * A board fragment for local play that turns off most per-move board behaviour. Clock updates,
 * board reset and turn changes are ignored, getSquareMoves returns null and getMoveCode returns 0.
 * Its view hides the battery icon, country flag, chat indicator and call controls. A resign
 * request replaces any added dialog with a new GameActionDialog.
 */
package com.dorvinex.chessapp.ui.boardscreen;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dorvinex.chessapp.ui.GameActionDialog;

import java.util.List;

public class LocalBoardFragment extends BaseBoardFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void setClock(long whiteTimeMs, long blackTimeMs) {
        // Do nothing
    }

    @Override
    public void resetBoard() {
        // Do nothing
    }

    @Override
    public void setTurn(int side, boolean animate) {

    }

    @Override
    protected List<Character> getSquareMoves(int square, int side) {
        return null;
    }

    @Override
    protected short getMoveCode(byte toIndex, int piece, int side) {
        return 0;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        views.batteryIcon.setVisibility(View.GONE);
        views.countryFlag.setVisibility(View.GONE);
        views.chatIndicator.setVisibility(View.GONE);
        views.callControls.setVisibility(View.GONE);
        return view;
    }

    @Override
    public void showResignDialog(int offerId, int from) {

        // The previous dialog is dismissed only if it is added; the new one then takes its place
        // in currentDialog.
        if (null != currentDialog && currentDialog.isAdded()) {
            currentDialog.dismiss();
        }

        currentDialog = GameActionDialog.newInstance(offerId, from, controller.boardMinimized);
        currentDialog.show(getChildFragmentManager(), "resign_game_dialog");
    }
}
