package com.selmetec.lichess;

import com.selmetec.lichess.chat.IChatListener;

/**
 * Tags of the requests sent to lichess (each reply line comes back with its tag) and the chat
 * listener of the game being played, which ChatResponseHandler feeds.
 */
public class LichessClient {
	public enum ACTIONS {
		CREATE_TOKEN, REFRESH_TOKEN, CREATE_CHALLENGE, STREAM_EVENT, GAME_STREAM, SEND_MOVE
	}

	private IChatListener chatListener;

	public IChatListener getChatListener() {
		return chatListener;
	}

	public void setChatListener(IChatListener chatListener) {
		this.chatListener = chatListener;
	}
}
