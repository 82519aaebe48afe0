package com.selmetec.chatgpt

/**
 * A chat message as stored under textualanalysis/<challengeId>/<playerId>/<key>, with the
 * question (key) it answers.
 */
class GptMessageToPush(
    var message: String = "",
    var type: Int = 0,
    var quetion: String = "",
    var likedislike: Int = 0
)
