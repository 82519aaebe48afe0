// Stand-in for the chess.com live client's ChatTargetType (not served here).
package com.chess.live.common.chat;

public enum ChatTargetType {
    Player
}
