/*
 * Stand-in for chesspresso's Game (tags, the moves of a game and a cursor into them, with the
 * position at the cursor), which no registry serves here. Own code; the rules come from
 * ch.astorm:jchess through chesspresso.position.Position. Only the main line is kept: a move done
 * on getPosition() that differs from the next one replaces the rest of the line.
 */
package chesspresso.game;

import chesspresso.Chess;
import chesspresso.move.IllegalMoveException;
import chesspresso.move.Move;
import chesspresso.position.Position;

public class Game {

    private static final String START_FEN = "rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1";

    private final GameModel model;
    private final GamePosition position;
    private int cur;                 // node: number of moves done from the start
    private int resultChanges = -1;  // model.changes for which result was worked out
    private int result;

    /** The position of a game: moves done on it go into the game. */
    private class GamePosition extends Position {
        boolean replaying;

        GamePosition(String fen) {
            super(fen, false);
        }

        @Override
        public void doMove(short move) throws IllegalMoveException {
            super.doMove(move);
            if (replaying) return;
            if (cur < model.moves.size() && model.moves.get(cur) == move) {
                cur++;
                return;
            }
            while (model.moves.size() > cur) {
                model.moves.remove(cur);
                model.comments.remove(cur);
            }
            model.moves.add(move);
            model.comments.add(null);
            model.changes++;
            cur++;
        }
    }

    public Game() {
        this(new GameModel());
    }

    /** A game on the same model: tags and moves are shared, the cursor starts at the beginning. */
    public Game(GameModel model) {
        this.model = model;
        position = new GamePosition(startFen());
    }

    private String startFen() {
        return model.startFen != null ? model.startFen : START_FEN;
    }

    public GameModel getModel() {
        return model;
    }

    public Position getPosition() {
        return position;
    }

    // ---- tags ----

    /** Sets a tag; a FEN tag set before any move also sets the start position. */
    public void setTag(String tagName, String tagValue) {
        model.tags.put(tagName, tagValue);
        if ("FEN".equals(tagName) && model.moves.isEmpty()) {
            model.startFen = tagValue;
            position.set(new Position(tagValue, false));
            cur = 0;
            model.changes++;
        }
    }

    public String getTag(String tagName) {
        return model.tags.get(tagName);
    }

    public String[] getTags() {
        return model.tags.keySet().toArray(new String[0]);
    }

    public String getWhite() {
        return getTag("White");
    }

    public String getBlack() {
        return getTag("Black");
    }

    public String getEvent() {
        return getTag("Event");
    }

    public int getWhiteElo() {
        return elo(getTag("WhiteElo"));
    }

    public int getBlackElo() {
        return elo(getTag("BlackElo"));
    }

    private static int elo(String tag) {
        try {
            return tag == null ? 0 : Integer.parseInt(tag.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Chess.RES_*: the Result tag when it holds one; otherwise worked out from the end of the game
     * (mate or stalemate), else RES_NOT_FINISHED.
     */
    public int getResult() {
        String tag = getTag("Result");
        if ("1-0".equals(tag)) return Chess.RES_WHITE_WINS;
        if ("0-1".equals(tag)) return Chess.RES_BLACK_WINS;
        if ("1/2-1/2".equals(tag)) return Chess.RES_DRAW;
        if (resultChanges != model.changes) {
            Position end = position;
            if (cur != model.moves.size()) {
                Game copy = new Game(model);
                copy.gotoEndOfLine();
                end = copy.getPosition();
            }
            result = end.isMate() ? (end.getToPlay() == Chess.WHITE ? Chess.RES_BLACK_WINS : Chess.RES_WHITE_WINS)
                    : end.isStaleMate() ? Chess.RES_DRAW : Chess.RES_NOT_FINISHED;
            resultChanges = model.changes;
        }
        return result;
    }

    public String getResultStr() {
        switch (getResult()) {
            case Chess.RES_WHITE_WINS: return "1-0";
            case Chess.RES_BLACK_WINS: return "0-1";
            case Chess.RES_DRAW: return "1/2-1/2";
            default: return "*";
        }
    }

    // ---- moves and the cursor ----

    /** Comment on the move that led to the current position. */
    public void setComment(String comment) {
        if (cur > 0) model.comments.set(cur - 1, comment);
    }

    public String getComment() {
        return cur > 0 ? model.comments.get(cur - 1) : null;
    }

    /** The move that led to the current position, null at the start. */
    public Move getLastMove() {
        return position.getLastMove();
    }

    public int getCurNode() {
        return cur;
    }

    public void gotoNode(int node) {
        while (cur > node && goBack()) {
        }
        while (cur < node && goForward()) {
        }
    }

    public boolean hasNextMove() {
        return cur < model.moves.size();
    }

    public boolean goForward() {
        if (!hasNextMove()) return false;
        position.replaying = true;
        try {
            position.doMove(model.moves.get(cur));
        } catch (IllegalMoveException e) {
            throw new IllegalStateException(e);
        } finally {
            position.replaying = false;
        }
        cur++;
        return true;
    }

    public boolean goBack() {
        if (cur == 0 || !position.undoMove()) return false;
        cur--;
        return true;
    }

    public void gotoStart() {
        gotoNode(0);
    }

    public void gotoEndOfLine() {
        gotoNode(model.moves.size());
    }

    /** Moves in the game. */
    public int getNumOfPlies() {
        return model.moves.size();
    }

    /** Plies from move 1 to the end of the game, counting those before a FEN start. */
    public int getTotalNumOfPlies() {
        return new Position(startFen(), false).getPlyNumber() + model.moves.size();
    }

    /** Plies from move 1 to the current position. */
    public int getCurrentPly() {
        return position.getPlyNumber();
    }

    /** Number of the current move: 1 after white's and after black's first move. */
    public int getCurrentMoveNumber() {
        return (getCurrentPly() + 1) / 2;
    }
}
