package com.selmetec.chatgpt

/**
 * One message of the chat about a game. type 1 comes from the coach, 2 from the player.
 * likedislike: 0 not rated, 1 yes, 2 no, 3 an answer waiting for the player's rating.
 */
class ChatGptMessage(
    val id: String,
    val message: String,
    val type: Int,
    var followUps: List<String>,
    var likedislike: Int
)
