/*
 * Receives the outcome of a player search: the players found, or an error message with a context.
 */
package com.dorvinex.chessapp.util;

import android.content.Context;

import com.dorvinex.chessmoves.model.Player;

import java.util.ArrayList;

/**
 * Result of a PlayerSearchTask.
 */
public interface PlayerSearchCallback {
    void onPlayersFound(ArrayList<Player> players);

    void onSearchError(String message, Context context);
}
