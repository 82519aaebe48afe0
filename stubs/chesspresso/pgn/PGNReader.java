/*
 * Stand-in for chesspresso's PGNReader, which no registry serves here. Own code: reads tags and
 * the main line (comments after moves kept; variations, NAGs and ';' comments skipped). Each SAN
 * move is matched against the legal moves, which come from ch.astorm:jchess via Position.
 */
package chesspresso.pgn;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PushbackReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

import chesspresso.Chess;
import chesspresso.game.Game;
import chesspresso.move.IllegalMoveException;
import chesspresso.move.Move;
import chesspresso.position.Position;

public class PGNReader {

    private final PushbackReader in;
    private final String name;
    private int line = 1;

    public PGNReader(Reader reader, String name) {
        this.in = new PushbackReader(reader, 2);
        this.name = name;
    }

    public PGNReader(InputStream in, String name) {
        this(new InputStreamReader(in, StandardCharsets.UTF_8), name);
    }

    private int read() throws IOException {
        int c = in.read();
        if (c == '\n') line++;
        return c;
    }

    private void unread(int c) throws IOException {
        if (c == -1) return;
        if (c == '\n') line--;
        in.unread(c);
    }

    private int skipSpace() throws IOException {
        int c;
        do {
            c = read();
        } while (c != -1 && Character.isWhitespace(c));
        unread(c);
        return c;
    }

    private PGNSyntaxError error(String message) {
        return new PGNSyntaxError(name + ":" + line + ": " + message);
    }

    /** The next game of the input, at its start position; null when no game is left. */
    public Game parseGame() throws PGNSyntaxError, IOException {
        int c = skipSpace();
        while (c == '%') {                                 // escape line
            while ((c = read()) != -1 && c != '\n') {
            }
            c = skipSpace();
        }
        if (c == -1) return null;
        Game game = new Game();
        while (skipSpace() == '[') {
            read();
            StringBuilder tag = new StringBuilder(), value = new StringBuilder();
            while ((c = read()) != -1 && !Character.isWhitespace(c) && c != '"' && c != ']') tag.append((char) c);
            while (c != -1 && c != '"' && c != ']') c = read();
            if (c == '"') {
                while ((c = read()) != -1 && c != '"') {
                    if (c == '\\') c = read();
                    value.append((char) c);
                }
                while (c != -1 && c != ']') c = read();
            }
            if (c == -1) throw error("unterminated tag " + tag);
            try {
                game.setTag(tag.toString(), value.toString());
            } catch (IllegalArgumentException e) {
                throw error("bad FEN tag: " + e.getMessage());
            }
        }
        readMoves(game);
        game.gotoStart();
        return game;
    }

    private void readMoves(Game game) throws PGNSyntaxError, IOException {
        int c;
        while ((c = skipSpace()) != -1) {
            if (c == '[') return;                          // next game without a result
            read();
            if (c == '{') {
                StringBuilder comment = new StringBuilder();
                while ((c = read()) != -1 && c != '}') comment.append((char) c);
                game.setComment(comment.toString().trim());
            } else if (c == ';') {
                while ((c = read()) != -1 && c != '\n') {
                }
            } else if (c == '(') {
                for (int depth = 1; depth > 0 && (c = read()) != -1; ) {
                    if (c == '(') depth++;
                    else if (c == ')') depth--;
                    else if (c == '{') while ((c = read()) != -1 && c != '}') {
                    }
                }
            } else {
                StringBuilder token = new StringBuilder().append((char) c);
                while ((c = read()) != -1 && !Character.isWhitespace(c) && "{}();[".indexOf(c) < 0) token.append((char) c);
                unread(c);
                String t = token.toString().replaceFirst("^\\d+\\.+", "");
                if (t.equals("1-0") || t.equals("0-1") || t.equals("1/2-1/2") || t.equals("*")) {
                    if (game.getTag("Result") == null || "*".equals(game.getTag("Result"))) game.setTag("Result", t);
                    return;
                }
                if (t.isEmpty() || t.startsWith("$") || t.matches("[!?]+")) continue;
                short move = parseSAN(game.getPosition(), t);
                if (move == Move.NO_MOVE) throw error("illegal or ambiguous move " + t + " at " + game.getPosition().getFEN());
                try {
                    game.getPosition().doMove(move);
                } catch (IllegalMoveException e) {
                    throw error(e.getMessage());
                }
            }
        }
    }

    /** The one legal move that a SAN (or long algebraic) text names, else NO_MOVE. */
    static short parseSAN(Position position, String san) {
        String s = san.replaceAll("[+#!?]+$", "").replace("e.p.", "").replace("0-0", "O-O");
        short found = Move.NO_MOVE;
        int count = 0;
        if (s.startsWith("O-O")) {
            boolean isLong = s.startsWith("O-O-O");
            for (short m : position.getAllMoves()) {
                if (isLong ? Move.isLongCastle(m) : Move.isShortCastle(m)) return m;
            }
            return Move.NO_MOVE;
        }
        int promo = Chess.NO_PIECE;
        if (s.length() > 2 && "NBRQ".indexOf(s.charAt(s.length() - 1)) >= 0) {
            promo = Chess.charToPiece(s.charAt(s.length() - 1));
            s = s.substring(0, s.length() - 1);
            if (s.endsWith("=")) s = s.substring(0, s.length() - 1);
        }
        int piece = Chess.PAWN;
        if (s.length() > 0 && "NBRQK".indexOf(s.charAt(0)) >= 0) {
            piece = Chess.charToPiece(s.charAt(0));
            s = s.substring(1);
        }
        if (s.length() < 2) return Move.NO_MOVE;
        int to = Chess.strToSqi(s.substring(s.length() - 2));
        String hint = s.substring(0, s.length() - 2).replace("x", "").replace("-", "");
        int fromCol = Chess.NO_COL, fromRow = Chess.NO_ROW;
        for (char ch : hint.toCharArray()) {
            if (Chess.charToCol(ch) != Chess.NO_COL) fromCol = Chess.charToCol(ch);
            else if (Chess.charToRow(ch) != Chess.NO_ROW) fromRow = Chess.charToRow(ch);
            else return Move.NO_MOVE;
        }
        for (short m : position.getAllMoves()) {
            int from = Move.getFromSqi(m);
            if (Move.getToSqi(m) == to && Chess.stoneToPiece(position.getStone(from)) == piece && Move.getPromotionPiece(m) == promo
                    && (fromCol == Chess.NO_COL || Chess.sqiToCol(from) == fromCol) && (fromRow == Chess.NO_ROW || Chess.sqiToRow(from) == fromRow)) {
                found = m;
                count++;
            }
        }
        return count == 1 ? found : Move.NO_MOVE;
    }
}
