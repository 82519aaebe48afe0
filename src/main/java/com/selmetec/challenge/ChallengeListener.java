package com.selmetec.challenge;

import com.dorvinex.chessmoves.model.Challenge;

import java.util.List;

/**
 * Challenges of the listening player, from ChallengeManager.
 */
public interface ChallengeListener {
    /** Challenges just accepted (status 2): their games start now. */
    void onOnlineChallenges(List<Challenge> challenges);

    /** Challenges waiting for an answer (status 1), sent or received. */
    void onChallengesReceived(List<Challenge> challenges);
}
