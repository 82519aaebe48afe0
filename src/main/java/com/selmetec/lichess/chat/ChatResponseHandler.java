/*
 * Turns stream lines whose type is the chat line type into Chat objects and passes them to the
 * chat listener held by the LichessClient. Callers check canHandle first and call handleResponse
 * only for nodes that pass.
 */
package com.selmetec.lichess.chat;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.selmetec.lichess.IResponseHandler;
import com.selmetec.lichess.LichessClient;
import com.selmetec.lichess.ResponseVO;
import com.selmetec.lichess.chat.models.Chat;

public class ChatResponseHandler implements IResponseHandler{
	private final LichessClient mLichessClient;
	public ChatResponseHandler(LichessClient lichessClient){
		mLichessClient = lichessClient;
	}

	@Override
	public boolean canHandle(final JsonNode jsonNode) {
		// get returns null when the node has no type field, which the null check guards against.
		final JsonNode typeNode = jsonNode.get("type");
		return typeNode != null && typeNode.asText().equals(ResponseVO.RESPONSE_TYPE.chatLine.name());
	}

	@Override
	public void handleResponse(final JsonNode jsonNode, final LichessClient.ACTIONS action) {
		// The listener is fetched on every call, so one registered after this handler was built
		// still gets later lines.
		IChatListener listener = mLichessClient.getChatListener();
		if (listener == null){
			System.out.println("No chat listener registered");
			return;
		}
		// A new mapper per line, with default settings.
		ObjectMapper mapper = new ObjectMapper();
		// A line that fails to parse is logged and dropped, and the listener is not called for it.
		try {
			final Chat chat = mapper.treeToValue(jsonNode, Chat.class);
			listener.onChatReceived(chat);
		} catch (JsonProcessingException e){
			System.out.println("Failed to parse chat line: " + e.getMessage());
		}
	}
}
