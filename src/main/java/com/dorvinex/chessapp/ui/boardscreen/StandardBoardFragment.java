package com.dorvinex.chessapp.ui.boardscreen;

import java.util.Collections;
import java.util.List;

import chesspresso.Chess;
import chesspresso.move.Move;

/**
 * The board screen for a game against the engine: screen moves only on the user's
 * turn, and the opponent's last move lit on a connected board.
 */
public class StandardBoardFragment extends BaseBoardFragment {

    @Override
    protected short getMoveCode(byte stone, int fromSqi, int toSqi) {
        return controller.isUserTurn() ? super.getMoveCode(stone, fromSqi, toSqi) : 0;
    }

    /**
     * The game's last move when it started on this square (row counted from the top).
     */
    @Override
    protected List<Character> getSquareMoves(int col, int row) {
        Move last = getGame().getLastMove();
        if (last == null || last.getFromSqi() != Chess.coorToSqi(col, 7 - row)) {
            return null;
        }
        return Collections.singletonList((char) last.getShortMoveDesc());
    }

    @Override
    public void resetBoard() {
    }

    @Override
    public void setTurn(int side, boolean myTurn) {
    }
}
