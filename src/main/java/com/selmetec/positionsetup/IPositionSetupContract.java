/*
 * Splits the position-setup editor into two interfaces. The View shows the board, FEN, side to
 * move, castling boxes, move number and tray selection. The Presenter receives the user's edits:
 * clearing, resetting, inverting, square touches, tray picks, move-count changes, FEN
 * initialisation and done.
 */
package com.selmetec.positionsetup;

public interface IPositionSetupContract {
    interface View {
        void resetIconInTray();

        void setPieceAsSelected(String piece);

        void setFen(String text);

        void setSideToMoveRadio(boolean sideToMove);

        void setCastleCheckboxes(boolean[] castle);

        void pleaseSetDone();

        void setTouch(int action, int sq);

        void setMoveNum(int value);

        void refreshBoard(byte[] oldPosition);

        void resetUI();
    }

    interface Presenter {

        void onClearBoard(boolean invertPieces);

        void onNewBoard(boolean invertPieces);

        void invertPieces(boolean invertPieces);

        void onReset();

        void onSquareTouched(int row, int col, String pieceId);

        void onPieceSelectedInTray(int selectedPiece);

        void incrementMoveCount();

        void decrementMoveCount();

        void initPosition(String newFen, boolean isWhiteSideOfTurn);

        void setMoveNum(int value);

        void invertCoordinates();

        void onDone();
    }
}
