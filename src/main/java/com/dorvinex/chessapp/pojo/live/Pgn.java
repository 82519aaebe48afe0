package com.dorvinex.chessapp.pojo.live;

/**
 * The PGN text of a listed game.
 */
public class Pgn {

    private String value;

    public Pgn() {
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
