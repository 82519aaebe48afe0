/*
 * Callbacks through which PositionPresenter draws the board and sets the side-to-move, move-number
 * and castling controls.
 */
package com.dorvinex.common.positionsetup;

public interface PositionView {
    void refreshBoard(byte[] board);

    void setSideToMoveRadio(boolean sideToMoveWhite);

    void setCastleCheckboxes(boolean[] booleans);

    void setMoveNum(int moveNumber);

    void resetUI();

    void setTouch(int x, int y);
}
