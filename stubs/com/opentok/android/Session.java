// Stand-in for the OpenTok video SDK's Session (not served here): a session with nobody else in
// it. connect, publish and subscribe reach no server; they report their callbacks (onConnected,
// the publisher's onStreamCreated, the subscriber's onConnected, onDisconnected ...) on the main
// looper so the call screens run. No remote stream ever arrives.
package com.opentok.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class Session {
    private final Handler main = new Handler(Looper.getMainLooper());
    private final String sessionId;
    private final List<PublisherKit> published = new ArrayList<>();
    private SessionListener listener;

    private Session(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionListener(SessionListener listener) {
        this.listener = listener;
    }

    public void connect(String token) {
        main.post(() -> {
            if (listener != null) listener.onConnected(this);
        });
    }

    public void disconnect() {
        for (PublisherKit p : new ArrayList<>(published)) unpublish(p);
        main.post(() -> {
            if (listener != null) listener.onDisconnected(this);
        });
    }

    public void publish(PublisherKit publisher) {
        published.add(publisher);
        publisher.stream = new Stream(UUID.randomUUID().toString());
        Stream stream = publisher.stream;
        main.post(() -> {
            if (publisher.listener != null) publisher.listener.onStreamCreated(publisher, stream);
        });
    }

    public void unpublish(PublisherKit publisher) {
        if (!published.remove(publisher)) return;
        Stream stream = publisher.stream;
        publisher.stream = null;
        main.post(() -> {
            if (publisher.listener != null) publisher.listener.onStreamDestroyed(publisher, stream);
        });
    }

    public void subscribe(SubscriberKit subscriber) {
        main.post(() -> {
            if (subscriber.listener != null) subscriber.listener.onConnected(subscriber);
        });
    }

    public void unsubscribe(SubscriberKit subscriber) {
    }

    public interface SessionListener {
        void onConnected(Session session);

        void onDisconnected(Session session);

        void onStreamReceived(Session session, Stream stream);

        void onStreamDropped(Session session, Stream stream);

        void onError(Session session, OpentokError error);
    }

    public static class Builder {
        private final String sessionId;

        public Builder(Context context, String apiKey, String sessionId) {
            this.sessionId = sessionId;
        }

        public Session build() {
            return new Session(sessionId);
        }
    }
}
