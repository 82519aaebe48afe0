/*
 * Stand-in for chesspresso's Move, which no registry serves here. Own code. A move is also held
 * as a short (this stand-in's own layout): bits 0-5 from square, 6-11 to square, 12-14 kind
 * (0 plain, 1-4 promotion to N/B/R/Q, 5 en passant, 6 short castle, 7 long castle), 15 capture.
 * Legality and SAN come from ch.astorm:jchess, through chesspresso.position.Position.
 */
package chesspresso.move;

import chesspresso.Chess;

public class Move {

    public static final short NO_MOVE = 0;
    private static final int EP = 5, SHORT_CASTLE = 6, LONG_CASTLE = 7, CAPTURE = 1 << 15;

    private final short move;
    private final int color;
    private final String san;

    /** Made by Position for a legal move: its short form, the mover's colour and its SAN. */
    public Move(short move, int color, String san) {
        this.move = move;
        this.color = color;
        this.san = san;
    }

    private static short make(int from, int to, int kind, boolean capturing) {
        return (short) (from | (to << 6) | (kind << 12) | (capturing ? CAPTURE : 0));
    }

    public static short getRegularMove(int fromSqi, int toSqi, boolean capturing) {
        return make(fromSqi, toSqi, 0, capturing);
    }

    /** promoPiece is Chess.NO_PIECE for a pawn move that does not promote. */
    public static short getPawnMove(int fromSqi, int toSqi, boolean capturing, int promoPiece) {
        return make(fromSqi, toSqi, promoPiece, capturing);
    }

    public static short getEPMove(int fromSqi, int toSqi) {
        return make(fromSqi, toSqi, EP, true);
    }

    public static short getShortCastle(int fromSqi, int toSqi) {
        return make(fromSqi, toSqi, SHORT_CASTLE, false);
    }

    public static short getLongCastle(int fromSqi, int toSqi) {
        return make(fromSqi, toSqi, LONG_CASTLE, false);
    }

    // The statics take an int, so a move held in a short or a char (as the app does) both fit.
    private static int kind(int move) {
        return (move >> 12) & 7;
    }

    public static int getFromSqi(int move) {
        return move & 63;
    }

    public static int getToSqi(int move) {
        return (move >> 6) & 63;
    }

    public static boolean isCapturing(int move) {
        return (move & CAPTURE) != 0;
    }

    public static boolean isEPMove(int move) {
        return kind(move) == EP;
    }

    public static boolean isPromotion(int move) {
        return kind(move) >= Chess.KNIGHT && kind(move) <= Chess.QUEEN;
    }

    /** The piece a move promotes to, Chess.NO_PIECE if none. */
    public static int getPromotionPiece(int move) {
        return isPromotion(move) ? kind(move) : Chess.NO_PIECE;
    }

    public static boolean isShortCastle(int move) {
        return kind(move) == SHORT_CASTLE;
    }

    public static boolean isLongCastle(int move) {
        return kind(move) == LONG_CASTLE;
    }

    public short getShortMoveDesc() {
        return move;
    }

    public int getFromSqi() {
        return getFromSqi(move);
    }

    public int getToSqi() {
        return getToSqi(move);
    }

    public int getPromo() {
        return getPromotionPiece(move);
    }

    public boolean isPromotion() {
        return isPromotion(move);
    }

    public boolean isCapturing() {
        return isCapturing(move);
    }

    public boolean isShortCastle() {
        return isShortCastle(move);
    }

    public boolean isLongCastle() {
        return isLongCastle(move);
    }

    /** Colour of the side that made the move. */
    public int getColor() {
        return color;
    }

    /** The move in SAN, e.g. "Nxf7+". */
    @Override
    public String toString() {
        return san;
    }
}
