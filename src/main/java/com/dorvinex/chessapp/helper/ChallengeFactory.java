package com.dorvinex.chessapp.helper;

import android.content.Context;

import androidx.appcompat.app.AppCompatActivity;

import com.dorvinex.chessapp.ui.OnlineChallengeCreator;
import com.dorvinex.chessmoves.model.Challenge;
import com.dorvinex.chessmoves.model.Player;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

/**
 * Picks the challenge handler for a challenge type: face-to-face games (type 11) are written to
 * the broadcast paths, every other challenge is sent to the opponent under "challenges/<id>".
 */
public class ChallengeFactory {

    public static ChallengeHelper getChallengeHandler(Integer challengeType, Context context) {
        if (challengeType != null && challengeType == 11) {
            return new OnlineChallengeCreator();
        }
        return new SentChallengeHandler(challengeType);
    }

    /**
     * Online challenges: creating one stores it with status 1 (waiting); the opponent's answer
     * stores status 2 (accepted) or the decline flag. ChallengeManager listens to these.
     */
    static class SentChallengeHandler extends ChallengeHelper {
        private final Integer challengeType;

        SentChallengeHandler(Integer challengeType) {
            this.challengeType = challengeType;
        }

        @Override
        public Challenge createChallenge(Player p1, Player p2, AppCompatActivity activity, int color, int time, int increment,
                                         boolean perMove, boolean timed, boolean rated, int subType, Integer minRating, Integer maxRating) {
            Challenge challenge = super.createChallenge(p1, p2, activity, color, time, increment, perMove, timed, rated, subType, minRating, maxRating);
            challenge.setChallengeType(challengeType);
            DatabaseReference challenges = FirebaseDatabase.getInstance().getReference("challenges");
            challenge.setChallengeId(challenges.push().getKey());
            challenges.child(challenge.getChallengeId()).setValue(challenge);
            return challenge;
        }

        @Override
        public void handleChallengeInvitation(Challenge challenge, int flag, AppCompatActivity activity) {
            challenge.getGameState().setStatus(flag == 1 ? 2 : flag);
            FirebaseDatabase.getInstance().getReference("challenges").child(challenge.getChallengeId()).setValue(challenge);
        }
    }
}
