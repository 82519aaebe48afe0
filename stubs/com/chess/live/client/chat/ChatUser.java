// Stand-in for the chess.com live client's ChatUser (not served here): only named as a type.
package com.chess.live.client.chat;

public class ChatUser {
}
