/*
 * Checks that a Player survives storage in the app preferences, that a Challenge with two players
 * written to the database reads back whole, and that Player JSON written by Gson reads back with
 * Jackson. The player helper fills every field the reads compare. The database test drains the
 * main looper so its single-value callback has run before the result is read.
 */
package com.dorvinex.chessapp.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import androidx.annotation.NonNull;

import com.dorvinex.chessmoves.model.Challenge;
import com.dorvinex.chessmoves.model.ClockConfig;
import com.dorvinex.chessmoves.model.GameState;
import com.dorvinex.chessmoves.model.Player;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The stored player and the JSON mapping of Player and Challenge, as the app's code reads them. */
@RunWith(RobolectricTestRunner.class)
public class AppUtilsTest {

    /**
     * Builds a player whose user name is the display name in lower case, so "Cy" gives "cy", and
     * whose IsWithSqf is set to 1.
     */
    private static Player player(String id, String name, int elo) {
        Player p = new Player().setPlayerId(id).setDisplayName(name).setUserName(name.toLowerCase());
        p.setElo(elo);
        p.setIsWithSqf(1);
        return p;
    }

    @Test
    public void storedPlayerRoundTripsThroughPreferences() {
        Context context = RuntimeEnvironment.getApplication();
        // A fresh Robolectric application starts with empty preferences, so nothing is stored yet
        // and getPlayer gives null.
        assertNull(AppUtils.getPlayer(context));
        AppUtils.setPlayer(context, player("p1", "Ann Lee", 1500));
        Player read = AppUtils.getCurrentPlayer(context);
        assertEquals("p1", read.getPlayerId());
        assertEquals("Ann Lee", read.getDisplayName());
        assertEquals(Integer.valueOf(1500), read.getElo());
        assertEquals(1, read.getIsWithSqf());
        // Removing the key "player" makes getPlayer null again, which shows this is the key
        // setPlayer writes.
        AppUtils.removePreference("player", context);
        assertNull(AppUtils.getPlayer(context));
    }

    @Test
    public void challengeWithPlayersReadsBackFromDatabase() {
        // Clears database contents left by earlier tests, so only what this test writes is read
        // back.
        FirebaseDatabase.resetForTests();
        Challenge challenge = new Challenge();
        challenge.setChallengeId("c1");
        challenge.setP1(player("p1", "Ann", 1500));
        challenge.setP2(player("p2", "Bob", 1200));
        // With isWhite set to 1, the reads below expect p1 to come back as white and p2 as black.
        challenge.setIsWhite(1);
        challenge.setChallengeType(11);
        GameState state = new GameState();
        state.setFen("8/8/8/8/8/8/8/K1k5 w - - 0 1");
        challenge.setGameState(state);
        ClockConfig clock = new ClockConfig();
        clock.setBasetime(300000);
        challenge.setClock(clock);
        DatabaseReference ref = FirebaseDatabase.getInstance().getReference("challenges").child("c1");
        ref.setValue(challenge);

        // A one-slot array lets the anonymous listener hand its result out, since a local captured
        // by it must be effectively final.
        final Challenge[] read = new Challenge[1];
        ref.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                read[0] = snapshot.getValue(Challenge.class);
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
            }
        });
        // The asserts below rely on the single-value callback having run during this idle.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("c1", read[0].getChallengeId());
        assertEquals("Ann", read[0].getWhite().getDisplayName());
        assertEquals("p2", read[0].getBlack().getPlayerId());
        assertEquals(Integer.valueOf(1200), read[0].getP2().getElo());
        assertEquals(Integer.valueOf(11), read[0].getChallengeType());
        assertEquals(state.getFen(), read[0].getGameState().getFen());
        assertEquals(300000, read[0].getClock().getBasetime());
    }

    @Test
    public void playerJsonReadsBackWithJacksonAsGameSettingDialogDoes() throws Exception {
        // Gson writes the JSON and Jackson reads it, so the field names Gson produces must be ones
        // Jackson maps onto Player.
        String json = new Gson().toJson(player("p9", "Cy", 1800));
        Player read = new ObjectMapper().readValue(json, Player.class);
        assertEquals("p9", read.getPlayerId());
        assertEquals("cy", read.getUserName());
        assertEquals(Integer.valueOf(1800), read.getElo());
        assertEquals(1, read.getIsWithSqf());
        // A document holding only playerId plus an extra online field must also read, keeping the
        // id.
        assertEquals("p9", new ObjectMapper().readValue("{\"playerId\":\"p9\",\"online\":true}", Player.class).getPlayerId());
    }
}
