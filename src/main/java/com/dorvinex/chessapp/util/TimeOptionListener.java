package com.dorvinex.chessapp.util;

/**
 * A time option picked in a time control grid (TimeControlAdapter).
 */
public interface TimeOptionListener {
    void onTimeOptionSelected(int index, String label);
}
