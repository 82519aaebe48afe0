package com.dorvinex.chessapp.util;

import com.dorvinex.chessmoves.model.Player;

/**
 * Receives the settings chosen in the game settings dialog (GameSettingDialog) for a new
 * challenge against player.
 */
public interface ChallengeCreateListener {
    void onCreateChallenge(Player player, int color, int time, int increment, boolean perMove, boolean timed,
                           boolean rated, int userType, Integer minRating, Integer maxRating);
}
