package com.dorvinex.chessapp.util;

/**
 * Challenge values shared by the challenge screens.
 */
public class ChallengeConstants {
    /** Sub type of a challenge that starts from a chosen position (its id carries the FEN). */
    public static final int POSITION_SUBTYPE = 3;
}
