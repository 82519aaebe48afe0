package com.dorvinex.chessapp.pojo;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A user's settings node in the realtime database.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Settings {

    /**
     * 1 when the user's games are private.
     */
    private int gamesPrivacy;

    public Settings() {
    }

    public int getGamesPrivacy() {
        return gamesPrivacy;
    }

    public void setGamesPrivacy(int gamesPrivacy) {
        this.gamesPrivacy = gamesPrivacy;
    }
}
