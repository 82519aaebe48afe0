/*
 * Connects the lobby screen to the database: startListening reads the online players once, has the
 * repository report lobby challenges, and watches every stored challenge; stopListening removes
 * both listeners. Lobby updates are split into the user's own challenges and everyone else's
 * before they reach the view. When a challenge the user created shows up as started, the view is
 * told once that it is ready. The ready set and the own-challenge flag live as long as the
 * presenter.
 */
package com.dorvinex.chessapp.ui.lobby;

import android.content.Context;

import androidx.appcompat.app.AppCompatActivity;

import com.dorvinex.chessapp.util.AppUtils;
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
 * The open challenge lobby: lists the challenges of others and the user's own, creates, accepts
 * and deletes them. An accepted lobby challenge is stored under "challenges/<id>" with status 2,
 * where its creator picks it up (onChallengeReady).
 */
public class OpenChallengePresenter implements ChallengeAdapter.ChallengeActionListener, ChallengeRepository.ChallengesCallback {

    public interface ChallengeView {
        void onPlayersLoaded(List<Player> players);
        void onEmptyChallenges();
        void onChallengesLoaded(List<Challenge> challenges, List<String> challengeIds);
        void onChallengeAccepted(Challenge challenge, String challengeId);
        void onSelfChallengesLoaded(List<Challenge> challenges);
        void onJoinChallenge(Challenge challenge);
        void onSelfChallengeCleared();
        void onChallengeReady(Challenge challenge);
    }

    private final Context context;
    private final ChallengeView view;
    private final ChallengeRepository repository = new ChallengeRepository();
    /**
     * Ids already reported as ready. The watcher sees every challenge on each change, so without
     * this set one game would be reported again on every later write.
     */
    private final Set<String> ready = new HashSet<>();
    /**
     * Whether own challenges are on screen, so that the cleared call is made once, on the change
     * from some to none.
     */
    private boolean selfShown;
    private DatabaseReference acceptedRef;

    private final ValueEventListener acceptedListener = new ValueEventListener() {
        @Override
        public void onDataChange(DataSnapshot snapshot) {
            String me = myId();
            for (DataSnapshot child : snapshot.getChildren()) {
                Challenge challenge = child.getValue(Challenge.class);
                // Only challenges the user created (p1), of sub type 1 and with status 2 count;
                // each boxed field is checked for null before unboxing. With no local player, me
                // is null and nothing matches.
                if (challenge != null && challenge.getP1() != null && me != null && me.equals(challenge.getP1().getPlayerId())
                        && challenge.getChallengeSubType() != null && challenge.getChallengeSubType() == 1
                        && challenge.getGameState() != null && challenge.getGameState().getStatus() != null
                        && challenge.getGameState().getStatus() == 2 && ready.add(challenge.getChallengeId())) {
                    view.onChallengeReady(challenge);
                }
            }
        }

        @Override
        public void onCancelled(DatabaseError error) {
        }
    };

    public OpenChallengePresenter(Context context, AppCompatActivity activity, ChallengeView view) {
        this.context = context;
        this.view = view;
    }

    private String myId() {
        Player player = AppUtils.getPlayer(context);
        // Null when there is no local player; callers then treat no challenge as the user's.
        return player == null ? null : player.getPlayerId();
    }

    public void startListening() {
        FirebaseDatabase.getInstance().getReference("onlineplayers").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                List<Player> players = new ArrayList<>();
                for (DataSnapshot child : snapshot.getChildren()) {
                    Player player = child.getValue(Player.class);
                    if (player != null) {
                        players.add(player);
                    }
                }
                view.onPlayersLoaded(players);
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        repository.startListening(this, myId());
        acceptedRef = FirebaseDatabase.getInstance().getReference("challenges");
        acceptedRef.addValueEventListener(acceptedListener);
    }

    public void stopListening() {
        repository.stopListening();
        // acceptedRef is set only by startListening, so a stop before any start, or a second stop,
        // leaves the listener alone.
        if (acceptedRef != null) {
            acceptedRef.removeEventListener(acceptedListener);
            acceptedRef = null;
        }
    }

    public void createChallenge(Player player, int color, int clockType, int time, boolean isRandom, boolean rated) {
        repository.createChallenge(ChallengeRepository.buildChallenge(context, color, clockType, time, isRandom, rated), context);
    }

    /**
     * The user becomes p2, the lobby entry goes away and the game is stored as started for both.
     */
    public void acceptChallenge(Challenge challenge, String challengeId) {
        Challenge accepted = repository.acceptChallenge(challenge, context);
        // Set after the repository's accept, so whatever status it returned is replaced before the
        // write.
        accepted.getGameState().setStatus(2);
        FirebaseDatabase.getInstance().getReference("challenges").child(challengeId).setValue(accepted);
        // Called once the write is issued, without waiting for it to finish.
        view.onJoinChallenge(accepted);
    }

    @Override
    public void onAccept(Challenge challenge, String challengeId) {
        // Only passes the choice on to the view; nothing is written until acceptChallenge runs.
        view.onChallengeAccepted(challenge, challengeId);
    }

    @Override
    public void onDelete(String challengeId) {
        repository.deleteChallenge(challengeId, context);
    }

    @Override
    public void onChallengesLoaded(List<Challenge> challenges, List<String> ids) {
        String me = myId();
        List<Challenge> own = new ArrayList<>();
        List<Challenge> others = new ArrayList<>();
        List<String> otherIds = new ArrayList<>();
        // ids runs parallel to challenges; only the ids of others are kept, in a list parallel to
        // others.
        for (int i = 0; i < challenges.size(); i++) {
            Challenge challenge = challenges.get(i);
            if (challenge.getP1() != null && me != null && me.equals(challenge.getP1().getPlayerId())) {
                own.add(challenge);
            } else {
                others.add(challenge);
                otherIds.add(ids.get(i));
            }
        }
        // Example: updates with own challenge A, then none, then none again give loaded(A), one
        // cleared call, then nothing.
        if (!own.isEmpty()) {
            selfShown = true;
            view.onSelfChallengesLoaded(own);
        } else if (selfShown) {
            selfShown = false;
            view.onSelfChallengeCleared();
        }
        if (others.isEmpty()) {
            view.onEmptyChallenges();
        } else {
            view.onChallengesLoaded(others, otherIds);
        }
    }
}
