/*
 * Stand-in for chesspresso's Chess (constants and square/piece helpers), which no registry serves
 * here. Own code; the chess rules behind the chesspresso stand-in come from ch.astorm:jchess.
 */
package chesspresso;

public class Chess {

    public static final int WHITE = 0, BLACK = 1;
    public static final int NO_PIECE = 0, KNIGHT = 1, BISHOP = 2, ROOK = 3, QUEEN = 4, PAWN = 5, KING = 6;
    /** Stones are pieces with a colour: white stones are negative, black ones positive. */
    public static final int NO_STONE = 0;
    public static final int NO_SQUARE = -1, NO_COL = -1, NO_ROW = -1;
    public static final int RES_WHITE_WINS = 0, RES_DRAW = 1, RES_BLACK_WINS = 2, RES_NOT_FINISHED = 3;

    private static final String PIECE_CHARS = " NBRQPK";

    /** 'a'..'h' to 0..7, else NO_COL. */
    public static int charToCol(char ch) {
        return ch >= 'a' && ch <= 'h' ? ch - 'a' : NO_COL;
    }

    /** '1'..'8' to 0..7, else NO_ROW. */
    public static int charToRow(char ch) {
        return ch >= '1' && ch <= '8' ? ch - '1' : NO_ROW;
    }

    /** Square index: a1 = 0, h1 = 7, a8 = 56. */
    public static int coorToSqi(int col, int row) {
        return row * 8 + col;
    }

    public static int sqiToCol(int sqi) {
        return sqi % 8;
    }

    public static int sqiToRow(int sqi) {
        return sqi / 8;
    }

    /** "e4" to its square index, NO_SQUARE when it names no square. */
    public static int strToSqi(String s) {
        if (s == null || s.length() != 2) return NO_SQUARE;
        int col = charToCol(s.charAt(0)), row = charToRow(s.charAt(1));
        return col == NO_COL || row == NO_ROW ? NO_SQUARE : coorToSqi(col, row);
    }

    public static String sqiToStr(int sqi) {
        if (sqi < 0 || sqi > 63) return "--";
        return "" + (char) ('a' + sqiToCol(sqi)) + (char) ('1' + sqiToRow(sqi));
    }

    /** Upper-case letter of a piece ("N", "B", "R", "Q", "P", "K"); the app's build gives a String. */
    public static String pieceToChar(int piece) {
        return piece > NO_PIECE && piece <= KING ? String.valueOf(PIECE_CHARS.charAt(piece)) : " ";
    }

    /** Upper- or lower-case piece letter to the piece, NO_PIECE for any other char. */
    public static int charToPiece(char ch) {
        int i = PIECE_CHARS.indexOf(Character.toUpperCase(ch));
        return i > 0 ? i : NO_PIECE;
    }

    public static int pieceToStone(int piece, int color) {
        return color == WHITE ? -piece : piece;
    }

    public static int stoneToPiece(int stone) {
        return Math.abs(stone);
    }

    public static int stoneToColor(int stone) {
        return stone < 0 ? WHITE : BLACK;
    }

    public static int otherPlayer(int color) {
        return 1 - color;
    }
}
