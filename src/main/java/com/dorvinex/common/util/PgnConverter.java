/*
 * Checks a FEN by parsing it, then wraps it in a PGN with SetUp and FEN headers and no moves.
 */
package com.dorvinex.common.util;

import chesspresso.position.Position;

/**
 * Turns a set-up position into a PGN game that starts from it.
 */
public class PgnConverter {

    public static class ConversionException extends Exception {
        public ConversionException(String message) {
            super(message);
        }
    }

    public static String fenToPgn(String fen) throws ConversionException {
        try {
            // Parsed only to reject bad input; the position object is discarded.
            new Position(fen, false);
        } catch (RuntimeException e) {
            throw new ConversionException("bad FEN " + fen + ": " + e.getMessage());
        }
        return "[SetUp \"1\"]\n[FEN \"" + fen + "\"]\n\n*\n";
    }
}
