/*
 * Keeps the user's online challenges in step with the database node "challenges" and turns each
 * snapshot into callbacks on one listener. onStart attaches this object as a lasting value
 * listener and registers a local broadcast receiver whose ACTION_UPDATE_ONGOING intents cause a
 * one-off reread; onStop detaches both, so the two calls go in pairs. The reported and started
 * sets persist across snapshots, so each waiting challenge is reported once and each accepted one
 * is passed on once. Sending, accepting and declining go through the handler ChallengeFactory
 * picks for the challenge type, and then notify the listener.
 */
package com.dorvinex.chessapp.ui.ongoing;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dorvinex.chessapp.helper.ChallengeFactory;
import com.dorvinex.chessapp.helper.ChallengeHelper;
import com.dorvinex.chessapp.util.ChallengeNavigator;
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
 * Sends, accepts and declines the user's online challenges ("challenges/<id>") and, between
 * onStart and onStop, reports their changes: new waiting challenges (status 1) to
 * handleChallenges, waiting challenges that got accepted (status 2) to onChallengesReceived, and
 * all games being played to onChallengesUpdated.
 */
public class OngoingGameHelper implements ValueEventListener {

    /**
     * Callbacks fired from onDataChange and from the send, accept and decline methods. Once
     * onDestroy has cleared the listener, none of them fire.
     */
    public interface OngoingGameListener {
        void onChallengeSent(Challenge challenge, boolean error);
        void onChallengesUpdated(List<OngoingGameInfo> ongoingGameInfos);
        void onChallengesReceived(List<Challenge> challenges);
        void handleChallenges(List<Challenge> challenges);
        void restartPendingGame();
        void onChallengeAccepted(Challenge challenge);
        void onChallengeDeclined(Challenge challenge);
        void onIdle();
        void onDismissed();
        void showMessage(String message);
        void onAnswered(int position, String title);
    }

    private final Context context;
    private final Player player;
    private OngoingGameListener listener;
    private DatabaseReference challengesRef;
    /**
     * Ids already handed to handleChallenges, plus ids of challenges created here. A status-2
     * challenge counts as newly accepted only if its id is in this set.
     */
    private final Set<String> reported = new HashSet<>();
    /**
     * Ids already opened or passed to onChallengesReceived, so each accepted challenge is reported
     * at most once.
     */
    private final Set<String> started = new HashSet<>();

