package com.selmetec.squareoffpro;

import java.util.ArrayList;
import java.util.List;

/**
 * The squares where the board differs from the position it should hold.
 */
public class BoardPositionComparator {

    /**
     * One entry per differing square: its name and the piece letter the position wants there
     * ('.' for an empty square), e.g. "e2P" or "e4.". Empty when either state is missing.
     */
    public List<String> getDifferentSquares(String boardState, String targetState) {
        List<String> diff = new ArrayList<>();
        if (boardState == null || targetState == null) {
            return diff;
        }
        char[] board = expand(boardState), target = expand(targetState);
        for (int i = 0; i < 64; i++) {
            if (board[i] != target[i]) {
                diff.add("" + (char) ('a' + i % 8) + (8 - i / 8) + target[i]);
            }
        }
        return diff;
    }

    /** The 64 squares of a FEN piece part, a8 first, '.' for empty. */
    private static char[] expand(String placement) {
        char[] squares = new char[64];
        int i = 0;
        for (char c : placement.toCharArray()) {
            if (Character.isDigit(c)) {
                for (int n = c - '0'; n > 0 && i < 64; n--) {
                    squares[i++] = '.';
                }
            } else if (c != '/' && i < 64) {
                squares[i++] = c;
            }
        }
        while (i < 64) {
            squares[i++] = '.';
        }
        return squares;
    }
}
