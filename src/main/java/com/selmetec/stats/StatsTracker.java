/*
 * Keeps one mutable GameStats record for the game in progress, in a lazily created shared
 * instance. start fills the game id and mode from the GamePlay, and other code fills the rest
 * through the setters. submit stamps the final mode and posts the record, and update swaps in an
 * empty record so the next game does not inherit values. Calling submit again without update in
 * between posts the same record, with whatever has changed since.
 */
package com.selmetec.stats;

import android.content.Context;

import com.dorvinex.chessapp.helper.GameStatsRecorder;
import com.dorvinex.chessapp.pojo.GamePlay;

/**
 * Collects the statistics of the game being played and posts them to the backend
 * ({base}api/gamestats) when the game ends.
 */
public class StatsTracker {

    /** The statistics of one game. */
    public static class GameStats {
        /**
         * Fields left unset keep Java defaults, null strings and zero numbers, and those defaults
         * are what gets posted.
         */
        String gameId;
        int challengeType;
        int mode;
        long startTime;
        int startBattery;
        int battery;
        int invalidMoves;
        int plyCount;
        int opponentWithBoard;
        int result;
        int subResult;
        String pgn;
        String whitePlayer;
        String blackPlayer;
        String trnCode;
        String fcGameId;

        public void setGameId(String gameId) { this.gameId = gameId; }
        public void setChallengeType(int challengeType) { this.challengeType = challengeType; }
        public void setStartTime(long startTime) { this.startTime = startTime; }
        public void setStartBattery(int startBattery) { this.startBattery = startBattery; }
        public void setBattery(int battery) { this.battery = battery; }
        public void setInvalidMoves(int invalidMoves) { this.invalidMoves = invalidMoves; }
        public void setPlyCount(int plyCount) { this.plyCount = plyCount; }
        public void setOpponentWithBoard(int opponentWithBoard) { this.opponentWithBoard = opponentWithBoard; }
        public void setResult(int result) { this.result = result; }
        public void setSubResult(int subResult) { this.subResult = subResult; }
        public void setPgn(String pgn) { this.pgn = pgn; }
        public void setWhitePlayer(String whitePlayer) { this.whitePlayer = whitePlayer; }
        public void setBlackPlayer(String blackPlayer) { this.blackPlayer = blackPlayer; }
        public void setTrnCode(String trnCode) { this.trnCode = trnCode; }
        public void setFcGameId(String fcGameId) { this.fcGameId = fcGameId; }
    }

    /**
     * Created on the first getInstance call and then kept in this static field.
     */
    private static StatsTracker instance;
    public GameStats stats = new GameStats();

    public static StatsTracker getInstance() {
        if (instance == null) {
            instance = new StatsTracker();
        }
        return instance;
    }

    /**
     * The result screen is shown: the finished game's statistics are done with, the next game
     * starts with empty ones.
     */
    public static void update() {
        // Replaces the record rather than clearing it, so code still holding the old GameStats
        // keeps seeing the finished game's values.
        getInstance().stats = new GameStats();
    }

    public void start(GamePlay gamePlay, Context context) {
        // Only the id and mode are set here; the other fields keep what the setters put in, or
        // their defaults after update.
        stats.gameId = gamePlay.challengeId;
        stats.mode = gamePlay.mode;
    }

    public void submit(Context context, int mode) {
        // The mode given here overrides the one copied in start.
        stats.mode = mode;
        // The record is not reset after posting; update does that.
        GameStatsRecorder.post("api/gamestats", stats);
    }
}
