/*
 * Callback for lines and errors from a stream, tagged with the request action.
 */
package com.selmetec.lichess.http;

import com.selmetec.lichess.LichessClient;

public interface IStreamListener {
	public void onStreamResponse(String response, LichessClient.ACTIONS action);
	public void onStreamError(final String message, LichessClient.ACTIONS action);
}
