package com.dorvinex.chessapp.util;

import com.dorvinex.chessmoves.model.Player;

import java.util.List;

/**
 * Receives the face-to-face game settings (FacetoFaceGameSetting): the opponent, side, clock,
 * rating flag, broadcast flag, game id and the invited friends.
 */
public interface F2FChallengeListener {
    void onFaceToFaceGameSetup(Player opponent, int color, int time, int increment, boolean perMove, boolean timed,
                               boolean rated, int userType, Integer minRating, Integer maxRating,
                               boolean broadcast, String gameId, List<String> invitees);
}
