// Stand-in for a Connect 4 library (not served here): the app builds one and links it to its game,
// nothing plays it.
package com.connect4;

import android.content.Context;

public class Connect4Engine {
    private Connect4Game game;

    public Connect4Engine(Context context) {
    }

    public void setGame(Connect4Game game) {
        this.game = game;
    }
}
