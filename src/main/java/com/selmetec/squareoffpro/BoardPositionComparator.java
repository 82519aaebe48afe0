package com.selmetec.squareoffpro;

import java.util.ArrayList;
import java.util.List;

/**
 * The squares where the board differs from the position it should hold.
 */
public class BoardPositionComparator {

    /**
     * One entry per differing square of two board states (BoardStateParser): its name and what the
     * target state has there ('1' a piece, '0' none), e.g. "e4" + '1'. Empty when either state is
     * missing.
     */
    public List<String> getDifferentSquares(String boardState, String targetState) {
        List<String> diff = new ArrayList<>();
        if (boardState == null || targetState == null) {
            return diff;
        }
        for (int i = 0; i < Math.min(boardState.length(), targetState.length()); i++) {
            if (boardState.charAt(i) != targetState.charAt(i)) {
                diff.add("" + (char) ('a' + i % 8) + (8 - i / 8) + targetState.charAt(i));
            }
        }
        return diff;
    }
}
