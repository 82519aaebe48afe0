package com.selmetec.squareoffpro;

import com.selmetec.util.BoardStateUtil;

/**
 * What stands on the board, as the piece part of a FEN (a8 first), from a FEN or from the
 * board's status report, so that the two can be compared.
 */
public class BoardStateParser {
    private static final BoardStateParser instance = new BoardStateParser();

    public static BoardStateParser getInstance() {
        return instance;
    }

    /** Null for no FEN. */
    public String getBoardStateFromFen(String fen) {
        return fen == null ? null : fen.trim().split(" ")[0];
    }

    public String getBoardStateFromStatus(String status) {
        return BoardStateUtil.getInstance().parseStatus(status);
    }
}
