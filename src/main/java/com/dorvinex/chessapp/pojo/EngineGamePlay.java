package com.dorvinex.chessapp.pojo;

import android.os.Parcel;

/**
 * A game against the engine, or a stored game replayed, optionally from a named position.
 */
public class EngineGamePlay extends GamePlay {

    /**
     * Name and section title of the chosen start position.
     */
    public String name;
    public String title;
    public String pgn;
    public boolean isAutoAi;

    public EngineGamePlay() {
    }

    protected EngineGamePlay(Parcel in) {
        super(in);
        name = in.readString();
        title = in.readString();
        pgn = in.readString();
        isAutoAi = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(name);
        dest.writeString(title);
        dest.writeString(pgn);
        dest.writeByte((byte) (isAutoAi ? 1 : 0));
    }

    public static final Creator<EngineGamePlay> CREATOR = new Creator<EngineGamePlay>() {
        @Override
        public EngineGamePlay createFromParcel(Parcel in) {
            return new EngineGamePlay(in);
        }

        @Override
        public EngineGamePlay[] newArray(int size) {
            return new EngineGamePlay[size];
        }
    };
}
