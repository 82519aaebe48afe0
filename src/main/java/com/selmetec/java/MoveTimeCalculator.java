package com.selmetec.java;

import chesspresso.Chess;
import chesspresso.position.Position;

/**
 * How long a self-moving board takes to make a move: its arm travels from where the last move
 * ended to the piece, takes a captured piece off the board first, then carries the piece.
 */
public class MoveTimeCalculator {
    private static final int BASE_MS = 2000, PER_SQUARE_MS = 400, CAPTURE_MS = 3000;

    /**
     * lastToSqi: where the previous move ended (the arm's place). The positions are the ones the
     * move led from and to; they do not change the time.
     */
    public static int calculate(int lastToSqi, int fromSqi, int toSqi, boolean capturing, Position before, Position after) {
        int travel = distance(lastToSqi, fromSqi) + distance(fromSqi, toSqi);
        return BASE_MS + travel * PER_SQUARE_MS + (capturing ? CAPTURE_MS : 0);
    }

    private static int distance(int a, int b) {
        return Math.abs(Chess.sqiToCol(a) - Chess.sqiToCol(b)) + Math.abs(Chess.sqiToRow(a) - Chess.sqiToRow(b));
    }
}
