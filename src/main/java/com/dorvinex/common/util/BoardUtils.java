package com.dorvinex.common.util;

import java.util.Arrays;

/**
 * Helpers on 64-byte board arrays (index x + y * 8, a8 first as seen by white) holding
 * 10 * colour + piece: 11-16 white, 21-26 black (1 knight, 2 bishop, 3 rook, 4 queen, 5 pawn,
 * 6 king), 0 empty.
 */
public class BoardUtils {
    private static final String FEN_PIECES = " nbrqpk";

    public static boolean isWhitePiece(byte piece) {
        return piece > 10 && piece < 20;
    }

    public static byte[] copyBoard(byte[] board) {
        return Arrays.copyOf(board, board.length);
    }

    /** White pieces become black and black white, each on its own square. */
    public static byte[] invertColors(byte[] board) {
        byte[] out = new byte[board.length];
        for (int i = 0; i < board.length; i++) {
            out[i] = board[i] == 0 ? 0 : (byte) (isWhitePiece(board[i]) ? board[i] + 10 : board[i] - 10);
        }
        return out;
    }

    /** The board turned half round: a8 goes to h1. */
    public static byte[] flip(byte[] board) {
        byte[] out = new byte[board.length];
        for (int i = 0; i < board.length; i++) {
            out[board.length - 1 - i] = board[i];
        }
        return out;
    }

    /** The colour-reversed position: ranks mirrored top to bottom and the colours swapped. */
    public static byte[] mirror(byte[] board) {
        byte[] inverted = invertColors(board);
        byte[] out = new byte[board.length];
        for (int i = 0; i < board.length; i++) {
            out[(7 - i / 8) * 8 + i % 8] = inverted[i];
        }
        return out;
    }

    /**
     * The FEN of a board; side is "White" or "Black", castleMask has K=8 Q=4 k=2 q=1. A flipped
     * board is in the order it is shown, h1 first.
     */
    public static String toFen(String side, byte[] board, int moveNumber, byte castleMask, boolean flipped) {
        byte[] squares = flipped ? flip(board) : board;
        StringBuilder fen = new StringBuilder();
        for (int y = 0; y < 8; y++) {
            int empty = 0;
            for (int x = 0; x < 8; x++) {
                byte piece = squares[x + y * 8];
                if (piece == 0) {
                    empty++;
                    continue;
                }
                if (empty > 0) {
                    fen.append(empty);
                    empty = 0;
                }
                char c = FEN_PIECES.charAt(piece % 10);
                fen.append(isWhitePiece(piece) ? Character.toUpperCase(c) : c);
            }
            if (empty > 0) {
                fen.append(empty);
            }
            if (y < 7) {
                fen.append('/');
            }
        }
        fen.append("White".equals(side) ? " w " : " b ");
        String castles = ((castleMask & 8) != 0 ? "K" : "") + ((castleMask & 4) != 0 ? "Q" : "")
                + ((castleMask & 2) != 0 ? "k" : "") + ((castleMask & 1) != 0 ? "q" : "");
        fen.append(castles.isEmpty() ? "-" : castles).append(" - 0 ").append(moveNumber);
        return fen.toString();
    }
}
