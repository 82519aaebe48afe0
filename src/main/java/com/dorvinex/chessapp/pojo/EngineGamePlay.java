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
    /**
     * The game clock chosen in the settings, null when the game has none.
     */
    public LocalClockConfig clockConfig;

    public EngineGamePlay() {
    }

    protected EngineGamePlay(Parcel in) {
        super(in);
        name = in.readString();
        title = in.readString();
        pgn = in.readString();
        isAutoAi = in.readByte() != 0;
        clockConfig = in.readParcelable(LocalClockConfig.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(name);
        dest.writeString(title);
        dest.writeString(pgn);
        dest.writeByte((byte) (isAutoAi ? 1 : 0));
        dest.writeParcelable(clockConfig, flags);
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
