package com.squareoffcommon.appconstant;

/**
 * Where a game was played.
 */
public enum GamePlatform {
    AI, SQUARE_OFF, CHESS_COM, LICHESS, SHARED, LIVE_STREAM
}
