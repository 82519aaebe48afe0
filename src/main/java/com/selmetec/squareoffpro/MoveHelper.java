package com.selmetec.squareoffpro;

import com.dorvinex.chessapp.ble.dfu.BleDeviceManager;
import com.dorvinex.chessapp.ble.dfu.BoardUtil;
import com.dorvinex.chessapp.pojo.MoveVO;
import com.dorvinex.common.controller.PgnParser;
import com.selmetec.ble.commands.BoardCommand;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import chesspresso.Chess;
import chesspresso.move.Move;
import chesspresso.position.Position;

/**
 * Reads the piece events of a board that senses its pieces (Pro): "<square>u" when a piece is
 * lifted, "<square>d" when one is put down, e.g. "e2u" then "e4d" for e2e4. A lift with a put-down
 * on another square makes a move; a piece put back where it was lifted makes none. Also keeps the
 * move that the board still has to show (the pending hint), lights moves and threats, and turns
 * positions and board status reports into one character a square ('1' a piece, '0' empty), in the
 * board's order, a8 first. A Pro board starts each game in setup mode, until its status matches
 * the game.
 */
public class MoveHelper {

    /**
     * The board screen. MoveHelper itself tells it of a lifted piece (showSquareOnBoard) and of a
     * move shown again (onOpponentMoveReceived); the other two are the screen's own hooks.
     */
    public interface Listener {
        void updateViewForMove(MoveVO moveVO, boolean isFromServer, boolean isUserTurn);

        void onOpponentMoveReceived(String move);

        void onresponseReceived(String fen);

        void showSquareOnBoard(String square);
    }

    /** A piece to put on the board: its letter (lower case for black; null to take a piece off) and square. */
    public static class MoveResult {
        public final String squares;
        public final String piece;

        MoveResult(String squares, String piece) {
            this.squares = squares;
            this.piece = piece;
        }
    }

    private static final Pattern EVENT = Pattern.compile("([a-h][1-8])([ud])");
    private static final Pattern SQUARE = Pattern.compile("[a-h][1-8]");
    private static MoveHelper instance;

    /** Squares whose pieces are lifted, the latest first. */
    private final List<String> lifted = new ArrayList<>();
    private boolean setupMode = true;
    private boolean moveDone;
    private String pendingHint;
    private String engineMove;
    private String lastMove;
    private byte[] gameBoard;

    public static synchronized MoveHelper getInstance() {
        if (instance == null) {
            instance = new MoveHelper();
        }
        return instance;
    }

    /**
     * The board's events in value, in order. Returns the moves they make (the latest lift first),
     * or the square of the latest lift while a piece is in the air, or none.
     */
    public String[] parseMoves(String value, Listener listener) {
        List<String> moves = new ArrayList<>();
        Matcher m = EVENT.matcher(value);
        while (m.find()) {
            String square = m.group(1);
            if (m.group(2).equals("u")) {
                lifted.remove(square);
                lifted.add(0, square);
                listener.showSquareOnBoard(square);
            } else if (lifted.contains(square) && lifted.size() == 1) {
                lifted.clear();
                moves.clear();
            } else if (!lifted.isEmpty()) {
                moves.clear();
                for (String from : lifted) {
                    if (!from.equals(square)) moves.add(from + square);
                }
                lifted.clear();
                ProBoardHelper.getInstance().onBoardMove(moves.get(0));
            }
        }
        if (moves.isEmpty() && !lifted.isEmpty()) {
            moves.add(lifted.get(0));
        }
        return moves.toArray(new String[0]);
    }

    /** Only a square is known yet, no move. */
    public boolean isPartialMove(String move, boolean isUserTurn, String pendingMoveText) {
        return move.length() < 4;
    }

    /** The candidate equal to last (the move the board has to copy; else the last move set) first. */
    public String[] reorderMoves(String last, String[] moves) {
        String first = last != null ? last : lastMove;
        List<String> ordered = new ArrayList<>();
        for (String move : moves) {
            if (first != null && first.startsWith(move)) ordered.add(0, move);
            else ordered.add(move);
        }
        return ordered.toArray(new String[0]);
    }

    public void markMoveDone(String move) {
        moveDone = true;
        lastMove = move;
        if (pendingHint != null && matchesHint(move, buildHint(pendingHint, true))) {
            pendingHint = null;
        }
    }

    /** A move was made on the board, no piece is in the air and no engine move is still to be copied. */
    public boolean isMoveComplete(String value) {
        return moveDone && lifted.isEmpty() && engineMove == null;
    }

    /** Both hold the same squares, in any order (a board report lists them in square order). */
    public boolean matchesHint(String move, String hint) {
        return move != null && hint != null && squareSet(move).equals(squareSet(hint));
    }

