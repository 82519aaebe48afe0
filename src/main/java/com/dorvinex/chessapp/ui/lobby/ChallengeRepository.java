/*
 * Keeps challenges under the database's "lobby" node: it builds them, writes them, removes them,
 * and listens for changes. One value listener, registered through startListening, turns each lobby
 * snapshot into parallel challenge and id lists for the current ChallengesCallback. stopListening
 * detaches it so the next startListening can attach it again. Accepting a challenge marks the
 * local player as P2 and deletes the lobby entry.
 */
package com.dorvinex.chessapp.ui.lobby;

import android.content.Context;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.dorvinex.chessapp.helper.ChallengeHelper;
import com.dorvinex.chessapp.util.AppUtils;
import com.dorvinex.chessmoves.model.Challenge;
import com.dorvinex.chessmoves.model.ClockConfig;
import com.dorvinex.chessmoves.model.GameState;
import com.dorvinex.chessmoves.model.Player;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Random;

public class ChallengeRepository {

    private DatabaseReference lobbyRef;
    /**
     * Non-null only while the lobby listener is attached; it is the handle that stopListening
     * detaches.
     */
    private ValueEventListener childListener;
    private ChallengesCallback presenterListener;
    /**
     * Every change anywhere under "lobby" delivers the whole node, so each update rebuilds both
     * lists in full.
     */
    private ValueEventListener lobbyListener = new ValueEventListener() {

        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {
            notifyChallengesLoaded(dataSnapshot);
        }

        @Override
        public void onCancelled(DatabaseError databaseError) {

        }
    };

    /**
     * Color 0 makes the creator white (isWhite 1), and any other value makes isWhite 0. With a
     * clock, the game state gets two clock entries, both starting at the base time, and ack is set
     * to 1. Without one, clocks and ack are left as prepareGameState made them.
     */
    public static Challenge buildChallenge(Context context, int color, int clockType, int baseTime, boolean isRandom, boolean isRated) {
        ClockConfig clockConfig = ChallengeHelper.getClockConfig(clockType, baseTime,isRandom, isRated);
        Challenge cha = new Challenge();
        Player p1Info = ChallengeHelper.prepareP1Info(context);
        cha.setP1(p1Info);
        cha.setChallengeType(2);
        cha.setChallengeSubType(1);
        cha.setColor(color);
        if(color == 0) {
            cha.setIsWhite(1);
        } else {
            cha.setIsWhite(0);
        }
        cha.setChallengeCreateDate(Calendar.getInstance().getTimeInMillis());
        GameState gs = ChallengeHelper.prepareGameState(1);
        if (clockConfig != null) {
            cha.setClock(clockConfig);
            List<Long> ctime = new ArrayList<>();
            ctime.add(clockConfig.getBasetime());
            ctime.add(clockConfig.getBasetime());
            gs.setClocks(ctime);
            gs.setAck(1);
        }
        cha.setGameState(gs);
        return cha;
    }

    /**
     * Returns 0 or 1 with equal chance, the two color values buildChallenge understands.
     */
    public static int randomColor() {
        Random random = new Random();
        return random.nextInt(2);
    }


    /**
     * Entries are added in snapshot order, so index i in the ids list always belongs to index i in
     * the challenges list. The ids come from the stored challengeId field, not the database key.
     */
    private void notifyChallengesLoaded(DataSnapshot dataSnapshot) {
        List<Challenge> cha = new ArrayList<>();
        List<String> chaIds = new ArrayList<>();
        for (DataSnapshot cd : dataSnapshot.getChildren()) {
            Challenge c = cd.getValue(Challenge.class);
            cha.add(c);
            chaIds.add(c.getChallengeId());
        }
        if(presenterListener != null) {
            presenterListener.onChallengesLoaded(cha,chaIds);
        }
    }


    /**
     * Mutates and returns the same challenge. The lobby delete runs asynchronously, and a failure
     * there is only logged; it does not stop the accept.
     */
    public Challenge acceptChallenge(Challenge cl,final Context mContext) {
        Player p1Info = ChallengeHelper.prepareP1Info(mContext);
        cl.setP2(p1Info);
        deleteChallenge(cl.getChallengeId(),mContext);
        return cl;
    }

    public void deleteChallenge(String challengeId,final Context mContext) {
        FirebaseDatabase.getInstance().getReference().child("lobby").child(challengeId)
                .removeValue().addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                AppUtils.logEvent(mContext, "err_delete_open_challenge", e.getMessage());
            }
        });
    }

    /**
     * push() generates the key on the client, so the id is written into the challenge before
     * setValue. This keeps the stored object's challengeId equal to its key, which deleteChallenge
     * relies on.
     */
    public void createChallenge(Challenge cl, final Context mContext) {
        DatabaseReference lRef = FirebaseDatabase.getInstance().getReference();
        String cid = lRef.child("lobby").push().getKey();
        cl.setChallengeId(cid);
        lRef.child("lobby").child(cid)
                .setValue(cl).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                AppUtils.logEvent(mContext, "err_open_challenge_create", e.getMessage());
            }
        });
    }
    /**
     * Nulling the handle lets a later startListening attach the listener again.
     */
    public void stopListening() {
        if (childListener != null) {
            lobbyRef.removeEventListener(childListener);
            childListener = null;
        }
    }


    /**
     * The null check prevents registering the same listener twice on repeated starts. The callback
     * is replaced on every call, so snapshots go to the most recent listener.
     */
    public void startListening(final ChallengesCallback listener, String currentPlayerUid) {
        lobbyRef = FirebaseDatabase.getInstance().getReference()
                .child("lobby");
        if (childListener == null) {
            childListener = lobbyRef.addValueEventListener(lobbyListener);
        }
        presenterListener = listener;
    }

    public interface ChallengesCallback {
        void onChallengesLoaded(List<Challenge> challenges, List<String> ids);
    }

}
