package com.dorvinex.chessapp.helper;

import com.google.firebase.database.FirebaseDatabase;

/**
 * Keeps the player's push token on the player's record (users/<id>/playerinfo/regToken), where
 * other players' devices look it up to send invites.
 */
public class PushRegistrar {

    public static void registerToken(String playerId, String token) {
        FirebaseDatabase.getInstance().getReference("users").child(playerId)
                .child("playerinfo").child("regToken").setValue(token);
    }
}
