package com.selmetec.squareoffpro;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A firmware update offered for the board: where the firmware file is, the version it brings,
 * and the board's firmware (versionCode) and hardware versions it replaces.
 */
public class ProUpdate implements Parcelable {
    public String firmwareUrl;
    public String version;
    public String versionCode;
    public String hardwareVersion;

    public ProUpdate() {
    }

    protected ProUpdate(Parcel in) {
        firmwareUrl = in.readString();
        version = in.readString();
        versionCode = in.readString();
        hardwareVersion = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(firmwareUrl);
        dest.writeString(version);
        dest.writeString(versionCode);
        dest.writeString(hardwareVersion);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ProUpdate> CREATOR = new Creator<ProUpdate>() {
        @Override
        public ProUpdate createFromParcel(Parcel in) {
            return new ProUpdate(in);
        }

        @Override
        public ProUpdate[] newArray(int size) {
            return new ProUpdate[size];
        }
    };
}
