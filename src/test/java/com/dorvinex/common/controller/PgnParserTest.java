/*
 * Checks PgnParser on one short game with a promotion and castling on both sides. It reads the
 * game, finds promotion moves, writes it back and reads it again to the same final FEN. It then
 * checks how fenToBoard lays out a board, and that an illegal move, an unterminated tag and a bad
 * FEN each throw.
 */
package com.dorvinex.common.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

import chesspresso.game.Game;
import chesspresso.pgn.PGNSyntaxError;

/** PgnParser on games and positions written here. */
public class PgnParserTest {

    private static final String GAME = "[White \"Ann\"]\n[Black \"Bob\"]\n\n"
            + "1. e4 d5 2. exd5 c6 3. dxc6 Nf6 4. cxb7 Bd7 5. bxa8=Q e6 6. Nf3 Be7 7. Be2 O-O 8. O-O *";
    /**
     * Final position after 8. O-O: black to move and no castling rights left. The halfmove clock
     * is 5 because the last pawn move, 5...e6, reset it and five plies followed.
     */
    private static final String END = "Qn1q1rk1/p2bbppp/4pn2/8/8/5N2/PPPPBPPP/RNBQ1RK1 b - - 5 8";

    @Test
    public void gameWithPromotionAndCastlingParsesAndWritesBack() throws Exception {
        Game game = PgnParser.parse(GAME);
        // Seven full moves plus 8. O-O give 15 half-moves.
        assertEquals(15, game.getNumOfPlies());
        game.gotoNode(8);  // white pawn on b7, about to take on a8
        // A non-zero promotion piece marks b7a8 as a promotion, while a plain knight move gives
        // the zero char.
        assertNotEquals('\0', PgnParser.getPromotionPiece(game, "b7a8"));
        assertEquals('\0', PgnParser.getPromotionPiece(game, "b1c3"));
        game.gotoEndOfLine();
        assertEquals(END, game.getPosition().getFEN());

        String pgn = PgnParser.toPgn(game);
        assertTrue(pgn, pgn.contains("[White \"Ann\"]") && pgn.contains("bxa8=Q") && pgn.contains("O-O"));
        Game again = PgnParser.parse(pgn);
        again.gotoEndOfLine();
        assertEquals(END, again.getPosition().getFEN());
        assertEquals("Bob", again.getBlack());
    }

    @Test
    public void fenToBoardUsesPieceCodesFromA8ToH1() {
        // The index runs rank by rank from a8, so a square sits at (8 - rank) * 8 + file. For
        // example, e4 gives 4 * 8 + 4 = 36 and d1 gives 7 * 8 + 3 = 59.
        byte[] board = PgnParser.fenToBoard("rnbqkbnr/pppppppp/8/8/4P3/8/PPPP1PPP/RNBQKBNR b KQkq e3 0 1");
        assertEquals(64, board.length);
        assertEquals(23, board[0]);   // a8 black rook
        assertEquals(21, board[1]);   // b8 black knight
        assertEquals(24, board[3]);   // d8 black queen
        assertEquals(26, board[4]);   // e8 black king
        assertEquals(25, board[8]);   // a7 black pawn
        assertEquals(15, board[36]);  // e4 white pawn
        assertEquals(0, board[52]);   // e2 empty
        assertEquals(22, board[2]);   // c8 black bishop
        assertEquals(14, board[59]);  // d1 white queen
        assertEquals(16, board[60]);  // e1 white king
        assertEquals(13, board[63]);  // h1 white rook
    }

    @Test
    public void illegalMoveAndBadFenAreRejected() throws Exception {
        try {
            PgnParser.parse("1. e4 e5 2. Ke3 *");
            fail("illegal king move read");
        } catch (PGNSyntaxError expected) {
        }
        try {
            PgnParser.parse("[Event \"x\"\n1. e4");
            fail("unterminated tag read");
        } catch (PGNSyntaxError expected) {
        }
        try {
            PgnParser.fenToBoard("not a fen");
            fail("bad FEN read");
        } catch (IllegalArgumentException expected) {
        }
    }
}
