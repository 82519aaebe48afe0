/*
 * Holds the editable board of a position-setup screen and sends board, move number, side to move
 * and castling state to IPositionSetupContract.View. A FEN enters through initPosition, which
 * onNewBoard and onClearBoard also use: PgnParser fills mBoard, then chesspresso's Position
 * supplies the other fields. Taps in onSquareTouched and the inversion methods then edit mBoard,
 * so initPosition has to run first. mMoveNumber, mHasChanges and squareTapCount persist across
 * calls, and per-theme tables turn piece codes into drawable ids.
 */
package com.selmetec.positionsetup;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import chesspresso.position.Position;

import com.valledor.chess.R;
import com.dorvinex.common.controller.PgnParser;
import com.dorvinex.common.util.AccessibilityUtils;
import com.dorvinex.common.util.BoardUtils;
import com.dorvinex.common.util.PgnConverter;
import com.selmetec.setting.PlayerSession;
import com.selmetec.setting.ProductSkuStore;

public class PositionSetupPresenter implements IPositionSetupContract.Presenter {

    private static final String TAG = PositionSetupPresenter.class.getSimpleName();
    private final IPositionSetupContract.View mView;
    private final Context mContext;
    /**
     * Indexed col*8+row. Null until initPosition or refreshBoard(false, …) runs, and invertPieces
     * swaps it for a new array.
     */
    private byte[] mBoard;
    /**
     * Last FEN that chesspresso accepted; initPosition puts it back in the view when a new FEN
     * fails.
     */
    private String mFen;
    /**
     * updateMoveNum keeps it in 1..200, but setMoveNum stores any value.
     */
    private int mMoveNumber = 1;
    private boolean mHasChanges;
    /**
     * Smart-mode tap counter. It is 0 after a tray selection or a third same-type tap, and 1 after
     * a piece is placed on an empty square.
     */
    private int squareTapCount;
    private boolean smartPositionSetupEnabled;

    public PositionSetupPresenter(IPositionSetupContract.View view, Context context) {
        mView = view;
        mContext = context;
    }

    /**
     * Types match when both codes share the last digit. On a match, the third counted tap clears
     * the square. Other matching taps shift the selection by 10 toward the colour opposite the
     * piece already there, unless it is already that colour. Trace with tray piece 12: an empty
     * square gives count 1 and places 12; the next tap gives count 2 and, if BoardUtils calls 12
     * white, places 22; the next tap gives count 3, resets it to 0 and empties the square.
     */
    private byte getPieceToPlace(byte selPiece, byte currentPieceAtBoard) {

        boolean IsSamePieceFromSelPieceAndCurrPiece = false;
        if (selPiece % 10 == currentPieceAtBoard % 10) {
            IsSamePieceFromSelPieceAndCurrPiece = true;
        }
        if (smartPositionSetupEnabled) {
            squareTapCount = squareTapCount + 1;

        }
        Log.d(TAG, "is same piece type " + IsSamePieceFromSelPieceAndCurrPiece + " selpiece " + selPiece + " currpiece " + currentPieceAtBoard + " sq tap count " + squareTapCount);
        byte pieceToPlace = selPiece;
        if (IsSamePieceFromSelPieceAndCurrPiece) {
            if (squareTapCount == 3) {
                squareTapCount = 0;
                pieceToPlace = 0;
            } else {
                if (BoardUtils.isWhitePiece(currentPieceAtBoard)) {
                    if (selPiece > 16) {
                        return selPiece;
                    }
                    pieceToPlace = (byte) (selPiece + 10);
                } else {
                    if (selPiece < 21) {
                        return selPiece;
                    }
                    pieceToPlace = (byte) (selPiece - 10);
                }
            }
        } else if (currentPieceAtBoard == 0) {
            squareTapCount = 1;
            return selPiece;
        }
        return pieceToPlace;

    }

