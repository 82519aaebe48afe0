package com.selmetec.squareoffpro;

/**
 * Board frame that sets a position up on a board that supports position setup: the FEN framed as
 * "7#<fen>*", the position frame of the board protocol.
 */
public class FenCommandBuilder {

    private static FenCommandBuilder instance;

    public static synchronized FenCommandBuilder getInstance() {
        if (instance == null) {
            instance = new FenCommandBuilder();
        }
        return instance;
    }

    public String buildCommand(String fen) {
        return "7#" + fen + "*";
    }
}
