package com.selmetec.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Turns the differing squares of a board setup (BoardPositionComparator) into what the board and
 * the screen show.
 */
public class BoardUtill {
    public static final BoardUtill instance = new BoardUtill();

    /** The squares one after the other for the board's LEDs, e.g. "e2e4"; "" for none. */
    public String getSquareString(List<String> diff) {
        StringBuilder squares = new StringBuilder();
        for (String square : diff) {
            squares.append(square, 0, 2);
        }
        return squares.toString();
    }

    /** The squares that still need their piece put on them. */
    public List<String> getPiecenSquare(List<String> diff) {
        List<String> squares = new ArrayList<>();
        for (String square : diff) {
            if (square.charAt(2) != '0') {
                squares.add(square.substring(0, 2));
            }
        }
        return squares;
    }
}