    // piece code to drawable resource id, one table per piece theme
    private static final Integer[][] CLASSICAL_PIECES = {{16, 2131231256}, {15, 2131231259},
            {14, 2131231260},
            {13, 2131231255}, {12, 2131231257}, {11, 2131231258},
            {26, 2131231138}, {25, 2131231141},
            {24, 2131231142},
            {23, 2131231137}, {22, 2131231139}, {21, 2131231140}
    };
    private static final Integer[][] MODERN_PIECES = {{16, 2131232563}, {15, 2131232568},
            {14, 2131232571},
            {13, 2131232557}, {12, 2131232564}, {11, 2131232567},
            {26, 2131231025}, {25, 2131231028},
            {24, 2131231029},
            {23, 2131231016}, {22, 2131231026}, {21, 2131231027}
    };
    private static final Integer[][] MAGMA_PIECES = new Integer[][]{{16, 2131232117}, {15, 2131232120},
            {14, 2131232121},
            {13, 2131232116}, {12, 2131232118}, {11, 2131232119},
            {26, 2131232072}, {25, 2131232075},
            {24, 2131232076},
            {23, 2131232071}, {22, 2131232073}, {21, 2131232074}
    };
    private static final Integer[][] DARK_KNIGHT_PIECES = new Integer[][]{{16, 2131231299},
            {15, 2131231302},
            {14, 2131231303},
            {13, 2131231298}, {12, 2131231300}, {11, 2131231301},
            {26, 2131231272}, {25, 2131231275},
            {24, 2131231276},
            {23, 2131231271}, {22, 2131231273}, {21, 2131231274}
    };
    private static final Integer[][] ARABIAN_PIECES = new Integer[][]{{16, 2131230985},
            {15, 2131230988},
            {14, 2131230989},
            {13, 2131230984}, {12, 2131230986}, {11, 2131230987},
            {26, 2131230915}, {25, 2131230918},
            {24, 2131230919},
            {23, 2131230914}, {22, 2131230916}, {21, 2131230917}
    };

    public static final Integer[] DELETE_ICON = new Integer[]{R.drawable.white_delete, R.drawable.delete};

    /**
     * A null or unrecognised saved theme falls back to MODERN_PIECES.
     */
    private Integer[][] getPieceType(Context context) {
        String theme = ProductSkuStore.getSelectedTheme(context);
        Integer[][] mPieces = MODERN_PIECES;
        if (theme == null) {
            return mPieces;
        }

        if (theme.equals(PlayerSession.DARK_KNIGHT.name())) {
            mPieces = DARK_KNIGHT_PIECES;
        } else if (theme.equals(PlayerSession.CLASSIC.name())) {
            mPieces = CLASSICAL_PIECES;
        } else if (theme.equals(PlayerSession.ARABIAN_KNIGHT.name())) {
            mPieces = ARABIAN_PIECES;
        } else if (theme.equals(PlayerSession.MAGMA.name())) {
            mPieces = MAGMA_PIECES;
        }
        return mPieces;
    }

    private boolean isAccessibilityMode() {
        return AccessibilityUtils.isAccessibilityEnabled(mContext);
    }

    /**
     * Example: castles 10 (bits 8 and 2) sets slots 0 and 2 and leaves slots 1 and 3 false.
     */
    public static boolean[] updateCastles(Position position) {
        // castling rights bitmask of the position mapped to the four checkboxes
        int castles = position.getCastles();
        boolean[] mCastles = new boolean[4];
        if ((castles & 2) != 0) {
            mCastles[0] = true;
        }
        if ((castles & 1) != 0) {
            mCastles[1] = true;
        }
        if ((castles & 8) != 0) {
            mCastles[2] = true;
        }
        if ((castles & 4) != 0) {
            mCastles[3] = true;
        }
        return mCastles;
    }

    private void updateMoveNum() {
        // Out-of-range values wrap to 1, so decrementing from 1 or incrementing from 200 both show
        // 1.
        if (mMoveNumber <= 0 || mMoveNumber > 200) {
            mMoveNumber = 1;
        }
        mView.setMoveNum(mMoveNumber);
    }

    @Override
    public void decrementMoveCount() {
        mMoveNumber--;
        updateMoveNum();
    }

