/*
 * Holds one past game as public mutable fields: both players, the move text, the game id, result
 * and status codes, game type, timestamp, colour flag and favourite and title data.
 * GameHistoryAdapter fills it from a GameProto and reads it when binding rows and when building an
 * EngineGamePlay.
 */
package com.dorvinex.chessapp.history;

import com.dorvinex.chessmoves.model.Player;

public class GameHistory {
    public Player playerOne;
    public Player playerTwo;
    public String pgn;
    public String gameId;
    public int result;
    public int status;
    public int subresult;
    public int gameType;
    public long timestamp;
    /**
     * An int flag rather than a boolean: 1 means playerOne had white, and when binding rows the
     * adapter treats any other value as playerTwo having white.
     */
    public int isP1White;
    public boolean isFavorite;
    public String postTitle;
    public String positionName;

    @Override
    public String toString() {
        // Some labels are shorter than the field names, for example "p1" for playerOne and
        // "posname" for positionName.
        return "GameHistory{" +
                "p1=" + playerOne +
                ", p2=" + playerTwo +
                ", pgn='" + pgn + '\'' +
                ", gameid='" + gameId + '\'' +
                ", result=" + result +
                ", status=" + status +
                ", subresult=" + subresult +
                ", gameType=" + gameType +
                ", timestamp=" + timestamp +
                ", isP1White=" + isP1White +
                ", isFavorite=" + isFavorite +
                ", postitle='" + postTitle + '\'' +
                ", posname='" + positionName + '\'' +
                '}';
    }
}
