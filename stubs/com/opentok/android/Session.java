// Stand-in for the OpenTok video SDK's Session (not served here): sessions live in this process.
// Sessions connected under the same session id see each other: a stream one publishes reaches the
// others' onStreamReceived (also those already published when a session connects), and its end
// their onStreamDropped. No media flows; callbacks come on the main looper, as the SDK's do.
package com.opentok.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class Session {
    /** The sessions connected now, by session id. */
    private static final Map<String, List<Session>> connected = new HashMap<>();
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
        for (Session other : others())
            for (PublisherKit p : other.published) other.tell(this, p.stream, true);
        connected.computeIfAbsent(sessionId, id -> new ArrayList<>()).add(this);
    }

    public void disconnect() {
        for (PublisherKit p : new ArrayList<>(published)) unpublish(p);
        List<Session> room = connected.get(sessionId);
        if (room == null || !room.remove(this)) return;
        main.post(() -> {
            if (listener != null) listener.onDisconnected(this);
        });
    }

    public void publish(PublisherKit publisher) {
        published.add(publisher);
        publisher.stream = new Stream(UUID.randomUUID().toString(), publisher);
        Stream stream = publisher.stream;
        main.post(() -> {
            if (publisher.listener != null) publisher.listener.onStreamCreated(publisher, stream);
        });
        for (Session other : others()) tell(other, stream, true);
    }

    public void unpublish(PublisherKit publisher) {
        if (!published.remove(publisher)) return;
        Stream stream = publisher.stream;
        publisher.stream = null;
        main.post(() -> {
            if (publisher.listener != null) publisher.listener.onStreamDestroyed(publisher, stream);
        });
        for (Session other : others()) tell(other, stream, false);
    }

    /** The stream's video reaches the subscriber while its publisher sends it. */
    public void subscribe(SubscriberKit subscriber) {
        main.post(() -> {
            if (subscriber.listener != null) subscriber.listener.onConnected(subscriber);
        });
    }

    public void unsubscribe(SubscriberKit subscriber) {
    }

    private List<Session> others() {
        List<Session> others = new ArrayList<>(connected.getOrDefault(sessionId, new ArrayList<>()));
        others.remove(this);
        return others;
    }

    private void tell(Session to, Stream stream, boolean received) {
        main.post(() -> {
            if (to.listener == null) return;
            if (received) to.listener.onStreamReceived(to, stream);
            else to.listener.onStreamDropped(to, stream);
        });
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
