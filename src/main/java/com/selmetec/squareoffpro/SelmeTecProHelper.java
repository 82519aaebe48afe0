package com.selmetec.squareoffpro;

/**
 * Board frames of the Pro board that the command senders do not build.
 */
public class SelmeTecProHelper {
    private static final SelmeTecProHelper instance = new SelmeTecProHelper();

    public static SelmeTecProHelper getInstance() {
        return instance;
    }

    /** The frame that gives the board a position to set up: "7#<fen>*". */
    public String toFen(String fen) {
        return "7#" + fen + "*";
    }
}
