/*
 * Finishes the lichess PKCE sign-in. createAccessToken posts the authorization-code grant with its
 * verifier to the token endpoint on a new thread. onStreamResponse saves the access and refresh
 * tokens and hands the access token to the view, and any failure ends in onLichessLoginFailed.
 */
package com.selmetec.lichess;

import android.content.Context;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.selmetec.lichess.http.HttpClient;
import com.selmetec.lichess.http.IStreamListener;

import java.io.IOException;
import java.util.HashMap;

/**
 * Trades the authorization code and the PKCE verifier for the user's tokens, off the main thread,
 * and keeps them in the preferences.
 */
public class LichessOauthPresenterImpl implements LichessOauthContract.Presenter, IStreamListener {
    private final LichessOauthContract.View view;
    private final Context context;

    public LichessOauthPresenterImpl(LichessOauthContract.View view, Context context) {
        this.view = view;
        // Keeping the application context means the background request holds no reference to an
        // activity.
        this.context = context.getApplicationContext();
    }

    @Override
    public void createAccessToken(String clientId, String codeVerifier, String code, String redirectUri) {
        final HashMap<String, String> params = new HashMap<>();
        params.put("grant_type", "authorization_code");
        params.put("code", code);
        params.put("code_verifier", codeVerifier);
        params.put("redirect_uri", redirectUri);
        params.put("client_id", clientId);
        // The request runs on its own thread for each call, and a transport failure is reported
        // from that same thread.
        new Thread(() -> {
            try {
                // No bearer token is sent, because the code, verifier and client id are what the
                // endpoint checks.
                HttpClient.getInstance().post(LichessUtil.getBaseUrl() + "api/token", null, this, LichessClient.ACTIONS.CREATE_TOKEN, params);
            } catch (IOException e) {
                onStreamError(e.getMessage(), LichessClient.ACTIONS.CREATE_TOKEN);
            }
        }).start();
    }

    @Override
    public void onStreamResponse(String response, LichessClient.ACTIONS action) {
        try {
            JsonNode token = new ObjectMapper().readTree(response);
            LichessUtil.saveTokens(context, token.path("access_token").asText(), token.path("refresh_token").asText());
            view.onGotAccessToken(token.path("access_token").asText());
        } catch (IOException e) {
            onStreamError(e.getMessage(), action);
        }
    }

    @Override
    public void onStreamError(String message, LichessClient.ACTIONS action) {
        // Every failure, whether transport or parsing, reaches the view as a plain login failure,
        // and the message is dropped.
        view.onLichessLoginFailed();
    }
}
