package com.dorvinex.chessapp.ui.boardscreen;

/**
 * Whether the board screen shows the board from black's side, for screens opened after it.
 */
public class BoardFlipState {
    public static boolean isFlipped;
}
