/*
 * Keeps one process-wide session, made on the first getInstance call. Being signed in means only
 * that liveClient is set; signOut and release clear it and leave the listener in place.
 */
package com.selmetec.chesscom.live;

import android.content.Context;

/**
 * The user's chess.com session: the live client while signed in, else none.
 */
public class ChessComSession {
    private static ChessComSession instance;

    public LiveClient liveClient;
    public LiveCallback listener;

    public interface LiveCallback {
        void sendTestChatMessage();
    }

    /**
     * Synchronized so that concurrent first calls share one instance.
     */
    public static synchronized ChessComSession getInstance(Context context) {
        if (instance == null)
            instance = new ChessComSession();
        return instance;
    }

    public void setListener(LiveCallback listener) {
        this.listener = listener;
    }

    public boolean isLoggedIn() {
        return liveClient != null;
    }

    public void signOut() {
        release();
    }

    public void release() {
        liveClient = null;
    }
}
