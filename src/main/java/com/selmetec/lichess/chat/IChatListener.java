/*
 * Callback for chat lines parsed by ChatResponseHandler.
 */
package com.selmetec.lichess.chat;

import com.selmetec.lichess.chat.models.Chat;

public interface IChatListener {
	public void onChatReceived(final Chat chat);
}
