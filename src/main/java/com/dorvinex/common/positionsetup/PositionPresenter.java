/*
 * Keeps the setup board as a byte array together with the move number and drop-cycling state, and
 * pushes each change to a PositionView. loadFen parses a FEN into the board and sets the view's
 * move number, side-to-move radio and castling boxes from a chesspresso Position; clearBoard and
 * loadStartPosition reuse it with fixed FENs. onSquareTouched writes the selected piece into one
 * square, while flipBoard and revertBoard redraw and mark the board as changed.
 */
package com.dorvinex.common.positionsetup;

import android.content.Context;
import android.text.TextUtils;

import chesspresso.position.Position;

import com.dorvinex.common.R;
import com.dorvinex.common.controller.PgnParser;
import com.dorvinex.common.util.AccessibilityUtils;
import com.dorvinex.common.util.BoardUtils;

public class PositionPresenter {
    private final PositionView view;
    private int moveNumber=1;
    private boolean cycleEnabled;
    private int repeatCount;
    /**
     * Set by clearBoard, loadStartPosition, flipBoard, revertBoard and onSquareTouched but never
     * cleared, and loadFen alone leaves it false, so the first load does not count as an edit.
     */
    private boolean boardChanged;
    /**
     * One byte per square at index x + y * 8, replaced by loadFen and flipBoard and written in
     * place by onSquareTouched.
     */
    private byte[] board;

    public PositionPresenter(PositionView view, Context context) {
        this.view = view;
        this.context = context;
    }

    private final Context context;

    /**
     * Decides what to place on a square when the selected piece is dropped on it
     * while piece cycling is enabled.
     * @param prev the selected piece
     * @param current the occupant of the square as it is now
     * @return the piece to place on the square
     */
    private byte cyclePiece(byte prev, byte current) {
        // Compares piece kind by last decimal digit only, so 16 and 26 both give 6 and match each
        // other.
        boolean pieceExhausted = prev % 10 == current % 10;
        if (cycleEnabled) {
            repeatCount++;
        }

        if (pieceExhausted) {
            // The third consecutive match empties the square and restarts the count.
            if (repeatCount == 3) {
                repeatCount = 0;
                return 0;
            } else {
                if (BoardUtils.isWhitePiece(current)) {
                    if (prev > 16) {
                        return prev;//return a copy of the prev
                    } else {
                        return (byte) (prev + 10);
                    }
                } else {
                    if (prev < 21) {
                        return prev;//return a copy of the prev
                    } else {
                        return (byte) (prev - 10);
                    }
                }
            }
        }
        // A drop on an empty square starts the count at 1 so it counts as the first of the three.
        if (current == 0) {
            repeatCount = 1;
        }

        return prev;
    }

    private boolean isAccessibilityMode() {
        return AccessibilityUtils.isAccessibilityEnabled(context);
    }

    public static boolean[] castleFlags(Position p) {
        // Example: a getCastles value of 6 has bits 2 and 4 set, giving {true, false, false,
        // true}.
        int b = p.getCastles();
        boolean[] castleFlags = new boolean[4];
        // Maps bits of p.getCastles() to checkbox order: 2 to [0], 1 to [1], 8 to [2], 4 to [3].
        if ((b & 2) != 0) {
            castleFlags[0] = true;
        }
        if ((b & 1) != 0) {
            castleFlags[1] = true;
        }
        if ((b & 8) != 0) {
            castleFlags[2] = true;
        }
        if ((b & 4) != 0) {
            castleFlags[3] = true;
        }

        return castleFlags;
    }

    private void clampMoveNumber() {
        // Out-of-range values are reset to 1 rather than held at a bound: decrementing from 1
        // gives 0 and then 1, incrementing from 200 gives 201 and then 1.
        if (moveNumber <= 0 || moveNumber > 200) {
            moveNumber = 1;
        }
        view.setMoveNum(moveNumber);
    }

    public void decrementMoveNumber() {
        moveNumber--;
        clampMoveNumber();
    }

    public boolean isBoardChanged() {
        return boardChanged;
    }

    public void incrementMoveNumber() {
        moveNumber++;
        clampMoveNumber();
    }

    public void loadFen(String fen, boolean flipped) {
        board = PgnParser.fenToBoard(fen);
        if (flipped) {
            board = BoardUtils.flip(board);
        }
        view.refreshBoard(board);
        // resetUI sets white to move and move 1 before the FEN's values overwrite them, because
        // setSideToMoveRadio only ever selects black.
        view.resetUI();
        Position position = new Position(fen, false);
        // Converts the ply count to a full-move number: ply 0 gives round(0.5) = 1, ply 1 gives 1,
        // ply 2 gives round(1.5) = 2.
        moveNumber = ((int) Math.round((position.getPlyNumber() + 1) / 2.0));
        view.setMoveNum(moveNumber);
        view.setSideToMoveRadio(position.getToPlay() == 0);
        boolean[] castleFlags = castleFlags(position);
        view.setCastleCheckboxes(castleFlags);
    }

    public void revertBoard() {
        view.refreshBoard(board);
        boardChanged = true;
    }

    public void flipBoard(boolean flipped) {
        // The mirrored copy, also flipped when flipped is true, replaces the board, so later
        // square edits go into the new array.
        byte[] copy = BoardUtils.mirror(board);
        if (flipped) {
            copy = BoardUtils.flip(copy);
        }
        view.refreshBoard(copy);
        boardChanged = true;
        board = copy;
    }

    public void clearBoard(boolean flipped) {
        String fen = "8/8/8/8/8/8/8/8 w KQkq - 0 1";
        loadFen(fen, flipped);
        boardChanged = true;

    }

    public void loadStartPosition(boolean flipped) {
        String fen = "rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1";
        loadFen(fen, flipped);
        boardChanged = true;
    }

    private static final Integer[][] pieceDrawables = {{16, R.drawable.piece_16},
            {15, R.drawable.piece_15}, {14, R.drawable.piece_14}, {13, R.drawable.piece_13}, {12, R.drawable.piece_12}, {11, R.drawable.piece_11},
            {26, R.drawable.piece_26}, {25, R.drawable.piece_25}, {24, R.drawable.piece_24}, {23, R.drawable.piece_23}, {22, R.drawable.piece_22}, {21, R.drawable.piece_21}};

    public void selectPiece(int pieceValue) {
        repeatCount = 0;
    }

    public void onSquareTouched(int oX, int oY, String prevId) {
        // With no selected piece tag the touch is ignored.
        if (!TextUtils.isEmpty(prevId)) {
            byte piece = Byte.parseByte(prevId);//identify the piece
            // Row-major with row 0 at the top of the view: square (3, 2) maps to index 19.
            int boardIndex = oX + (oY * 8);
            byte existingPiece = board[boardIndex];//reference to board vs copy
            if (cycleEnabled) {
                piece = cyclePiece(piece, existingPiece);
            } else {
                // Without cycling, dropping the piece already on the square clears it, so a second
                // tap toggles it off.
                if (piece == existingPiece) {
                    piece = 0;
                }
            }

            if (isAccessibilityMode()) {
                if (piece == 0) {
                    AccessibilityUtils.announce(context, context.getString(R.string.square_cleared));
                } else {
                    AccessibilityUtils.announce(context, context.getString(R.string.piece_placed,
                            AccessibilityUtils.getPieceName(context, piece)));
                }
            }

            board[boardIndex] = piece;

            view.setTouch(oX, oY);
            boardChanged = true;
        }
    }

    public void setMoveNumber(int moveNumber) {
        this.moveNumber = moveNumber;
    }
}
