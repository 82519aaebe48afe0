package com.dorvinex.chessapp.ui.ongoing;

import com.dorvinex.chessmoves.model.Challenge;
import com.dorvinex.chessmoves.model.Player;

/**
 * An online game of the user that is being played (challenge status 2).
 */
public class OngoingGameInfo {
    public final Challenge challenge;
    public final Player opponent;

    public OngoingGameInfo(Challenge challenge, Player opponent) {
        this.challenge = challenge;
        this.opponent = opponent;
    }
}
