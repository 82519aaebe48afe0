/*
 * A player's identity, rating and play settings, parceled field by field; the Parcel constructor
 * reads in the order writeToParcel writes.
 */
package com.dorvinex.chessapp.pojo;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A player as shown on the game screens; passed between screens in bundles.
 */
public class LocalPlayer implements Parcelable {

    public String playerId;
    public String displayName;
    public String userName;
    public String photoUrl;
    public String country;
    public int elo;
    /**
     * 1 when the player plays with a board.
     */
    public int isWithSqf;
    /**
     * Engine level; 1000 is the automatic level.
     */
    public int difficulty;
    /**
     * 0 for the engine.
     */
    public int userType;

    public LocalPlayer() {
    }

    /**
     * Five strings, then four ints, matching writeToParcel. A change must be made in both places,
     * or the later fields read the wrong values.
     */
    protected LocalPlayer(Parcel in) {
        playerId = in.readString();
        displayName = in.readString();
        userName = in.readString();
        photoUrl = in.readString();
        country = in.readString();
        elo = in.readInt();
        isWithSqf = in.readInt();
        difficulty = in.readInt();
        userType = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(playerId);
        dest.writeString(displayName);
        dest.writeString(userName);
        dest.writeString(photoUrl);
        dest.writeString(country);
        dest.writeInt(elo);
        dest.writeInt(isWithSqf);
        dest.writeInt(difficulty);
        dest.writeInt(userType);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Lets Android rebuild players from parcels, including the players nested inside GameOverPojo,
     * GamePlay and LocalChallenge.
     */
    public static final Creator<LocalPlayer> CREATOR = new Creator<LocalPlayer>() {
        @Override
        public LocalPlayer createFromParcel(Parcel in) {
            return new LocalPlayer(in);
        }

        @Override
        public LocalPlayer[] newArray(int size) {
            return new LocalPlayer[size];
        }
    };
}
