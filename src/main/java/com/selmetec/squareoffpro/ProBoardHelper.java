package com.selmetec.squareoffpro;

import java.util.ArrayList;
import java.util.List;

import chesspresso.Chess;
import chesspresso.game.Game;
import chesspresso.move.Move;

/**
 * Take-backs on a board that shows moves with its LEDs: the moves to take back, each as the
 * squares to light, from the piece's target square back to its start square ("e4e2" takes back
 * e2e4). A take-back is pending until the board reports that move.
 */
public class ProBoardHelper {

    /** command: the squares to light, target square first. */
    public static class ResetMove {
        public final String command;

        ResetMove(String command) {
            this.command = command;
        }
    }

    private static ProBoardHelper instance;
    private String pendingReset;

    public static synchronized ProBoardHelper getInstance() {
        if (instance == null) {
            instance = new ProBoardHelper();
        }
        return instance;
    }

    public boolean isResetPending() {
        return pendingReset != null;
    }

    /**
     * The game's last move first, and on the user's turn also the one before it (the user's own
     * move, before the reply). The game is left at its current move.
     */
    public List<ResetMove> getResetMoves(boolean isUserTurn, Game game) {
        List<ResetMove> moves = new ArrayList<>();
        int node = game.getCurNode();
        int plies = isUserTurn ? 2 : 1;
        for (int i = 0; i < plies && game.getLastMove() != null; i++) {
            Move move = game.getLastMove();
            moves.add(new ResetMove(Chess.sqiToStr(move.getToSqi()) + Chess.sqiToStr(move.getFromSqi())));
            game.goBack();
        }
        game.gotoNode(node);
        pendingReset = moves.isEmpty() ? null : moves.get(0).command;
        return moves;
    }

    /** The extra data sent with a position: the piece and squares of the last move. */
    public String buildMoveData(Move lastMove, String lastMoveToSend) {
        return MoveHelper.getInstance().getOriginalPiece(lastMove, lastMoveToSend);
    }

    /** A move the board made; it ends the pending take-back when it is that one. */
    void onBoardMove(String move) {
        if (move.equals(pendingReset)) {
            pendingReset = null;
        }
    }
}
