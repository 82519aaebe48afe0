/*
 * toPlayer and toChallenge turn the app's Local* objects into the model classes. startGame goes
 * the other way: it builds a LocalChallenge from a Challenge through ChallengeHelper, wraps it in
 * an OnlineGamePlay seen from the current user, and shows GameStartFragment. updateOngoingGames
 * tells list screens to reload through a local broadcast. No state is kept between calls.
 */
package com.dorvinex.chessapp.util;

import android.content.Context;
import android.content.Intent;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dorvinex.chessapp.helper.ChallengeHelper;
import com.dorvinex.chessapp.pojo.LocalChallenge;
import com.dorvinex.chessapp.pojo.LocalPlayer;
import com.dorvinex.chessapp.pojo.OnlineGamePlay;
import com.dorvinex.chessapp.ui.GameStartFragment;
import com.dorvinex.chessmoves.model.Challenge;
import com.dorvinex.chessmoves.model.ClockConfig;
import com.dorvinex.chessmoves.model.GameState;
import com.dorvinex.chessmoves.model.Player;
import com.valledor.chess.R;

/**
 * Converts between the app's challenge models and the parcelable ones, and opens the game of a
 * challenge.
 */
public class ChallengeNavigator {

    /** Local broadcast that asks the ongoing game lists to reload; extra "status". */
    public static final String ACTION_UPDATE_ONGOING = "update.ongoing.games";

    public static Player toPlayer(LocalPlayer localPlayer) {
        // Null passes through, so a challenge with no second player keeps p2 null.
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

    /**
     * localChallenge must not be null. Its p1 and p2 may be null.
     */
    public static Challenge toChallenge(LocalChallenge localChallenge) {
        Challenge challenge = new Challenge();
        challenge.setChallengeId(localChallenge.challengeId);
        challenge.setChallengeType(localChallenge.challengeType);
        challenge.setP1(toPlayer(localChallenge.p1));
        challenge.setP2(toPlayer(localChallenge.p2));
        challenge.setColor(localChallenge.color);
        // Color 0 (p1 on white) gives isWhite 1. Black and random both give 0, so with a random
        // color p1 ends up on black.
        challenge.setIsWhite(localChallenge.color == 0 ? 1 : 0);
        // Without a clock config, the challenge is left with no clock.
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

    /**
     * Opens the game start screen for the challenge, seen from me. The mode is the challenge
     * type; p1 is white when the challenge's isWhite is 1.
     */
    public static void startGame(Challenge challenge, Player me, AppCompatActivity activity) {
        // Nothing happens when the activity or the challenge is missing.
        if (activity == null || challenge == null) {
            return;
        }
        OnlineGamePlay gamePlay = new OnlineGamePlay();
        // A null type or subtype becomes 0.
        gamePlay.mode = challenge.getChallengeType() == null ? 0 : challenge.getChallengeType();
        gamePlay.challengeId = challenge.getChallengeId();
        gamePlay.challengesubtype = challenge.getChallengeSubType() == null ? 0 : challenge.getChallengeSubType();
        // Mode 11 is the only mode with gametype 0.
        gamePlay.gametype = gamePlay.mode == 11 ? 0 : 1;
        // In a face-to-face game both sides carry my id: I am p1 there.
        gamePlay.isUserP1 = me == null || challenge.getP2() == null
                || !me.getPlayerId().equals(challenge.getP2().getPlayerId()) || me.getPlayerId().equals(challenge.getP1().getPlayerId());
        // A missing isWhite counts as p1 on white. The user is white when the two flags agree. For
        // example, if the user is p2 (isUserP1 false) and p1 is white, isUserWhite is false and
        // the user plays black.
        boolean p1White = challenge.getIsWhite() == null || challenge.getIsWhite() == 1;
        gamePlay.isUserWhite = gamePlay.isUserP1 == p1White;
        LocalChallenge localChallenge = ChallengeHelper.createLocalChallenge(challenge);
        // The white and black players are taken from the LocalChallenge's p1 and p2, by the same
        // p1White rule.
        gamePlay.white = p1White ? localChallenge.p1 : localChallenge.p2;
        gamePlay.black = p1White ? localChallenge.p2 : localChallenge.p1;
        gamePlay.challenge = localChallenge;
        // commit() throws if the activity has already saved its state, so call this while the
        // activity is active.
        activity.getSupportFragmentManager().beginTransaction()
                .replace(R.id.content_main, GameStartFragment.newInstance(gamePlay, 0), "NewBoardFragment").commit();
    }

    public static void updateOngoingGames(Context context, int status) {
        // Only receivers registered with LocalBroadcastManager for this action get it. The
        // broadcast never leaves the process.
        Intent intent = new Intent(ACTION_UPDATE_ONGOING);
        intent.putExtra("status", status);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
