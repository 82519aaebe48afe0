package com.dorvinex.common.ui;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.dorvinex.common.controller.BoardController;
import com.dorvinex.common.views.BaseBoardView;
import com.dorvinex.common.views.PromotionPieceView;

import java.util.ArrayList;
import java.util.List;

import chesspresso.Chess;
import chesspresso.game.Game;
import chesspresso.move.Move;
import chesspresso.position.Position;

/**
 * A screen with a board the user moves on by tapping: first the piece, then its target. The
 * squares go to BoardController; a finished move is handed on through onPromotionPieceSelected
 * (NO_PIECE when it is no promotion, else the piece picked in the promotion view).
 */
public abstract class ChessBoardFragment extends Fragment {

    private boolean inputEnabled = true;

    protected abstract BaseBoardView getBoardView();

    protected abstract Game getGame();

    protected abstract PromotionPieceView getPromotionView();

    /** The board takes taps once the screen's views exist. */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        bindBoardViews(getBoardView(), getPromotionView());
    }

    @SuppressLint("ClickableViewAccessibility")
    public void bindBoardViews(BaseBoardView view, PromotionPieceView piecesView) {
        BoardController controller = BoardController.getInstance(getContext(), false);
        controller.fromSquare = -1;
        controller.toSquare = -1;
        view.setOnTouchListener((v, event) -> {
            if (onBoardTouch(v, event)) {
                return true;
            }
            if (event.getAction() == MotionEvent.ACTION_UP && inputEnabled && view.squareSize > 0) {
                onSquareTapped((int) (event.getX() / view.squareSize), (int) (event.getY() / view.squareSize));
            }
            return true;
        });
        piecesView.setListener(this::onPromotionPieceSelected);
    }

    /**
     * Draws the game's current position, in the board view's orientation, with the target square
     * of the last move highlighted.
     */
    public void refreshBoard() {
        BaseBoardView view = getBoardView();
        Game game = getGame();
        if (view == null || game == null) {
            return;
        }
        Position position = game.getPosition();
        byte[] board = new byte[64];
        for (int sqi = 0; sqi < 64; sqi++) {
            int stone = position.getStone(sqi);
            if (stone != Chess.NO_STONE) {
                board[toIndex(sqi, view.isFlipped())] = (byte) ((Chess.stoneToColor(stone) + 1) * 10 + Chess.stoneToPiece(stone));
            }
        }
        Move last = position.getLastMove();
        view.setHighlightSquare(last != null ? toIndex(last.getToSqi(), view.isFlipped()) : -1);
        view.setTouchedSquare(-1, -1);
        view.setMarkedSquares(null);
        view.setPosition(board);
    }

    /**
     * Gets every touch on the board first; true keeps it from the move input.
     */
    protected boolean onBoardTouch(View v, MotionEvent event) {
        return false;
    }

    protected void setInputEnabled(boolean enabled) {
        inputEnabled = enabled;
    }

    /**
     * The move from BoardController's fromSquare to toSquare is complete; piece is the promotion
     * piece or Chess.NO_PIECE.
     */
    protected void onPromotionPieceSelected(int piece) {
    }

    /**
     * Marks where the picked piece may go. moves are short moves held in chars.
     */
    protected void showSquareMoves(List<Character> moves) {
        List<Integer> squares = new ArrayList<>();
        for (Character c : moves) {
            squares.add(toIndex(Move.getToSqi((short) c.charValue()), getBoardView().isFlipped()));
        }
        getBoardView().setMarkedSquares(squares);
    }

    /**
     * The legal move of the stone from one square to another in the game's position (a queen
     * promotion when a pawn reaches the last row), or 0 when there is none. Subclasses return 0
     * to refuse moves.
     */
    protected short getMoveCode(byte stone, int fromSqi, int toSqi) {
        Position position = getGame().getPosition();
        short move = position.getMove(fromSqi, toSqi, Chess.NO_PIECE);
        if (move == Move.NO_MOVE) {
            move = position.getMove(fromSqi, toSqi, Chess.QUEEN);
        }
        return move;
    }

    private static int toIndex(int sqi, boolean flipped) {
        int index = Chess.sqiToCol(sqi) + (7 - Chess.sqiToRow(sqi)) * 8;
        return flipped ? 63 - index : index;
    }

    private void onSquareTapped(int x, int y) {
        Game game = getGame();
        if (game == null || x < 0 || x > 7 || y < 0 || y > 7) {
            return;
        }
        BaseBoardView view = getBoardView();
        int index = x + y * 8;
        int sqi = view.isFlipped() ? 63 - index : index;
        sqi = Chess.coorToSqi(sqi % 8, 7 - sqi / 8);
        Position position = game.getPosition();
        int stone = position.getStone(sqi);
        BoardController controller = BoardController.getInstance(getContext(), false);
        boolean ownPiece = stone != Chess.NO_STONE && Chess.stoneToColor(stone) == position.getToPlay();
        if (ownPiece && sqi != controller.fromSquare) {
            // pick the piece and mark its targets
            controller.fromSquare = sqi;
            List<Character> moves = new ArrayList<>();
            for (short move : position.getAllMoves()) {
                if (Move.getFromSqi(move) == sqi) {
                    moves.add((char) move);
                }
            }
            view.setTouchedSquare(x, y);
            showSquareMoves(moves);
            return;
        }
        int from = controller.fromSquare;
        controller.fromSquare = -1;
        view.setTouchedSquare(-1, -1);
        view.setMarkedSquares(null);
        if (from == -1 || from == sqi) {
            return;
        }
        short move = getMoveCode((byte) position.getStone(from), from, sqi);
        if (move == 0) {
            return;
        }
        controller.fromSquare = from;
        controller.toSquare = sqi;
        if (Move.isPromotion(move)) {
            setInputEnabled(false);
            getPromotionView().show(position.getToPlay());
        } else {
            onPromotionPieceSelected(Chess.NO_PIECE);
        }
    }
}
