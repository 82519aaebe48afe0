package com.selmetec.lichess;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * Takes the streamed lines of one kind.
 */
public interface IResponseHandler {
	boolean canHandle(JsonNode jsonNode);

	void handleResponse(JsonNode jsonNode, LichessClient.ACTIONS action);
}
