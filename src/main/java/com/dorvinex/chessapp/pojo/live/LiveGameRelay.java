package com.dorvinex.chessapp.pojo.live;

import android.os.Parcel;

import com.dorvinex.chessapp.pojo.OnlineGamePlay;

/**
 * A relayed (broadcast or imported) game. It is an online game, so the game screens read its
 * challenge the same way; it adds the relay's game id and tournament code.
 */
public class LiveGameRelay extends OnlineGamePlay {

    public String fcGameId;
    public String trnCode;

    public LiveGameRelay() {
    }

    protected LiveGameRelay(Parcel in) {
        super(in);
        fcGameId = in.readString();
        trnCode = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(fcGameId);
        dest.writeString(trnCode);
    }

    public static final Creator<LiveGameRelay> CREATOR = new Creator<LiveGameRelay>() {
        @Override
        public LiveGameRelay createFromParcel(Parcel in) {
            return new LiveGameRelay(in);
        }

        @Override
        public LiveGameRelay[] newArray(int size) {
            return new LiveGameRelay[size];
        }
    };
}