    private final BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshChallenges();
        }
    };

    public OngoingGameHelper(Context context, Activity activity, Player player, OngoingGameListener listener) {
        // The application context is kept rather than the one passed in, so the helper holds no
        // activity; the broadcast manager is obtained from it too.
        this.context = context.getApplicationContext();
        this.player = player;
        this.listener = listener;
    }

    public void onStart(Activity activity) {
        // A fresh reference on each start. onStop sets it back to null, so a second onStop does
        // not try to detach again.
        challengesRef = FirebaseDatabase.getInstance().getReference("challenges");
        challengesRef.addValueEventListener(this);
        LocalBroadcastManager.getInstance(context).registerReceiver(refreshReceiver, new IntentFilter(ChallengeNavigator.ACTION_UPDATE_ONGOING));
    }

    public void onStop() {
        if (challengesRef != null) {
            challengesRef.removeEventListener(this);
            challengesRef = null;
        }
        LocalBroadcastManager.getInstance(context).unregisterReceiver(refreshReceiver);
    }

    public void onDestroy(Activity activity) {
        // Reuses onStop and then drops the listener, which turns every later callback into a
        // no-op.
        onStop();
        listener = null;
    }

    public void refreshChallenges() {
        // Reads the whole node once and runs the same onDataChange. Because reported and started
        // persist, a reread of challenges already seen repeats only onChallengesUpdated.
        FirebaseDatabase.getInstance().getReference("challenges").addListenerForSingleValueEvent(this);
    }

    public void createChallenge(Player p1, Player p2, int color, int time, int increment, boolean perMove, boolean timed,
                                boolean rated, int userType, Integer minRating, Integer maxRating,
                                AppCompatActivity activity, Context context) {
        // The challenge type comes from the opponent p2's user type.
        Integer challengeType = ChallengeHelper.getChallengeTypeFromUser(p2.getUserType());
        Challenge challenge = ChallengeFactory.getChallengeHandler(challengeType, context)
                .createChallenge(p1, p2, activity, color, time, increment, perMove, timed, rated, 0, minRating, maxRating);
        // Marking the user's own challenge as reported keeps it out of handleChallenges when its
        // status-1 entry arrives. It also lets its later change to status 2 reach
        // onChallengesReceived.
        reported.add(challenge.getChallengeId());
        if (listener != null) {
            listener.onChallengeSent(challenge, false);
        }
    }

    public void acceptChallenge(Challenge challenge, AppCompatActivity activity) {
        // Added before the handler runs. When the challenge turns to status 2, this device then
        // does not report it again through onChallengesReceived; onChallengeAccepted already
        // covers it.
        started.add(challenge.getChallengeId());
        // Acceptance passes 1 as the answer flag, where declineChallenge passes the caller's flag.
        ChallengeFactory.getChallengeHandler(challenge.getChallengeType(), context).handleChallengeInvitation(challenge, 1, activity);
        if (listener != null) {
            listener.onChallengeAccepted(challenge);
        }
    }

    public void declineChallenge(Challenge challenge, AppCompatActivity activity, int flag) {
        ChallengeFactory.getChallengeHandler(challenge.getChallengeType(), context).handleChallengeInvitation(challenge, flag, activity);
        if (listener != null) {
            listener.onChallengeDeclined(challenge);
        }
    }

    @Override
    public void onDataChange(DataSnapshot snapshot) {
        // With no listener there is nowhere to report, and with no player nothing can be matched.
        // The snapshot is dropped and both sets stay unchanged.
        if (listener == null || player == null) {
            return;
        }
        List<Challenge> waiting = new ArrayList<>();
        List<Challenge> accepted = new ArrayList<>();
        List<OngoingGameInfo> ongoing = new ArrayList<>();
        for (DataSnapshot child : snapshot.getChildren()) {
            Challenge challenge = child.getValue(Challenge.class);
            // Entries that don't map to a Challenge, or that lack a game state or status, are
            // skipped.
            if (challenge == null || challenge.getGameState() == null || challenge.getGameState().getStatus() == null) {
                continue;
            }
            // A challenge belongs to the user when either side's player id equals the user's; all
            // others are ignored.
            boolean isP1 = challenge.getP1() != null && player.getPlayerId().equals(challenge.getP1().getPlayerId());
            boolean isP2 = challenge.getP2() != null && player.getPlayerId().equals(challenge.getP2().getPlayerId());
            if (!isP1 && !isP2) {
                continue;
            }
            int status = challenge.getGameState().getStatus();
            // reported.add returns false for an id already seen, so a waiting challenge is passed
            // on only in the first snapshot that shows it. For example, with A and B seen before
            // and C new, waiting becomes [C].
            if (status == 1 && reported.add(challenge.getChallengeId())) {
                waiting.add(challenge);
            } else if (status == 2) {
                // Every status-2 game of the user goes into ongoing on every snapshot. The
                // opponent is whichever side is not the user.
                ongoing.add(new OngoingGameInfo(challenge, isP1 ? challenge.getP2() : challenge.getP1()));
                // A game counts as accepted only if it was seen waiting or was created here, and
                // it has not been started yet; started.add makes this happen once per id. A game
                // already at status 2 when first seen is never reported as accepted.
                if (reported.contains(challenge.getChallengeId()) && started.add(challenge.getChallengeId())) {
                    accepted.add(challenge);
                }
            }
        }
        // Called even with an empty list, so the screen can show its empty state. The other two
        // callbacks fire only when they have something to report.
        listener.onChallengesUpdated(ongoing);
        if (!waiting.isEmpty()) {
            listener.handleChallenges(waiting);
        }
        if (!accepted.isEmpty()) {
            listener.onChallengesReceived(accepted);
        }
    }

    @Override
    public void onCancelled(DatabaseError error) {
    }
}
