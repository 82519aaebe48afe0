package com.dorvinex.chessapp.helper;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.iid.FirebaseInstanceId;

/**
 * Keeps the player's push token on the player's record (users/<id>/playerinfo/regToken), where
 * other players' devices look it up to send invites.
 */
public class PushRegistrar {

    private static PushRegistrar instance;

    public static synchronized PushRegistrar getInstance() {
        if (instance == null) {
            instance = new PushRegistrar();
        }
        return instance;
    }

    /**
     * Makes the player reachable while a game or the player's own challenges are open: this
     * device's token and the status (Player.status, 2 busy) on the player's record.
     */
    public void register(int status, String playerId) {
        DatabaseReference info = FirebaseDatabase.getInstance().getReference("users").child(playerId).child("playerinfo");
        info.child("regToken").setValue(FirebaseInstanceId.getInstance().getToken());
        info.child("status").setValue(status);
    }

    public static void registerToken(String playerId, String token) {
        FirebaseDatabase.getInstance().getReference("users").child(playerId)
                .child("playerinfo").child("regToken").setValue(token);
    }
}
