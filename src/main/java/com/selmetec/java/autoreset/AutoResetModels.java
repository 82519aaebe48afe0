package com.selmetec.java.autoreset;

/**
 * Models of the self-moving board's paths.
 */
public class AutoResetModels {

    /** A square by row (0 = rank 1) and column (0 = file a). */
    public static class Square {
        public final int row, col;

        public Square(int row, int col) {
            this.row = row;
            this.col = col;
        }
    }
}
