package com.dorvinex.chessapp.helper;

import android.content.Context;

import androidx.appcompat.app.AppCompatActivity;

import com.dorvinex.chessapp.pojo.LocalChallenge;
import com.dorvinex.chessapp.pojo.LocalClockConfig;
import com.dorvinex.chessapp.pojo.LocalPlayer;
import com.dorvinex.chessapp.util.AppUtils;
import com.dorvinex.chessmoves.model.Challenge;
import com.dorvinex.chessmoves.model.ClockConfig;
import com.dorvinex.chessmoves.model.GameState;
import com.dorvinex.chessmoves.model.Player;

import java.util.Calendar;

/**
 * Builds challenges and answers invitations. ChallengeFactory picks the subclass for a challenge
 * type. The static helpers convert and prepare the parts of a challenge.
 */
public abstract class ChallengeHelper {

    public static final String START_FEN = "rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1";

    /**
     * Builds the challenge of p1 against p2. color 0 makes p1 white. The clock follows
     * getClockConfig(time, increment, perMove, timed).
     */
    public Challenge createChallenge(Player p1, Player p2, AppCompatActivity activity, int color, int time, int increment,
                                     boolean perMove, boolean timed, boolean rated, int subType, Integer minRating, Integer maxRating) {
        Challenge challenge = new Challenge();
        challenge.setP1(p1);
        challenge.setP2(p2);
        challenge.setColor(color);
        challenge.setIsWhite(color == 0 ? 1 : 0);
        challenge.setChallengeSubType(subType);
        challenge.setChallengeCreateDate(Calendar.getInstance().getTimeInMillis());
        challenge.setClock(getClockConfig(time, increment, perMove, timed));
        challenge.setGameState(prepareGameState(color));
        return challenge;
    }

    /**
     * flag 1 accepts the challenge and 9 declines it.
     */
    public abstract void handleChallengeInvitation(Challenge challenge, int flag, AppCompatActivity activity);

    /**
     * No clock (null) when the game is not timed. Clock type 0 is per game: time in minutes plus
     * an increment in seconds. Clock type 1 is per move: time in seconds.
     */
    public static ClockConfig getClockConfig(int time, int increment, boolean perMove, boolean timed) {
        if (!timed || time <= 0) {
            return null;
        }
        ClockConfig clockConfig = new ClockConfig();
        clockConfig.setClockType(perMove ? 1 : 0);
        clockConfig.setBasetime(perMove ? time * 1000L : time * 60 * 1000L);
        clockConfig.setIncrement(perMove ? 0 : increment * 1000L);
        return clockConfig;
    }

    /**
     * The current user, as p1 of a new challenge.
     */
    public static Player prepareP1Info(Context context) {
        Player player = AppUtils.getPlayer(context);
        Player p1 = new Player();
        if (player != null) {
            p1.setPlayerId(player.getPlayerId()).setDisplayName(player.getDisplayName())
                    .setUserName(player.getUserName()).setPhotoUrl(player.getPhotoUrl());
            p1.setCountry(player.getCountry());
            p1.setElo(player.getElo());
            p1.setUserType(player.getUserType());
        }
        return p1;
    }

    /**
     * A new game at the start position, waiting for the opponent (status 1).
     */
    public static GameState prepareGameState(int color) {
        GameState gameState = new GameState();
        gameState.setFen(START_FEN);
        gameState.setAck(0);
        gameState.setStatus(1);
        return gameState;
    }

    /**
     * Chess.com users (user type 2) are challenged on chess.com (type 5), everyone else online
     * (type 2).
     */
    public static Integer getChallengeTypeFromUser(Integer userType) {
        return userType != null && userType == 2 ? 5 : 2;
    }

    public static LocalChallenge createLocalChallenge(Challenge challenge) {
        LocalChallenge localChallenge = new LocalChallenge();
        localChallenge.p1 = toLocalPlayer(challenge.getP1());
        localChallenge.p2 = toLocalPlayer(challenge.getP2());
        localChallenge.challengeType = challenge.getChallengeType() == null ? 0 : challenge.getChallengeType();
        localChallenge.challengeId = challenge.getChallengeId();
        localChallenge.color = challenge.getColor() == null ? 0 : challenge.getColor();
        localChallenge.pgn = challenge.getGameState() == null ? null : challenge.getGameState().getPgn();
        ClockConfig clock = challenge.getClock();
        if (clock != null) {
            localChallenge.clockConfig = new LocalClockConfig();
            localChallenge.clockConfig.clockType = clock.getClockType() == null ? 0 : clock.getClockType();
            localChallenge.clockConfig.basetime = clock.getBasetime();
            localChallenge.clockConfig.increment = clock.getIncrement();
            localChallenge.clockConfig.clockReady = clock.getClockReady();
        }
        return localChallenge;
    }

    static LocalPlayer toLocalPlayer(Player player) {
        if (player == null) {
            return null;
        }
        LocalPlayer localPlayer = new LocalPlayer();
        localPlayer.playerId = player.getPlayerId();
        localPlayer.displayName = player.getDisplayName();
        localPlayer.userName = player.getUserName();
        localPlayer.photoUrl = player.getPhotoUrl();
        localPlayer.country = player.getCountry();
        localPlayer.elo = player.getElo() == null ? 0 : player.getElo();
        localPlayer.isWithSqf = player.getIsWithSqf();
        localPlayer.userType = player.getUserType() == null ? 0 : player.getUserType();
        return localPlayer;
    }
}
