/*
 * Stand-in for chesspresso's Position (a mutable chess position: FEN in and out, legal moves,
 * doMove / undoMove), which no registry serves here. Own code: the position is kept here and the
 * rules (legal moves, check, SAN) are handed to ch.astorm:jchess.
 */
package chesspresso.position;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import ch.astorm.jchess.core.Board;
import ch.astorm.jchess.core.Color;
import ch.astorm.jchess.core.Coordinate;
import ch.astorm.jchess.core.Moveable;
import ch.astorm.jchess.core.entities.Bishop;
import ch.astorm.jchess.core.entities.King;
import ch.astorm.jchess.core.entities.Knight;
import ch.astorm.jchess.core.entities.Pawn;
import ch.astorm.jchess.core.entities.Queen;
import ch.astorm.jchess.core.entities.Rook;
import ch.astorm.jchess.core.rules.Displacement;
import ch.astorm.jchess.core.rules.RuleManager;
import ch.astorm.jchess.io.MoveParser;
import chesspresso.Chess;
import chesspresso.move.IllegalMoveException;
import chesspresso.move.Move;

public class Position {

    /** Castling rights, as getCastles() gives them. */
    public static final int WHITE_LONG_CASTLE = 1, WHITE_SHORT_CASTLE = 2, BLACK_LONG_CASTLE = 4, BLACK_SHORT_CASTLE = 8;
    private static final String FEN_CHARS = "PNBRQKpnbrqk";
    private static final int[] FEN_PIECES = {Chess.PAWN, Chess.KNIGHT, Chess.BISHOP, Chess.ROOK, Chess.QUEEN, Chess.KING};
    // corner square of each castling right, in the order of the bits above
    private static final int[] CASTLE_ROOK_SQI = {0, 7, 56, 63};

    private int[] stones = new int[64];
    private int toPlay, castles, sqiEP = Chess.NO_SQUARE, plyNumber, halfMoveClock;
    private Move lastMove;
    private Position previous;                          // state before lastMove, for undoMove
    private ch.astorm.jchess.core.Position jchess;      // the same position in jchess, made on demand

    /** Reads a FEN; fields after the placement are optional. strict is not checked here. */
    public Position(String fen, boolean strict) {
        String[] f = fen.trim().split("\\s+");
        String[] ranks = f[0].split("/");
        if (ranks.length != 8) throw new IllegalArgumentException("FEN needs 8 ranks: " + fen);
        for (int r = 0; r < 8; r++) {
            int col = 0;
            for (char ch : ranks[r].toCharArray()) {
                int i = FEN_CHARS.indexOf(ch);
                if (ch >= '1' && ch <= '8') col += ch - '0';
                else if (i >= 0 && col < 8) stones[Chess.coorToSqi(col++, 7 - r)] = Chess.pieceToStone(FEN_PIECES[i % 6], i < 6 ? Chess.WHITE : Chess.BLACK);
                else throw new IllegalArgumentException("bad FEN rank: " + ranks[r]);
            }
            if (col != 8) throw new IllegalArgumentException("bad FEN rank: " + ranks[r]);
        }
        if (f.length > 1 && !f[1].equals("w") && !f[1].equals("b")) throw new IllegalArgumentException("bad side to move: " + f[1]);
        toPlay = f.length > 1 && f[1].equals("b") ? Chess.BLACK : Chess.WHITE;
        if (f.length > 2 && !f[2].equals("-")) {
            for (char ch : f[2].toCharArray()) {
                int i = "QKqk".indexOf(ch);
                if (i < 0) throw new IllegalArgumentException("bad castling field: " + f[2]);
                castles |= 1 << i;
            }
        }
        if (f.length > 3 && !f[3].equals("-")) {
            sqiEP = Chess.strToSqi(f[3]);
            if (sqiEP == Chess.NO_SQUARE) throw new IllegalArgumentException("bad en passant square: " + f[3]);
        }
        halfMoveClock = f.length > 4 ? Integer.parseInt(f[4]) : 0;
        int moveNumber = f.length > 5 ? Integer.parseInt(f[5]) : 1;
        plyNumber = 2 * (Math.max(moveNumber, 1) - 1) + toPlay;
    }

    public Position(Position position) {
        set(position);
    }

    /** Makes this position equal to the given one (its undo history included). */
    public void set(Position p) {
        stones = p.stones.clone();
        toPlay = p.toPlay;
        castles = p.castles;
        sqiEP = p.sqiEP;
        plyNumber = p.plyNumber;
        halfMoveClock = p.halfMoveClock;
        lastMove = p.lastMove;
        previous = p.previous;
        jchess = p.jchess;
    }

