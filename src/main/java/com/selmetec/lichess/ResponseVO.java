package com.selmetec.lichess;

/**
 * Base of the objects read from lichess replies; RESPONSE_TYPE names the "type" of a streamed
 * line.
 */
public class ResponseVO {
	public enum RESPONSE_TYPE {
		challenge, challengeCanceled, challengeDeclined, gameStart, chatLine, gameFull, gameState
	}
}
