package com.squareoffnow.selmetec.model;

/**
 * Credentials sent with backend calls: the signed-in user's uid and a fresh ID token.
 */
public class AuthRequest {

    private String authToken;
    private String uid;

    public AuthRequest() {
    }

    public String getAuthToken() {
        return authToken;
    }

    public void setAuthToken(String authToken) {
        this.authToken = authToken;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }
}
