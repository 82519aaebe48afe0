package com.selmetec.squareoffpro;

import com.selmetec.util.BoardStateUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Compares two board status strings (one character a square, in the board's order a8 first, as
 * MoveHelper makes them) and lists the squares that differ.
 */
public class BoardDiff {

    /** The differing squares as chesspresso square indexes, in the board's order. */
    public List<Integer> getChangedSquares(String boardStatus, String gameStatus) {
        List<Integer> changed = new ArrayList<>();
        int n = Math.min(boardStatus.length(), gameStatus.length());
        for (int i = 0; i < n; i++) {
            if (boardStatus.charAt(i) != gameStatus.charAt(i)) {
                changed.add(BoardStateUtil.getInstance().convertIndex(i));
            }
        }
        return changed;
    }
}
