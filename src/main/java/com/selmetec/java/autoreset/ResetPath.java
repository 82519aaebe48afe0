package com.selmetec.java.autoreset;

/**
 * The way a piece goes back on the board when a move is taken back: its squares in order, from
 * the square the piece stands on to the square it came from.
 */
public class ResetPath {

    /** One square of the path. */
    public static class Step {
        public final AutoResetModels.Square square;

        public Step(AutoResetModels.Square square) {
            this.square = square;
        }
    }
}
