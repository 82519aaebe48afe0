/*
 * Builds online challenges with a ready clock and publishes them to Firebase Realtime Database.
 * createChallenge takes the parent's challenge and attaches a game state prepared for the mode.
 * handleChallengeInvitation then writes the finished challenge to two database paths keyed by its
 * id.
 */
package com.dorvinex.chessapp.ui;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.dorvinex.chessapp.helper.ChallengeHelper;
import com.dorvinex.chessmoves.model.Challenge;
import com.dorvinex.chessmoves.model.ClockConfig;
import com.dorvinex.chessmoves.model.GameState;
import com.dorvinex.chessmoves.model.Player;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class OnlineChallengeCreator extends ChallengeHelper {
    public chesspresso.game.Game game = null;
    private StringBuilder buffer;

    public OnlineChallengeCreator() {
        buffer = new StringBuilder();
    }

    /**
     * The id has the form "F-", a random number from 0 to 9999, "-", then the current time in
     * milliseconds. For example, a random 42 gives "F-42-" followed by that millisecond count.
     */
    public static String generateId() {
        Random rnd = new Random();
        int num = rnd.nextInt(10000);
        String timestamp = "" + System.currentTimeMillis();
        return "F-" + num + "-" + timestamp;
    }


    @Override
    public Challenge createChallenge(Player player, Player opponent, AppCompatActivity context, int mode, int period, int min, boolean randtime, boolean selectedclock, boolean isratedgameselected, int randomtime, Integer minvalue, Integer maxvalue) {
        Challenge challenge = super.createChallenge(player, opponent, context, mode, period, min, randtime, selectedclock, isratedgameselected, randomtime, minvalue, maxvalue);
        GameState state = ChallengeHelper.prepareGameState(mode);

        // Only when the clock settings give a config does the state get two clock entries, both
        // set to the base time. In that case ack is set to 1, status to 2, and the clock is
        // attached to the challenge. Without a config the state keeps what prepareGameState set.
        ClockConfig clockConfig = getClockConfig(period, min, randtime, selectedclock);
        if (clockConfig != null) {
            List<Long> clocks = new ArrayList<>();
            clocks.add(clockConfig.getBasetime());
            clocks.add(clockConfig.getBasetime());
            state.setClocks(clocks);
            state.setAck(1);
            state.setStatus(2);
            challenge.setClock(clockConfig);
        }
        challenge.setGameState(state);
        return challenge;
    }

    @Override
    public void handleChallengeInvitation(Challenge challenge, int selectedslot, AppCompatActivity context) {
        FirebaseDatabase db = FirebaseDatabase.getInstance();
        DatabaseReference reference = db.getReference();

        // The same challenge is written twice: whole under broadcast/<id>, and under
        // broadcastlist/<id>/Challenge. Neither write is awaited, so they may complete in either
        // order.
        reference.child("broadcast").child(challenge.getChallengeId()).setValue(challenge);
        DatabaseReference ref = reference.child("broadcastlist").child(challenge.getChallengeId()).child("Challenge");
        ref.setValue(challenge);
    }

}