    /** The squares of a move ("e7e8q" gives "e7e8"), as the board lights them. */
    public String buildHint(String move, boolean isUserWhite) {
        return move.length() > 4 ? move.substring(0, 4) : move;
    }

    public String getFromSquare(String move) {
        return move.substring(0, 2);
    }

    /** The engine's move (hintMove) stays to be copied until the board shows it (boardMove). */
    public void updateEngineMove(String boardMove, String hintMove) {
        engineMove = matchesHint(boardMove, hintMove) ? null : hintMove;
    }

    public void clearEngineMove() {
        engineMove = null;
    }

    /** Moves are shown on the board only on a connected Pro board. */
    public boolean isHintDisabled() {
        return !BleDeviceManager.getInstance().isConnected() || !BoardUtil.isProBoard(BleDeviceManager.getInstance().connectedDevice);
    }

    /** A move made on the screen or by the engine, which the board has to show. */
    public void addMove(Move move, int moveType) {
        pendingHint = squaresOf(move);
    }

    public String getPendingHint() {
        return pendingHint;
    }

    public void setLastMove(Move move, String last) {
        lastMove = last;
    }

    public void highlightMove(Move move, int toPlay) {
        if (move != null) {
            BoardCommand.selectCommandForVersion(BleDeviceManager.getInstance().firmwareVersion).sendMoveLed(squaresOf(move));
        }
    }

    /** The board shows another move than the one to copy: the red LED and the move to copy. */
    public void showInvalidMove(String engineMove, Move originalMove) {
        ProBoardManager.getInstance().setLed(BoardCommand.LedCommand.redled);
        BoardCommand.selectCommandForVersion(BleDeviceManager.getInstance().firmwareVersion)
                .sendMoveLed(originalMove != null ? squaresOf(originalMove) : engineMove);
    }

    /** The squares of an en passant capture: from, to and the square of the captured pawn. */
    public String getEnPassantSquares(Move move, int toPlay) {
        int captured = Chess.coorToSqi(Chess.sqiToCol(move.getToSqi()), Chess.sqiToRow(move.getFromSqi()));
        return Chess.sqiToStr(move.getFromSqi()) + Chess.sqiToStr(move.getToSqi()) + Chess.sqiToStr(captured);
    }

    /** The pending move (last, ply plies into the game) is shown again, on the board and the screen. */
    public void restoreLastMove(String last, int ply, Move move, Listener listener) {
        if (ply > 0 && move != null) {
            setLastMove(move, last);
            highlightMove(move, 0);
            listener.onOpponentMoveReceived(last);
        }
    }

    /**
     * The piece that made the move (a pawn for a promotion; lower case for black) and its from and
     * to squares as file and rank digits, e.g. "P5254" for e2e4.
     */
    public String getOriginalPiece(Move move, String lastMove) {
        String san = move.toString();
        char first = san.isEmpty() ? 'P' : san.charAt(0);
        String piece = move.isShortCastle() || move.isLongCastle() ? "K"
                : move.isPromotion() || Chess.charToPiece(first) == Chess.NO_PIECE || Character.isLowerCase(first) ? "P" : String.valueOf(first);
        if (move.getColor() == Chess.BLACK) piece = piece.toLowerCase();
        return piece + digits(move.getFromSqi()) + digits(move.getToSqi());
    }

    private static String digits(int sqi) {
        return "" + (Chess.sqiToCol(sqi) + 1) + (Chess.sqiToRow(sqi) + 1);
    }

    /** The user's king (white if isUserWhite) and the squares of the pieces giving it check; null if none. */
    public String findThreat(boolean isUserWhite, Position position) {
        int color = isUserWhite ? Chess.WHITE : Chess.BLACK;
        int king = -1;
        for (int sqi = 0; sqi < 64; sqi++) {
            if (position.getStone(sqi) == Chess.pieceToStone(Chess.KING, color)) king = sqi;
        }
        if (king < 0) return null;
        StringBuilder threat = new StringBuilder(Chess.sqiToStr(king));
        for (int sqi = 0; sqi < 64; sqi++) {
            int stone = position.getStone(sqi);
            if (stone != Chess.NO_STONE && Chess.stoneToColor(stone) != color && attacks(position, sqi, king)) {
                threat.append(Chess.sqiToStr(sqi));
            }
        }
        return threat.length() > 2 ? threat.toString() : null;
    }

