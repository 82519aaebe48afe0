package com.selmetec.squareoffpro;

import com.selmetec.util.BoardStateUtil;

/**
 * Where pieces stand, as a board status (MoveHelper's: a character a square, a8 first, '1' for a
 * piece, '0' for none), from a FEN or from the board's status report, so that the two can be
 * compared.
 */
public class BoardStateParser {
    private static final BoardStateParser instance = new BoardStateParser();

    public static BoardStateParser getInstance() {
        return instance;
    }

    /** Null for no FEN. */
    public String getBoardStateFromFen(String fen) {
        return fen == null ? null : MoveHelper.getInstance().fenToBoardStatus(fen);
    }

    public String getBoardStateFromStatus(String status) {
        return MoveHelper.getInstance().normalizeBoardStatus(BoardStateUtil.getInstance().parseStatus(status));
    }
}
