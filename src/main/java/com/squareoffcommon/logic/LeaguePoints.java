package com.squareoffcommon.logic;

import com.squareoffcommon.appconstant.GamePlatform;

/**
 * League points of a finished game, Elo style: 20 x (score - expected score), doubled for games
 * against people online. result is 0 white won, 1 draw, 2 black won. Aborted games (subResult 99),
 * games under 10 plies and games the user only watched (shared, live stream) give none. An AI
 * without a rating counts as 800 + 100 per level.
 */
public class LeaguePoints {

    public static final LeaguePoints INSTANCE = new LeaguePoints();

    public int calculate(GamePlatform platform, int level, int elo, int oppElo, int result, int subResult,
                         boolean isUserWhite, int lastPly) {
        if (subResult == 99 || lastPly < 10 || platform == GamePlatform.SHARED || platform == GamePlatform.LIVE_STREAM) {
            return 0;
        }
        if (platform == GamePlatform.AI && oppElo <= 0) {
            oppElo = 800 + 100 * level;
        }
        double score = result == 1 ? 0.5 : ((result == 0) == isUserWhite ? 1 : 0);
        double expected = 1 / (1 + Math.pow(10, (oppElo - elo) / 400.0));
        int factor = platform == GamePlatform.AI ? 20 : 40;
        return (int) Math.round(factor * (score - expected));
    }
}
