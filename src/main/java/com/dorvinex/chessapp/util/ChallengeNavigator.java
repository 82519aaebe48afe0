package com.dorvinex.chessapp.util;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dorvinex.chessapp.helper.ChallengeHelper;
import com.dorvinex.chessapp.pojo.LocalChallenge;
import com.dorvinex.chessapp.pojo.LocalPlayer;
import com.dorvinex.chessmoves.model.Challenge;
import com.dorvinex.chessmoves.model.ClockConfig;
import com.dorvinex.chessmoves.model.GameState;
import com.dorvinex.chessmoves.model.Player;

/**
 * Converts between the app's challenge models and the parcelable ones.
 */
public class ChallengeNavigator {

    /** Local broadcast that asks the ongoing game lists to reload; extra "status". */
    public static final String ACTION_UPDATE_ONGOING = "update.ongoing.games";

    public static Player toPlayer(LocalPlayer localPlayer) {
        if (localPlayer == null) {
            return null;
        }
        Player player = new Player().setPlayerId(localPlayer.playerId).setDisplayName(localPlayer.displayName)
                .setUserName(localPlayer.userName).setPhotoUrl(localPlayer.photoUrl);
        player.setCountry(localPlayer.country);
        player.setElo(localPlayer.elo);
        player.setIsWithSqf(localPlayer.isWithSqf);
        player.setUserType(localPlayer.userType);
        return player;
    }

    public static Challenge toChallenge(LocalChallenge localChallenge) {
        Challenge challenge = new Challenge();
        challenge.setChallengeId(localChallenge.challengeId);
        challenge.setChallengeType(localChallenge.challengeType);
        challenge.setP1(toPlayer(localChallenge.p1));
        challenge.setP2(toPlayer(localChallenge.p2));
        challenge.setColor(localChallenge.color);
        challenge.setIsWhite(localChallenge.color == 0 ? 1 : 0);
        if (localChallenge.clockConfig != null) {
            ClockConfig clock = new ClockConfig();
            clock.setClockType(localChallenge.clockConfig.clockType);
            clock.setBasetime(localChallenge.clockConfig.basetime);
            clock.setIncrement(localChallenge.clockConfig.increment);
            clock.setClockReady(localChallenge.clockConfig.clockReady);
            challenge.setClock(clock);
        }
        GameState gameState = ChallengeHelper.prepareGameState(localChallenge.color);
        challenge.setGameState(gameState);
        return challenge;
    }

    public static void updateOngoingGames(Context context, int status) {
        Intent intent = new Intent(ACTION_UPDATE_ONGOING);
        intent.putExtra("status", status);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
