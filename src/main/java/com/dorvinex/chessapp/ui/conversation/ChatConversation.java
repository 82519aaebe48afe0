package com.dorvinex.chessapp.ui.conversation;

import com.dorvinex.chessapp.helper.ChallengeHelper;
import com.dorvinex.chessapp.pojo.LocalChallenge;
import com.dorvinex.chessapp.pojo.VideoCallObj;
import com.dorvinex.chessapp.util.AppUtils;
import com.dorvinex.chessmoves.model.Challenge;
import com.dorvinex.chessmoves.model.Player;

/**
 * A chat between two players, carried as a LocalChallenge (p1 the user, p2 the other player) so
 * that the chat screen can open it like any challenge. Both sides get the same conversation id.
 */
public class ChatConversation {

    /** Incoming video calls, as MyApplication.registerCallListener reports them. */
    public interface VideoCallListener {
        void onVideoCallDisconnected();

        void onVideoCallReceived(VideoCallObj videoCallObj);
    }

    public static LocalChallenge createChallenge(Player player, Player toPlayer) {
        Challenge challenge = new Challenge();
        challenge.setP1(player);
        challenge.setP2(toPlayer);
        challenge.setChallengeId(getConversationId(player.getPlayerId(), toPlayer.getPlayerId()));
        return ChallengeHelper.createLocalChallenge(challenge);
    }

    /** A chat of the signed-in user with a player named on a web page in the given language. */
    public static LocalChallenge create(String language, Player player) {
        return createChallenge(AppUtils.getLocalPlayer(), player);
    }

    /** The two ids in sorted order, so it does not matter who opens the chat. */
    private static String getConversationId(String playerId, String otherId) {
        return playerId.compareTo(otherId) < 0 ? playerId + "_" + otherId : otherId + "_" + playerId;
    }
}
