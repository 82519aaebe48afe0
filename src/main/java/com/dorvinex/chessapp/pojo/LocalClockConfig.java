/*
 * Clock settings of a local challenge, parceled in a fixed order as int, long, long, int.
 */
package com.dorvinex.chessapp.pojo;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The clock of a local challenge. Times are in milliseconds.
 */
public class LocalClockConfig implements Parcelable {

    /**
     * 1 once the clock may start.
     */
    public int clockReady;
    public long basetime;
    public long increment;
    public int clockType;

    public LocalClockConfig() {
    }

    /**
     * Order and types must match writeToParcel. basetime and increment are longs, so reading
     * either as an int would shift clockType.
     */
    protected LocalClockConfig(Parcel in) {
        clockReady = in.readInt();
        basetime = in.readLong();
        increment = in.readLong();
        clockType = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(clockReady);
        dest.writeLong(basetime);
        dest.writeLong(increment);
        dest.writeInt(clockType);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Rebuilds the clock through the Parcel constructor.
     */
    public static final Creator<LocalClockConfig> CREATOR = new Creator<LocalClockConfig>() {
        @Override
        public LocalClockConfig createFromParcel(Parcel in) {
            return new LocalClockConfig(in);
        }

        @Override
        public LocalClockConfig[] newArray(int size) {
            return new LocalClockConfig[size];
        }
    };
}