    public String getFEN() {
        StringBuilder sb = new StringBuilder();
        for (int row = 7; row >= 0; row--) {
            int empty = 0;
            for (int col = 0; col < 8; col++) {
                int stone = stones[Chess.coorToSqi(col, row)];
                if (stone == Chess.NO_STONE) {
                    empty++;
                    continue;
                }
                if (empty > 0) sb.append(empty);
                empty = 0;
                char ch = Chess.pieceToChar(Chess.stoneToPiece(stone)).charAt(0);
                sb.append(stone < 0 ? ch : Character.toLowerCase(ch));
            }
            if (empty > 0) sb.append(empty);
            if (row > 0) sb.append('/');
        }
        sb.append(toPlay == Chess.WHITE ? " w " : " b ");
        for (int i = 0; i < 4; i++) {
            int bit = new int[]{WHITE_SHORT_CASTLE, WHITE_LONG_CASTLE, BLACK_SHORT_CASTLE, BLACK_LONG_CASTLE}[i];
            if ((castles & bit) != 0) sb.append("KQkq".charAt(i));
        }
        if (castles == 0) sb.append('-');
        sb.append(' ').append(sqiEP == Chess.NO_SQUARE ? "-" : Chess.sqiToStr(sqiEP));
        return sb.append(' ').append(halfMoveClock).append(' ').append(plyNumber / 2 + 1).toString();
    }

    @Override
    public String toString() {
        return getFEN();
    }

    public int getToPlay() {
        return toPlay;
    }

    public void setToPlay(int toPlay) {
        if (toPlay != this.toPlay) {
            this.toPlay = toPlay;
            plyNumber += toPlay == Chess.BLACK ? 1 : -1;
            sqiEP = Chess.NO_SQUARE;
            jchess = null;
        }
    }

    public int getCastles() {
        return castles;
    }

    /** Plies since the start of the game: 0 for move 1 with white to play. */
    public int getPlyNumber() {
        return plyNumber;
    }

    public int getStone(int sqi) {
        return stones[sqi];
    }

    /** How many pieces of this kind and colour stand on the board. */
    public int getNumOfPieces(int piece, int color) {
        int n = 0;
        for (int stone : stones) {
            if (stone == Chess.pieceToStone(piece, color)) n++;
        }
        return n;
    }

    /** The move that led to this position, null if none. */
    public Move getLastMove() {
        return lastMove;
    }

    public boolean isCheck() {
        ch.astorm.jchess.core.Position jp = toJChess();
        Coordinate king = jp.findLocation(King.class, color(toPlay));
        return king != null && jp.canBeReached(king, color(toPlay).opposite());
    }

    public boolean isMate() {
        return isCheck() && toJChess().getLegalMoves().isEmpty();
    }

    public boolean isStaleMate() {
        return !isCheck() && toJChess().getLegalMoves().isEmpty();
    }

    /** All legal moves, in the short form of Move. */
    public short[] getAllMoves() {
        List<ch.astorm.jchess.core.Move> legal = toJChess().getLegalMoves();
        List<Short> moves = new ArrayList<>();
        for (ch.astorm.jchess.core.Move jm : legal) {
            Displacement d = jm.getDisplacement();
            int from = sqi(d.getOldLocation()), to = sqi(d.getNewLocation());
            boolean capturing = jm.getCapturedEntity() != null;
            if (d.getMoveable() instanceof King && Math.abs(to - from) == 2) {
                moves.add(to > from ? Move.getShortCastle(from, to) : Move.getLongCastle(from, to));
            } else if (jm.isPromotionNeeded()) {
                for (int promo = Chess.QUEEN; promo >= Chess.KNIGHT; promo--) {
                    moves.add(Move.getPawnMove(from, to, capturing, promo));
                }
            } else if (d.getMoveable() instanceof Pawn && capturing && stones[to] == Chess.NO_STONE) {
                moves.add(Move.getEPMove(from, to));
            } else {
                moves.add(Move.getRegularMove(from, to, capturing));
            }
        }
        short[] result = new short[moves.size()];
        for (int i = 0; i < result.length; i++) result[i] = moves.get(i);
        return result;
    }

    /** The legal move from one square to another (promoPiece for a promotion), or NO_MOVE. */
    public short getMove(int fromSqi, int toSqi, int promoPiece) {
        for (short m : getAllMoves()) {
            if (Move.getFromSqi(m) == fromSqi && Move.getToSqi(m) == toSqi && Move.getPromotionPiece(m) == promoPiece) {
                return m;
            }
        }
        return Move.NO_MOVE;
    }

