/*
 * Holds a challenge's two players, PGN, type, clock, id and colour as a Parcelable. The Parcel
 * constructor reads the fields in the same order writeToParcel writes them.
 */
package com.dorvinex.chessapp.pojo;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A challenge as the game screens and dialogs use it; passed between screens in bundles and
 * intents.
 */
public class LocalChallenge implements Parcelable {

    public LocalPlayer p1;
    public LocalPlayer p2;
    public String pgn;
    public int challengeType;
    /**
     * May be null; writeParcelable records the null and readParcelable returns it.
     */
    public LocalClockConfig clockConfig;
    public String challengeId;
    public int color;

    public LocalChallenge() {
    }

    /**
     * Reads must mirror writeToParcel in order and type. The nested players and the clock are read
     * with their own classes' loaders.
     */
    protected LocalChallenge(Parcel in) {
        p1 = in.readParcelable(LocalPlayer.class.getClassLoader());
        p2 = in.readParcelable(LocalPlayer.class.getClassLoader());
        pgn = in.readString();
        challengeType = in.readInt();
        clockConfig = in.readParcelable(LocalClockConfig.class.getClassLoader());
        challengeId = in.readString();
        color = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(p1, flags);
        dest.writeParcelable(p2, flags);
        dest.writeString(pgn);
        dest.writeInt(challengeType);
        dest.writeParcelable(clockConfig, flags);
        dest.writeString(challengeId);
        dest.writeInt(color);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Used by Android to recreate the challenge from a bundle or intent parcel.
     */
    public static final Creator<LocalChallenge> CREATOR = new Creator<LocalChallenge>() {
        @Override
        public LocalChallenge createFromParcel(Parcel in) {
            return new LocalChallenge(in);
        }

        @Override
        public LocalChallenge[] newArray(int size) {
            return new LocalChallenge[size];
        }
    };
}