    private static boolean attacks(Position position, int from, int to) {
        int stone = position.getStone(from);
        int dx = Chess.sqiToCol(to) - Chess.sqiToCol(from), dy = Chess.sqiToRow(to) - Chess.sqiToRow(from);
        int ax = Math.abs(dx), ay = Math.abs(dy);
        switch (Chess.stoneToPiece(stone)) {
            case Chess.KNIGHT:
                return ax * ay == 2;
            case Chess.KING:
                return Math.max(ax, ay) == 1;
            case Chess.PAWN:
                return ax == 1 && dy == (Chess.stoneToColor(stone) == Chess.WHITE ? 1 : -1);
            case Chess.BISHOP:
                return ax == ay && clear(position, from, dx, dy);
            case Chess.ROOK:
                return (ax == 0 || ay == 0) && clear(position, from, dx, dy);
            case Chess.QUEEN:
                return (ax == ay || ax == 0 || ay == 0) && clear(position, from, dx, dy);
        }
        return false;
    }

    /** No piece stands between from and from + (dx, dy). */
    private static boolean clear(Position position, int from, int dx, int dy) {
        int steps = Math.max(Math.abs(dx), Math.abs(dy));
        for (int i = 1; i < steps; i++) {
            int col = Chess.sqiToCol(from) + Integer.signum(dx) * i, row = Chess.sqiToRow(from) + Integer.signum(dy) * i;
            if (position.getStone(Chess.coorToSqi(col, row)) != Chess.NO_STONE) return false;
        }
        return true;
    }

    /** The game position as a status; kept to tell which piece belongs where in setup mode. */
    public String fenToBoardStatus(String fen) {
        gameBoard = PgnParser.fenToBoard(fen);
        StringBuilder status = new StringBuilder();
        for (byte b : gameBoard) {
            status.append(b != 0 ? '1' : '0');
        }
        return status.toString();
    }

    /** A board status report: any character other than '0' is a piece. */
    public String normalizeBoardStatus(String status) {
        StringBuilder normalized = new StringBuilder();
        for (char c : status.toCharArray()) {
            normalized.append(c != '0' ? '1' : '0');
        }
        return normalized.toString();
    }

    /**
     * In setup mode, for the board's event in source: a piece of the game lifted off its square
     * has to go back there; a piece put on a square empty in the game has to be taken off. Null when
     * the event fits the game.
     */
    public MoveResult findMissingPiece(String[] possibleMoves, String source, int toPlay, boolean isUserTurn) {
        Matcher m = EVENT.matcher(source);
        String square = null, event = null;
        while (m.find()) {
            square = m.group(1);
            event = m.group(2);
        }
        if (square == null || gameBoard == null) return null;
        int sqi = Chess.strToSqi(square);
        byte stone = gameBoard[Chess.sqiToCol(sqi) + (7 - Chess.sqiToRow(sqi)) * 8];
        if (event.equals("u") && stone != 0) {
            String piece = String.valueOf(Chess.pieceToChar(stone % 10));
            return new MoveResult(square, stone / 10 == Chess.BLACK + 1 ? piece.toLowerCase() : piece);
        }
        if (event.equals("d") && stone == 0) {
            return new MoveResult(square, null);
        }
        return null;
    }

    public boolean isInSetupMode() {
        return setupMode && BoardUtil.isProBoard(BleDeviceManager.getInstance().connectedDevice);
    }

    public void setSetupMode(boolean setupMode) {
        this.setupMode = setupMode;
    }

    public void clearLeds() {
        ProBoardManager.getInstance().clear();
    }

    /** Forgets lifted pieces. */
    public void resetSelection() {
        lifted.clear();
    }

    /** The turn is over. */
    public void reset() {
        lifted.clear();
        moveDone = false;
        pendingHint = null;
    }

    /** The game is over; the next one starts in setup mode. */
    public void cleanup() {
        reset();
        engineMove = null;
        lastMove = null;
        gameBoard = null;
        setupMode = true;
    }

    /** The squares a move touches: from and to, and for castling the rook's. */
    static String squaresOf(Move move) {
        String squares = Chess.sqiToStr(move.getFromSqi()) + Chess.sqiToStr(move.getToSqi());
        int row = Chess.sqiToRow(move.getFromSqi());
        if (move.isShortCastle()) {
            squares += Chess.sqiToStr(Chess.coorToSqi(7, row)) + Chess.sqiToStr(Chess.coorToSqi(5, row));
        } else if (move.isLongCastle()) {
            squares += Chess.sqiToStr(Chess.coorToSqi(0, row)) + Chess.sqiToStr(Chess.coorToSqi(3, row));
        }
        return squares;
    }

    /** Every square of squares is one of move's. */
    static boolean containsSquares(String move, String squares) {
        return squareSet(move).containsAll(squareSet(squares));
    }

    private static Set<String> squareSet(String text) {
        Set<String> set = new LinkedHashSet<>();
        Matcher m = SQUARE.matcher(text);
        while (m.find()) {
            set.add(m.group());
        }
        return set;
    }
}
