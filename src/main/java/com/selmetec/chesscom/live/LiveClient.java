package com.selmetec.chesscom.live;

import com.chess.live.client.chat.ChatMessage;
import com.chess.live.client.chat.ChatUser;
import com.chess.live.client.user.User;
import com.chess.live.common.chat.ChatTarget;

/**
 * The chess.com live connection of a signed-in chess.com user. This app has no way to open one
 * (chess.com live play is off, see ApiKeyProvider.isChessComEnabled), so none is ever made.
 */
public class LiveClient {
    private final User user;

    public interface LiveListener {
        void onLiveStatus(String status);

        void onChatMessage(ChatMessage chatMessage, ChatUser user);

        void onLiveEventText(String text);
    }

    public LiveClient(User user) {
        this.user = user;
    }

    public User getUser() {
        return user;
    }

    public void sendMessage(ChatTarget target, String text) {
        throw new IllegalStateException("no chess.com live connection");
    }
}