    /**
     * Gives -1 without a context, or for a code not in the theme table, such as 0.
     */
    public int getDrawableImageForPieceType(int pieceType) {
        if (mContext != null) {
            Integer[][] mPieces = getPieceType(mContext);

            for (Integer[] mPiece : mPieces) {
                if (mPiece[0] == pieceType) {
                    return mPiece[1];
                }
            }
        }
        return -1;
    }

    /**
     * Edits only the side-to-move field, working on the reversed text. For white, the character
     * before the last space of the reversed text is the one after the FEN's first space, and it
     * becomes w. For black, the first w of the reversed text is the FEN's last w, which in a
     * standard FEN is the side field, and it becomes b. Without a match the input comes back
     * unchanged, e.g. a FEN already set to black.
     */
    public String getModifiedFen(String fen, boolean isWhiteSideOfTurn) {

        StringBuilder builder = new StringBuilder();
        builder.append(fen).reverse();
        String modifiedFen;
        if (isWhiteSideOfTurn) {
            modifiedFen = builder.lastIndexOf(" ") > 0 ? builder.replace(builder.lastIndexOf(" ") - 1, builder.lastIndexOf(" "), "w").reverse().toString() : fen;

        } else {
            modifiedFen = builder.indexOf("w") > 0 ? builder.replace(builder.indexOf("w"), builder.indexOf("w") + 1, "b").reverse().toString() : fen;

        }
        return modifiedFen;

    }

    /**
     * Null when PgnConverter rejects the rewritten FEN.
     */
    public String getPgn(String fen, boolean isWhiteSideOfTurn) {

        try {
            return PgnConverter.fenToPgn(getModifiedFen(fen, isWhiteSideOfTurn));
        } catch (PgnConverter.ConversionException pgnError) {
            pgnError.printStackTrace();
        }
        return null;

    }

    /**
     * Codes 11–19 count in slot 0 and codes 21–29 in slot 1; other values are skipped.
     * onSquareTouched caps each count at 16.
     */
    int[] getPieceCount(byte[] pieces) {
        int white = 0, black = 0;
        for (int i = 0; i < pieces.length; i++) {
            if (pieces[i] > 10 && pieces[i] < 20) {
                white++;
            } else if (pieces[i] > 20 && pieces[i] < 30) {
                black++;
            }
        }
        return new int[]{white, black};
    }

    /**
     * Each table row is matched on both its code and its drawable id, so passing either returns
     * the id. A pieceId of 0 gives a delete icon when resIdForDelete is 0 or 1; otherwise the
     * search runs, finds nothing and returns 0. A null pieceId throws on unboxing.
     */
    public int getPieceIdTosetBack(Integer pieceId, Context context, int resIdForDelete) {
        Integer[][] mPieces = getPieceType(context);
        for (Integer[] piece : mPieces) {
            if (pieceId == 0) {
                if (resIdForDelete == 0) {
                    return DELETE_ICON[0];
                } else if (resIdForDelete == 1) {
                    return DELETE_ICON[1];
                }
            }

            for (Integer pie : piece) {
                if (pie.equals(pieceId)) {
                    return piece[1];
                }

            }
        }
        return 0;
    }

    public boolean hasChanges() {
        return mHasChanges;
    }

    @Override
    public void incrementMoveCount() {
        mMoveNumber++;
        updateMoveNum();
    }

    @Override
    public void initPosition(String fen, boolean isWhiteSideOfTurn) {
        // Runs before the chesspresso parse, so mBoard is replaced even when the catch below
        // fires.
        refreshBoard(false, fen);
        mView.resetUI();
        try {
            Position position = new Position(fen, false);
            int halfMoveCounter = position.getPlyNumber();
            // Converts plies to a full-move number: ply 0 gives round(0.5)=1, ply 1 gives 1, ply 2
            // gives round(1.5)=2.
            int moveCount = (int) Math.round((halfMoveCounter + 1) / 2.0);
            mView.setMoveNum(moveCount);
            mMoveNumber = moveCount;
            mView.setSideToMoveRadio(position.getToPlay() == 0);
            boolean[] castles = updateCastles(position);
            mView.setCastleCheckboxes(castles);
            mFen = fen;
        } catch (Exception e) {
            Toast.makeText(mContext, R.string.incorrect_fen, Toast.LENGTH_SHORT).show();
            mView.setFen(mFen);
        }
    }

