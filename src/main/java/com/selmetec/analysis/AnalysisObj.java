package com.selmetec.analysis;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The analysis of one ply of a finished game: the engine score after it (pawns, for white), how
 * good the move was (negative for mistakes: -2 and -3 are blunders) and its evaluation change.
 */
public class AnalysisObj implements Parcelable {
    public float score;
    public int moveQuality;
    public float evaluation;

    public AnalysisObj() {
    }

    protected AnalysisObj(Parcel in) {
        score = in.readFloat();
        moveQuality = in.readInt();
        evaluation = in.readFloat();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeFloat(score);
        dest.writeInt(moveQuality);
        dest.writeFloat(evaluation);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<AnalysisObj> CREATOR = new Creator<AnalysisObj>() {
        @Override
        public AnalysisObj createFromParcel(Parcel in) {
            return new AnalysisObj(in);
        }

        @Override
        public AnalysisObj[] newArray(int size) {
            return new AnalysisObj[size];
        }
    };
}
