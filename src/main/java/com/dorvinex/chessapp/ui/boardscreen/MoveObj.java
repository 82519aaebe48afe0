package com.dorvinex.chessapp.ui.boardscreen;

/**
 * One row of the move list: the move number and the move in SAN.
 */
public class MoveObj {
    public int moveNumber;
    public String moveText;
}
