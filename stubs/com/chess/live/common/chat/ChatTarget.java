// Stand-in for the chess.com live client's ChatTarget (not served here): whom a chat message goes to.
package com.chess.live.common.chat;

public class ChatTarget {
    private final ChatTargetType type;
    private final Long id;

    public ChatTarget(ChatTargetType type, Long id) {
        this.type = type;
        this.id = id;
    }
}
