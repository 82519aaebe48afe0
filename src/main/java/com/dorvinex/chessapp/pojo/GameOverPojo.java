/*
 * Carries a finished game's outcome between screens as a Parcelable. The Parcel constructor reads
 * the fields in exactly the order writeToParcel writes them, and CREATOR rebuilds an object
 * through that constructor. toString gives a one-line summary for logs.
 */
package com.dorvinex.chessapp.pojo;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The outcome of a finished game, handed from the game screen to the result screen.
 */
public class GameOverPojo implements Parcelable {

    public int mode;
    public int gametype;
    public int gamesubType;
    public String challengeId;
    public boolean isUserWhite;
    public boolean isFromP1;
    /**
     * Nested parcelables that may be null: writeParcelable records the null and readParcelable
     * returns it.
     */
    public LocalPlayer whitePlayer;
    public LocalPlayer blackPlayer;
    /**
     * 0 white won, 1 draw, 2 black won.
     */
    public int result;
    public int subResult;
    /**
     * The result from the user's side, for example 1 for a win.
     */
    public int userResult;
    public String fen;
    public String pgn;
    public int lastPly;
    public int level;
    public int won;
    public int lost;
    public int draw;
    public int coinCount;
    public long timeTaken;
    public boolean isCompleted;
    public boolean isReadyToreset;
    public boolean shouldResetBoard;
    /**
     * Name and title of the start position, for a rematch from it.
     */
    public String posName;
    public String posTitle;

    public GameOverPojo() {
    }

    /**
     * The reads must follow writeToParcel field by field with matching types. A field added,
     * removed or moved in one method but not the other shifts every later read, so those fields
     * come back with wrong values.
     */
    protected GameOverPojo(Parcel in) {
        mode = in.readInt();
        gametype = in.readInt();
        gamesubType = in.readInt();
        challengeId = in.readString();
        // Booleans travel as one byte each, 1 for true and 0 for false; any nonzero byte reads
        // back as true.
        isUserWhite = in.readByte() != 0;
        isFromP1 = in.readByte() != 0;
        // The player class's own loader is passed so that the nested object's class can be found
        // when the parcel is read.
        whitePlayer = in.readParcelable(LocalPlayer.class.getClassLoader());
        blackPlayer = in.readParcelable(LocalPlayer.class.getClassLoader());
        result = in.readInt();
        subResult = in.readInt();
        userResult = in.readInt();
        fen = in.readString();
        pgn = in.readString();
        lastPly = in.readInt();
        level = in.readInt();
        won = in.readInt();
        lost = in.readInt();
        draw = in.readInt();
        coinCount = in.readInt();
        // timeTaken is the only long here; reading it with readInt would misalign every field
        // after it.
        timeTaken = in.readLong();
        isCompleted = in.readByte() != 0;
        isReadyToreset = in.readByte() != 0;
        shouldResetBoard = in.readByte() != 0;
        posName = in.readString();
        posTitle = in.readString();
    }

    /**
     * Writes in the order the Parcel constructor reads, ending with posName and posTitle.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mode);
        dest.writeInt(gametype);
        dest.writeInt(gamesubType);
        dest.writeString(challengeId);
        dest.writeByte((byte) (isUserWhite ? 1 : 0));
        dest.writeByte((byte) (isFromP1 ? 1 : 0));
        dest.writeParcelable(whitePlayer, flags);
        dest.writeParcelable(blackPlayer, flags);
        dest.writeInt(result);
        dest.writeInt(subResult);
        dest.writeInt(userResult);
        dest.writeString(fen);
        dest.writeString(pgn);
        dest.writeInt(lastPly);
        dest.writeInt(level);
        dest.writeInt(won);
        dest.writeInt(lost);
        dest.writeInt(draw);
        dest.writeInt(coinCount);
        dest.writeLong(timeTaken);
        dest.writeByte((byte) (isCompleted ? 1 : 0));
        dest.writeByte((byte) (isReadyToreset ? 1 : 0));
        dest.writeByte((byte) (shouldResetBoard ? 1 : 0));
        dest.writeString(posName);
        dest.writeString(posTitle);
    }

    @Override
    public int describeContents() {
        // 0: the object holds no file descriptors.
        return 0;
    }

    /**
     * Android uses CREATOR to rebuild the object from a parcel and to make typed arrays of it.
     */
    public static final Creator<GameOverPojo> CREATOR = new Creator<GameOverPojo>() {
        @Override
        public GameOverPojo createFromParcel(Parcel in) {
            return new GameOverPojo(in);
        }

        @Override
        public GameOverPojo[] newArray(int size) {
            return new GameOverPojo[size];
        }
    };

    @Override
    public String toString() {
        // Leaves out whitePlayer and blackPlayer, and puts fen and pgn at the end.
        return "GameOverPojo [mode=" + mode + ", gametype=" + gametype + ", gamesubType=" + gamesubType
                + ", challengeId=" + challengeId + ", isUserWhite=" + isUserWhite + ", isFromP1=" + isFromP1
                + ", result=" + result + ", subResult=" + subResult + ", userResult=" + userResult
                + ", lastPly=" + lastPly + ", level=" + level + ", won=" + won + ", lost=" + lost
                + ", draw=" + draw + ", coinCount=" + coinCount + ", timeTaken=" + timeTaken
                + ", isCompleted=" + isCompleted + ", isReadyToreset=" + isReadyToreset
                + ", shouldResetBoard=" + shouldResetBoard + ", posName=" + posName + ", posTitle=" + posTitle
                + ", fen=" + fen + ", pgn=" + pgn + "]";
    }
}
