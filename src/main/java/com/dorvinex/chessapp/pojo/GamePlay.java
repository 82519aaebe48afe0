package com.dorvinex.chessapp.pojo;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * What a game screen needs to start a game: mode, players and sides. Subclasses add the data of
 * engine, online and relayed games.
 */
public class GamePlay implements Parcelable {

    /**
     * Kind of game, for example 6 for a game opened from the history and 7 for an imported or
     * relayed game.
     */
    public int mode;
    public boolean isUserWhite;
    public boolean isUserP1;
    public LocalPlayer white;
    public LocalPlayer black;
    public String challengeId;
    public int gametype;
    /**
     * 3 for a game that starts from a special position.
     */
    public int challengesubtype;
    /**
     * 2 when the board has no parking.
     */
    public int boardparkingtype;
    public int result;

    public GamePlay() {
    }

    protected GamePlay(Parcel in) {
        mode = in.readInt();
        isUserWhite = in.readByte() != 0;
        isUserP1 = in.readByte() != 0;
        white = in.readParcelable(LocalPlayer.class.getClassLoader());
        black = in.readParcelable(LocalPlayer.class.getClassLoader());
        challengeId = in.readString();
        gametype = in.readInt();
        challengesubtype = in.readInt();
        boardparkingtype = in.readInt();
        result = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mode);
        dest.writeByte((byte) (isUserWhite ? 1 : 0));
        dest.writeByte((byte) (isUserP1 ? 1 : 0));
        dest.writeParcelable(white, flags);
        dest.writeParcelable(black, flags);
        dest.writeString(challengeId);
        dest.writeInt(gametype);
        dest.writeInt(challengesubtype);
        dest.writeInt(boardparkingtype);
        dest.writeInt(result);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<GamePlay> CREATOR = new Creator<GamePlay>() {
        @Override
        public GamePlay createFromParcel(Parcel in) {
            return new GamePlay(in);
        }

        @Override
        public GamePlay[] newArray(int size) {
            return new GamePlay[size];
        }
    };

    @Override
    public String toString() {
        return getClass().getSimpleName() + " [mode=" + mode + ", challengeId=" + challengeId
                + ", isUserWhite=" + isUserWhite + ", isUserP1=" + isUserP1 + ", gametype=" + gametype
                + ", challengesubtype=" + challengesubtype + ", boardparkingtype=" + boardparkingtype
                + ", result=" + result + ", white=" + (white != null ? white.displayName : null)
                + ", black=" + (black != null ? black.displayName : null) + "]";
    }
}
