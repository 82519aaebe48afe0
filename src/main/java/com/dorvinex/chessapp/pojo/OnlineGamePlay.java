/*
 * Extends the shared game-start data with the challenge being played. Its parcel holds the
 * GamePlay fields first, then the challenge.
 */
package com.dorvinex.chessapp.pojo;

import android.os.Parcel;

/**
 * A game played against another player through a challenge.
 */
public class OnlineGamePlay extends GamePlay {

    public LocalChallenge challenge;

    public OnlineGamePlay() {
    }

    protected OnlineGamePlay(Parcel in) {
        // super(in) must run first because the base fields come first in the parcel; the challenge
        // follows them.
        super(in);
        challenge = in.readParcelable(LocalChallenge.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeParcelable(challenge, flags);
    }

    public static final Creator<OnlineGamePlay> CREATOR = new Creator<OnlineGamePlay>() {
        @Override
        public OnlineGamePlay createFromParcel(Parcel in) {
            return new OnlineGamePlay(in);
        }

        @Override
        public OnlineGamePlay[] newArray(int size) {
            return new OnlineGamePlay[size];
        }
    };
}
