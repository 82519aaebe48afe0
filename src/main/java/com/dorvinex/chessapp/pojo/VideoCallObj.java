package com.dorvinex.chessapp.pojo;

import android.os.Parcel;
import android.os.Parcelable;

import com.dorvinex.chessmoves.model.Player;
import com.google.gson.Gson;

/**
 * An incoming video call: the player who calls. Passed to the call screen in its arguments; the
 * player travels in the parcel as JSON.
 */
public class VideoCallObj implements Parcelable {

    private Player player;

    public VideoCallObj() {
    }

    protected VideoCallObj(Parcel in) {
        String json = in.readString();
        player = json != null ? new Gson().fromJson(json, Player.class) : null;
    }

    public Player getPlayer() {
        return player;
    }

    public void setPlayer(Player player) {
        this.player = player;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(player != null ? new Gson().toJson(player) : null);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<VideoCallObj> CREATOR = new Creator<VideoCallObj>() {
        @Override
        public VideoCallObj createFromParcel(Parcel in) {
            return new VideoCallObj(in);
        }

        @Override
        public VideoCallObj[] newArray(int size) {
            return new VideoCallObj[size];
        }
    };
}
