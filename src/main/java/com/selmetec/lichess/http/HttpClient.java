/*
 * Wraps an OkHttpClient with bearer-token GET and POST helpers. The get methods read the whole
 * body as a string, while the stream and post methods read the body line by line and pass each
 * non-empty line, with an action tag, to an IStreamListener. Every call runs on the caller's
 * thread and blocks until the response is done.
 */
package com.selmetec.lichess.http;

import com.selmetec.lichess.LichessClient;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class HttpClient {
	private static HttpClient sInstance;
	private static final String HEADER_AUTH = "Authorization";
	/**
	 * Filled by String.format with the token, so a token abc gives the header value Bearer abc.
	 */
	private static final String BEARER_TOKEN = "Bearer %s";

	public static HttpClient getInstance() {
		return sInstance = new HttpClient();
	}
	private OkHttpClient client = new OkHttpClient();


	/**
	 * Builds a form-encoded POST. Entries with null values are skipped, not sent empty, and a null
	 * map gives an empty form.
	 */
	private Request getPostRequest(String url, String token, HashMap<String, String> params) {
		FormBody.Builder postBodyBuilder = new FormBody.Builder();
		if (params != null) {
			for (Map.Entry<String, String> entry : params.entrySet()) {
				if (entry.getValue() != null) {
					postBodyBuilder.add(entry.getKey(), entry.getValue());
				}
			}
		}

		return new Request.Builder().url(url).post(postBodyBuilder.build())
				.header(HEADER_AUTH, String.format(BEARER_TOKEN, token)).build();
	}

	/**
	 * OkHttp needs a body for POST, so an empty zero-byte body with no media type is sent.
	 */
	private Request getPostRequest(String url, String token) {

		return new Request.Builder().url(url)
				.post(RequestBody.create(null, new byte[0]))
				.header(HEADER_AUTH, String.format(BEARER_TOKEN, token)).build();
	}

	private Request getRequest(String url, String token) {
		return new Request.Builder().url(url)
				.header(HEADER_AUTH, String.format(BEARER_TOKEN, token))
				.build();
	}

	/**
	 * Sends no Authorization header. A non-2xx status throws IOException, and try-with-resources
	 * closes the response after the body is read.
	 */
	public String get(final String url) throws IOException {
		Request request = new Request.Builder()
				.url(url)
				.build();
		System.out.println("new request: " + request);
		try (Response response = client.newCall(request).execute()) {
			if (!response.isSuccessful()) {
				throw new IOException("Unexpected code: " + response);
			}

			return response.body().string();
		}
	}

	/**
	 * Same as the one-argument get, but with the bearer header from getRequest.
	 */
	public String get(String url, String token) throws IOException {
		Request request = getRequest(url, token);
		System.out.println("new request: " + request);
		try (Response response = client.newCall(request).execute()) {
			if (!response.isSuccessful()) {
				throw new IOException("Unexpected code: " + response);
			}

			return response.body().string();
		}

	}


	public OkHttpClient getClient() {
		return client;
	}

	/**
	 * Posts with an empty body and streams the reply through the listener.
	 */
	public void post(String url, String token, IStreamListener listener, LichessClient.ACTIONS action)
			throws IOException {
		stream(listener, getPostRequest(url, token), action);
	}

	public void stream(String url, String token, IStreamListener listener, LichessClient.ACTIONS action)
			throws IOException {
		System.out.println("stream url : " + url);
		stream(listener, getRequest(url, token), action);

	}

	/**
	 * Posts the params as a form, skipping null values, then streams the reply.
	 */
	public void post(String url, String token, IStreamListener listener, LichessClient.ACTIONS action, HashMap<String, String> params)
			throws IOException{
		stream(listener, getPostRequest(url, token, params), action);
	}

	/**
	 * Blocks until the server ends the body or the thread is interrupted. A non-2xx status throws
	 * before the listener sees any line.
	 */
	public void stream(IStreamListener listener, Request request, LichessClient.ACTIONS action) throws IOException {
		try (Response response = client.newCall(request).execute()) {
			if (!response.isSuccessful()) {
				throw new IOException("Unexpected code " + response);
			}

			System.out.println("Streaming " + request.toString());
			InputStream inputStream = response.body().byteStream();
			// InputStreamReader with no charset decodes using the platform default.
			try (BufferedReader br = new BufferedReader(new InputStreamReader(inputStream))) {
				String responseLine = null;
				while ((responseLine = br.readLine()) != null) {
					// Blank lines are neither logged nor passed on.
					if (responseLine.length() > 0) {
						System.out.println(new Date() + " : " + responseLine);
						// A null listener is allowed; lines are then only logged.
						if (listener != null) {
							listener.onStreamResponse(responseLine, action);
						}
					}
					try {
						// Pauses 10 ms after every line read, blank ones included.
						Thread.sleep(10);
					} catch (InterruptedException e) {
						// Interruption ends the stream
						break;
					}
				}
			}
		}

		// Reached after a normal end or an interrupt, but not when an IOException is thrown.
		System.out.println("Done with stream, exit");
	}
}
