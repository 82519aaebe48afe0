package com.dorvinex.chessapp.util;

/**
 * A game picked from a list.
 */
public interface GameSelectListener {
    void onGameSelected(Object data);
}
