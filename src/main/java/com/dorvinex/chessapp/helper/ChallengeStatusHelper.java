package com.dorvinex.chessapp.helper;

import com.google.firebase.database.FirebaseDatabase;

/**
 * Keeps the last challenge of each player under "users/<playerId>/challenge".
 */
public class ChallengeStatusHelper {

    public static void updatePlayerChallenge(String challengeId, String playerId) {
        FirebaseDatabase.getInstance().getReference("users").child(playerId).child("challenge").setValue(challengeId);
    }
}
