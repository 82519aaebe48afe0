/*
 * Keeps one listener on the whole challenges node. Every change rereads all children, keeps those
 * where the player is p1 or p2, and splits them by game state status. Status 1 challenges form the
 * pending list, which is rebuilt on every change and sent in full to onChallengesReceived; status
 * 2 challenges go to onOnlineChallenges once per challenge id. Calls begin with startListening.
 * setListening pauses reporting without detaching, and stopListening detaches and forgets the
 * listener.
 */
package com.selmetec.challenge;

import android.content.Context;

import androidx.appcompat.app.AppCompatActivity;

import com.dorvinex.chessapp.helper.ChallengeFactory;
import com.dorvinex.chessmoves.model.Challenge;
import com.dorvinex.chessmoves.model.Player;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Watches "challenges" for the challenges of one player and reports them to its listener while
 * listening is on.
 */
public class ChallengeManager implements ValueEventListener {

    public interface ActiveChallengeCallback {
        void onActiveChallenge(Challenge challenge);
    }

    private static ChallengeManager instance;
    private DatabaseReference challengesRef;
    private ChallengeListener listener;
    private String playerId;
    /**
     * Starts true and is not reset by startListening or stopListening.
     */
    private boolean listening = true;
    private final List<Challenge> pending = new ArrayList<>();
    /**
     * Ids already sent to onOnlineChallenges. The set is never cleared, so each challenge id is
     * reported at most once for the lifetime of this object.
     */
    private final Set<String> started = new HashSet<>();

    public static ChallengeManager getInstance() {
        if (instance == null) {
            instance = new ChallengeManager();
        }
        return instance;
    }

    /**
     * A broadcast game can be watched while it has no result yet.
     */
    public static boolean isWatchable(Challenge challenge) {
        return challenge != null && challenge.getGameState() != null && challenge.getGameState().getResult() == null;
    }

    public void startListening(String playerId, Context context, ChallengeListener listener) {
        // Detaching first means repeated calls never leave two registrations on the node.
        stopListening();
        this.playerId = playerId;
        this.listener = listener;
        challengesRef = FirebaseDatabase.getInstance().getReference("challenges");
        challengesRef.addValueEventListener(this);
    }

    public void stopListening() {
        if (challengesRef != null) {
            challengesRef.removeEventListener(this);
        }
        challengesRef = null;
        listener = null;
        pending.clear();
    }

    public void setListening(boolean listening) {
        this.listening = listening;
    }

    public boolean hasActiveChallenge() {
        return !pending.isEmpty();
    }

    /**
     * Calls back with the first pending challenge that includes the player; if there is none, the
     * callback is not called.
     */
    public void getActiveChallenge(Player player, Context context, ActiveChallengeCallback callback) {
        for (Challenge challenge : pending) {
            if (isOwn(challenge, player.getPlayerId())) {
                callback.onActiveChallenge(challenge);
                return;
            }
        }
    }

    /**
     * Answers the challenge with flag 1; both players then get it in onOnlineChallenges.
     */
    public void acceptChallenge(Challenge challenge, Context context, AppCompatActivity activity) {
        ChallengeFactory.getChallengeHandler(challenge.getChallengeType(), context).handleChallengeInvitation(challenge, 1, activity);
    }

    @Override
    public void onDataChange(DataSnapshot snapshot) {
        List<Challenge> accepted = new ArrayList<>();
        // Pending is rebuilt from scratch, so challenges that left status 1 or were deleted drop
        // out.
        pending.clear();
        for (DataSnapshot child : snapshot.getChildren()) {
            Challenge challenge = child.getValue(Challenge.class);
            if (challenge == null || challenge.getGameState() == null || !isOwn(challenge, playerId)) {
                continue;
            }
            Integer status = challenge.getGameState().getStatus();
            if (status != null && status == 1) {
                pending.add(challenge);
            } else if (status != null && status == 2 && listener != null && listening && started.add(challenge.getChallengeId())) {
                accepted.add(challenge);
            }
        }
        if (listener != null && listening) {
            if (!accepted.isEmpty()) {
                listener.onOnlineChallenges(accepted);
            }
            // Sent on every change, even when empty, and as a copy so the listener never holds the
            // list that the next change clears.
            listener.onChallengesReceived(new ArrayList<>(pending));
        }
    }

    @Override
    public void onCancelled(DatabaseError error) {
    }

    /**
     * A null player id matches nothing, so before startListening no challenge counts as the
     * player's own.
     */
    private static boolean isOwn(Challenge challenge, String playerId) {
        return playerId != null && ((challenge.getP1() != null && playerId.equals(challenge.getP1().getPlayerId()))
                || (challenge.getP2() != null && playerId.equals(challenge.getP2().getPlayerId())));
    }
}
