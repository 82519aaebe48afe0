/*
 * Builds the adapter for the user's own open challenges. It passes the superclass the challenges,
 * their ids in the same order, the players, and the player stored for this context.
 */
package com.dorvinex.chessapp.ui.lobby;

import android.content.Context;

import com.dorvinex.chessapp.util.AppUtils;
import com.dorvinex.chessmoves.model.Challenge;
import com.dorvinex.chessmoves.model.Player;

import java.util.ArrayList;
import java.util.List;

/**
 * The user's own open challenges; their rows offer Delete.
 */
public class SelfChallengeAdapter extends ChallengeAdapter {

    public SelfChallengeAdapter(List<Challenge> challenges, List<Player> players, Context context,
                                ChallengeActionListener actionListener, OpenChallengePresenter.ChallengeView view) {
        super(challenges, challengeIds(challenges), players, context, AppUtils.getPlayer(context), actionListener);
    }

    /**
     * Collects each challenge's id in list order, so index i of the result matches
     * challenges.get(i). An empty list gives an empty id list.
     */
    private static List<String> challengeIds(List<Challenge> challenges) {
        List<String> ids = new ArrayList<>();
        for (Challenge challenge : challenges) {
            ids.add(challenge.getChallengeId());
        }
        return ids;
    }
}
