package com.selmetec.lichess;

import java.io.IOException;

/**
 * Sign-in to lichess with OAuth (PKCE): the login page (View) and the token request (Presenter).
 */
public interface LichessOauthContract {
    interface View {
        void setProgressIndicator(boolean active);

        void onGotAccessToken(String accessToken);

        void onLichessAuthCodeReceived(String code);

        void onLichessLoginFailed();
    }

    interface Presenter {
        void createAccessToken(String clientId, String codeVerifier, String code, String redirectUri) throws IOException;
    }
}
