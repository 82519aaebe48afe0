package com.dorvinex.chessapp.pojo;

import com.dorvinex.chessmoves.model.Player;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A user node of the realtime database; the profile is under playerinfo.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class User {

    private Player playerinfo;

    public User() {
    }

    public Player getPlayerinfo() {
        return playerinfo;
    }

    public void setPlayerinfo(Player playerinfo) {
        this.playerinfo = playerinfo;
    }
}
