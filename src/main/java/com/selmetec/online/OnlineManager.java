/*
 * Writes to a Firebase Realtime Database: a player's record under "onlineplayers" keyed by player
 * id, that record's status child, and a separate per-player value under "challengestatus". One
 * lazily created instance serves all callers.
 */
package com.selmetec.online;

import com.dorvinex.chessmoves.model.Player;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

/**
 * The list of players online ("onlineplayers/<playerId>") and their status: 1 free, 2 playing.
 */
public class OnlineManager {

    private static OnlineManager instance;

    public static OnlineManager getInstance() {
        if (instance == null) {
            instance = new OnlineManager();
        }
        return instance;
    }

    private DatabaseReference players() {
        return FirebaseDatabase.getInstance().getReference("onlineplayers");
    }

    public void setPlayer(Player player) {
        // A null player or player id makes this and removePlayer do nothing, since the id is the
        // child key.
        if (player != null && player.getPlayerId() != null) {
            players().child(player.getPlayerId()).setValue(player);
        }
    }

    public void removePlayer(Player player) {
        if (player != null && player.getPlayerId() != null) {
            players().child(player.getPlayerId()).removeValue();
        }
    }

    public void updateStatus(String playerId, int status) {
        // Overwrites only the status child, leaving the rest of the player's record in place.
        players().child(playerId).child("status").setValue(status);
    }

    /** 2 while the player has online challenges, 1 otherwise. */
    public void updateChallengeStatus(String playerId, int status) {
        FirebaseDatabase.getInstance().getReference("challengestatus").child(playerId).setValue(status);
    }
}