    @Override
    public void invertCoordinates() {
        // Only redraws the unchanged mBoard and marks an edit; no bytes move.
        mView.refreshBoard(mBoard);
        mHasChanges = true;
    }

    @Override
    public void invertPieces(boolean invert) {
        // With invert false this just redraws a copy, which then becomes mBoard.
        byte[] boardpos = BoardUtils.copyBoard(mBoard);

        if (invert) {
            boardpos = BoardUtils.invertColors(boardpos);
        }
        mView.refreshBoard(boardpos);
        mHasChanges = true;
        mBoard = boardpos;
    }

    @Override
    public void onClearBoard(boolean isWhiteSideOfTurn) {
        initPosition("8/8/8/8/8/8/8/8 w KQkq - 0 1", isWhiteSideOfTurn);
        mHasChanges = true;
    }

    @Override
    public void onDone() {
    }

    @Override
    public void onNewBoard(boolean isWhiteSideOfTurn) {
        initPosition("rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1", isWhiteSideOfTurn);
        mHasChanges = true;
    }

    /**
     * With invert true, fen is ignored and the current mBoard is transformed, so mBoard must
     * already be set.
     */
    void refreshBoard(boolean invert, String fen) {
        if (invert) {
            mBoard = BoardUtils.invertColors(mBoard);
        } else {
            mBoard = PgnParser.fenToBoard(fen);
        }
        mView.refreshBoard(mBoard);
    }

    @Override
    public void onReset() {
    }

    @Override
    public void onPieceSelectedInTray(int selectedPiece) {
        Log.d(TAG, "piece selected in tray: " + selectedPiece);
        squareTapCount = 0;

    }

    @Override
    public void onSquareTouched(int row, int col, String pieceId) {
        // A null or empty pieceId ignores the tap; a non-numeric one makes parseByte throw.
        if (!TextUtils.isEmpty(pieceId)) {
            byte selectedPiece = Byte.parseByte(pieceId);
            // E.g. row 3, col 2 gives 19; rows and columns 0..7 cover indexes 0..63.
            int position = (col * 8) + row;
            byte currentpieceAtboard = mBoard[position];
            Log.d(TAG, "sel piece " + selectedPiece + " curr piece on board " + currentpieceAtboard + " sqtap count " + squareTapCount);

            if (smartPositionSetupEnabled) {
                selectedPiece = getPieceToPlace(selectedPiece, currentpieceAtboard);
            } else {
                // Outside smart mode, tapping a square that holds the selected code clears it.
                if (selectedPiece == mBoard[position]) {
                    selectedPiece = 0;
                }
            }
            if (isAccessibilityMode()) {
                if (selectedPiece == 0) {
                    AccessibilityUtils.announce(mContext, mContext.getString(R.string.acc_piece_cleared));
                } else {
                    AccessibilityUtils.announce(mContext, mContext.getString(R.string.acc_piece_placed, AccessibilityUtils.getPieceName(mContext, selectedPiece)));
                }
            }

            // Placed first so the count includes the new piece. If either side then exceeds 16,
            // the square is emptied again and the tray icon reset.
            mBoard[position] = selectedPiece;
            int[] piecesw_b = getPieceCount(mBoard);
            if (piecesw_b[0] > 16 || piecesw_b[1] > 16) {
                mBoard[position] = 0;
                mView.resetIconInTray();
            }

            if (selectedPiece > 0)
                mView.pleaseSetDone();
            Log.d(TAG, "cursor setTouch xy " + row + col + " piece " + selectedPiece);
            mView.setTouch(row, col);
            mHasChanges = true;
        }
    }

    @Override
    public void setMoveNum(int moveNumber) {

        // Skips updateMoveNum's range check and the view update.
        mMoveNumber = moveNumber;
    }
}
