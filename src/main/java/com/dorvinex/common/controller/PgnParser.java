package com.dorvinex.common.controller;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;

import chesspresso.Chess;
import chesspresso.game.Game;
import chesspresso.move.Move;
import chesspresso.pgn.PGNReader;
import chesspresso.pgn.PGNSyntaxError;
import chesspresso.pgn.PGNWriter;
import chesspresso.position.Position;
import com.dorvinex.common.views.BaseBoardView;

/**
 * PGN and FEN helpers on top of chesspresso. Board arrays are 64 bytes in screen order as seen by
 * white (index x + y * 8, a8 first, h1 last), holding 10 * colour + piece: 11-16 white, 21-26
 * black (1 knight, 2 bishop, 3 rook, 4 queen, 5 pawn, 6 king), 0 empty.
 */
public class PgnParser {

    /**
     * Reads the first game of a PGN text, left at its start position. A text without any game
     * gives a new game from the standard start.
     */
    public static Game parse(String pgn) throws PGNSyntaxError, IOException {
        Game game = new PGNReader(new StringReader(pgn), "pgn").parseGame();
        return game != null ? game : new Game();
    }

    public static Game parseGame(String pgn) throws PGNSyntaxError, IOException {
        return parse(pgn);
    }

    public static Game parsePgn(String pgn) throws PGNSyntaxError, IOException {
        return parse(pgn);
    }

    public static String toPgn(Game game) {
        StringWriter out = new StringWriter();
        new PGNWriter(out).write(game);
        return out.toString();
    }

    public static String toPgnString(Game game) {
        return toPgn(game);
    }

    /** The board array of a FEN; throws IllegalArgumentException for a bad FEN. */
    public static byte[] fenToBoard(String fen) {
        Position position = new Position(fen, false);
        byte[] board = new byte[64];
        for (int sqi = 0; sqi < 64; sqi++) {
            int stone = position.getStone(sqi);
            if (stone != Chess.NO_STONE) {
                board[Chess.sqiToCol(sqi) + (7 - Chess.sqiToRow(sqi)) * 8] = (byte) ((Chess.stoneToColor(stone) + 1) * 10 + Chess.stoneToPiece(stone));
            }
        }
        return board;
    }

    public static byte[] parseAndgetSquare(String fen) {
        return fenToBoard(fen);
    }

    /**
     * Draws the game's current position on the board view when show is set. With inViewOrientation
     * the board is turned for a flipped view, since the view draws its array in screen order.
     */
    public static void loadGameOnBoard(Game game, boolean inViewOrientation, BaseBoardView boardView, boolean show) {
        if (!show) return;
        byte[] board = fenToBoard(game.getPosition().getFEN());
        if (inViewOrientation && boardView.isFlipped()) {
            byte[] turned = new byte[64];
            for (int i = 0; i < 64; i++) turned[i] = board[63 - i];
            board = turned;
        }
        boardView.setPosition(board);
    }

    /** {column from the left, row from the top} of a square on a board drawn flipped or not. */
    public static int[] squareToCoordinates(int sqi, boolean flipped) {
        int col = Chess.sqiToCol(sqi), row = 7 - Chess.sqiToRow(sqi);
        return flipped ? new int[]{7 - col, 7 - row} : new int[]{col, row};
    }

    /**
     * For a board move such as "e7e8" (a fifth letter may name the piece, else a queen): the legal
     * promotion move it makes in the game's current position, in chesspresso's short move form
     * held in a char (for Move.isPromotion); '\0' when the move is no legal promotion.
     */
    public static char getPromotionPiece(Game game, String move) {
        int promo = move.length() > 4 ? Chess.charToPiece(move.charAt(4)) : Chess.QUEEN;
        short promotion = game.getPosition().getMove(Chess.strToSqi(move.substring(0, 2)), Chess.strToSqi(move.substring(2, 4)), promo);
        return Move.isPromotion(promotion) ? (char) promotion : '\0';
    }
}
