// Stand-in for a Connect 4 library (not served here): a game tied to its engine, nothing plays it.
package com.connect4;

public class Connect4Game {
    private final Connect4Engine engine;

    public Connect4Game(Connect4Engine engine) {
        this.engine = engine;
    }
}