    public void doMove(short move) throws IllegalMoveException {
        ch.astorm.jchess.core.Position jp = toJChess();
        ch.astorm.jchess.core.Move played = null;
        for (ch.astorm.jchess.core.Move jm : jp.getLegalMoves()) {
            Displacement d = jm.getDisplacement();
            if (sqi(d.getOldLocation()) == Move.getFromSqi(move) && sqi(d.getNewLocation()) == Move.getToSqi(move)
                    && jm.isPromotionNeeded() == Move.isPromotion(move)) {
                played = jm;
            }
        }
        if (played == null) throw new IllegalMoveException("illegal move " + Chess.sqiToStr(Move.getFromSqi(move)) + Chess.sqiToStr(Move.getToSqi(move)) + " in " + getFEN());
        if (Move.isPromotion(move)) played.setPromotion(entity(Chess.pieceToStone(Move.getPromotionPiece(move), toPlay)));
        ch.astorm.jchess.core.Position after = jp.apply(played);

        int from = Move.getFromSqi(move), to = Move.getToSqi(move);
        int piece = Chess.stoneToPiece(stones[from]);
        boolean capturing = played.getCapturedEntity() != null;
        previous = new Position(this);
        stones = new int[64];
        for (Map.Entry<Coordinate, Moveable> e : after.getMoveables().entrySet()) {
            stones[sqi(e.getKey())] = stone(e.getValue());
        }
        if (piece == Chess.KING) castles &= toPlay == Chess.WHITE ? ~(WHITE_LONG_CASTLE | WHITE_SHORT_CASTLE) : ~(BLACK_LONG_CASTLE | BLACK_SHORT_CASTLE);
        for (int i = 0; i < 4; i++) {
            if (from == CASTLE_ROOK_SQI[i] || to == CASTLE_ROOK_SQI[i]) castles &= ~(1 << i);
        }
        sqiEP = piece == Chess.PAWN && Math.abs(to - from) == 16 ? (from + to) / 2 : Chess.NO_SQUARE;
        halfMoveClock = piece == Chess.PAWN || capturing ? 0 : halfMoveClock + 1;
        plyNumber++;
        toPlay = Chess.otherPlayer(toPlay);
        jchess = after;
        String san = MoveParser.getMoveString(played);
        if (san.endsWith("+") && isMate()) san = san.substring(0, san.length() - 1) + "#";
        lastMove = new Move(move, Chess.otherPlayer(toPlay), san);
    }

    /** Takes back the last move done on this position; false if there is none. */
    public boolean undoMove() {
        if (previous == null) return false;
        set(previous);
        return true;
    }

    // ---- the same position in jchess ----

    private static Color color(int color) {
        return color == Chess.WHITE ? Color.WHITE : Color.BLACK;
    }

    private static Coordinate coordinate(int sqi) {
        return new Coordinate(Chess.sqiToRow(sqi), Chess.sqiToCol(sqi));
    }

    private static int sqi(Coordinate c) {
        return Chess.coorToSqi(c.getColumn(), c.getRow());
    }

    private static Moveable entity(int stone) {
        Color c = color(Chess.stoneToColor(stone));
        switch (Chess.stoneToPiece(stone)) {
            case Chess.KNIGHT: return new Knight(c);
            case Chess.BISHOP: return new Bishop(c);
            case Chess.ROOK: return new Rook(c);
            case Chess.QUEEN: return new Queen(c);
            case Chess.PAWN: return new Pawn(c);
            default: return new King(c);
        }
    }

    private static int stone(Moveable m) {
        int piece = m instanceof Knight ? Chess.KNIGHT : m instanceof Bishop ? Chess.BISHOP : m instanceof Rook ? Chess.ROOK
                : m instanceof Queen ? Chess.QUEEN : m instanceof Pawn ? Chess.PAWN : Chess.KING;
        return Chess.pieceToStone(piece, m.getColor() == Color.WHITE ? Chess.WHITE : Chess.BLACK);
    }

    /**
     * Builds the jchess position. Castling rights that are gone are told to jchess by marking the
     * rook as moved. An en passant square is told by setting the pawn back and playing its double
     * step, since jchess reads en passant from the last move.
     */
    private ch.astorm.jchess.core.Position toJChess() {
        if (jchess != null) return jchess;
        int pawnSqi = Chess.NO_SQUARE, pawnFrom = Chess.NO_SQUARE;
        if (sqiEP != Chess.NO_SQUARE) {
            int dir = toPlay == Chess.WHITE ? -8 : 8;
            pawnSqi = sqiEP + dir;
            pawnFrom = sqiEP - dir;
            if (pawnSqi < 0 || pawnSqi > 63 || pawnFrom < 0 || pawnFrom > 63 || stones[sqiEP] != Chess.NO_STONE || stones[pawnFrom] != Chess.NO_STONE
                    || stones[pawnSqi] != Chess.pieceToStone(Chess.PAWN, Chess.otherPlayer(toPlay))) {
                pawnSqi = Chess.NO_SQUARE;
            }
        }
        boolean ep = pawnSqi != Chess.NO_SQUARE;
        ch.astorm.jchess.core.Position jp = new ch.astorm.jchess.core.Position(new Board(), new RuleManager(), color(ep ? Chess.otherPlayer(toPlay) : toPlay));
        Moveable pawn = null;
        for (int sqi = 0; sqi < 64; sqi++) {
            if (stones[sqi] == Chess.NO_STONE) continue;
            Moveable m = entity(stones[sqi]);
            jp.put(coordinate(ep && sqi == pawnSqi ? pawnFrom : sqi), m);
            if (ep && sqi == pawnSqi) pawn = m;
            for (int i = 0; i < 4; i++) {
                if (sqi == CASTLE_ROOK_SQI[i] && (castles & (1 << i)) == 0 && m instanceof Rook) jp.increaseDisplacementCount(m, 1);
            }
        }
        if (ep) jp = jp.apply(new ch.astorm.jchess.core.Move(jp, new Displacement(pawn, coordinate(pawnFrom), coordinate(pawnSqi))));
        jchess = jp;
        return jp;
    }
}
