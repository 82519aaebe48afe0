package com.dorvinex.chessapp.ui.conversation;

import android.content.Context;

import androidx.appcompat.app.AppCompatActivity;

import com.dorvinex.chessapp.helper.ApiKeyProvider;
import com.dorvinex.chessapp.pojo.VideoCallObj;
import com.dorvinex.chessmoves.model.Player;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.opentok.android.OpentokError;
import com.opentok.android.Publisher;
import com.opentok.android.PublisherKit;
import com.opentok.android.Session;
import com.opentok.android.Stream;
import com.opentok.android.Subscriber;
import com.opentok.android.SubscriberKit;

/**
 * The one video call of the app, kept across screens. A call rings the callee through the node
 * videocall/<calleeId> (see MyApplication.registerCallListener); the video runs in the session
 * named after the callee. A side publishes its camera once the call is accepted: the callee on
 * acceptCall, the caller when the callee's stream arrives.
 */
public class CallManager implements Session.SessionListener, PublisherKit.PublisherListener, SubscriberKit.SubscriberListener {
    private static CallManager instance;

    /** True from the moment this side's stream goes out until the call ends. */
    public boolean inCall;
    /** True while the call goes on with no screen showing it. */
    public boolean callMinimized;

    private Context context;
    private CallListener listener;
    private Session session;
    private Publisher publisher;
    private Subscriber subscriber;
    private Stream remoteStream;
    private Player localPlayer;
    private Player remotePlayer;
    private DatabaseReference calleeRef;
    private ValueEventListener calleeListener;

    public interface CallListener {
        void setCallParticipants(Publisher publisher, Subscriber subscriber, Player opponentPlayer, Player localPlayer);

        void addSubscriberView(Subscriber subscriber);

        void onCallDisconnected();

        void onCallReset();

        void onVideoError(String errorMessage);

        void onVideoIdle();

        void resetViews();

        void onPublisherStreamCreated(Publisher publisher);
    }

    public static synchronized CallManager getInstance() {
        if (instance == null)
            instance = new CallManager();
        return instance;
    }

    /** A screen that shows calls. During a call it gets the call's streams at once. */
    public void init(Context context, CallListener listener) {
        this.context = context;
        this.listener = listener;
        if (publisher != null && subscriber != null)
            listener.setCallParticipants(publisher, subscriber, remotePlayer, localPlayer);
    }

    /** The call screen is in front; its activity draws the video views. */
    public void attach(AppCompatActivity activity) {
        context = activity;
        setActive(true);
    }

    /** A stop that opens a game hands the call to the board screen; any other leaves it minimised. */
    public void detach(boolean gameStarted) {
        listener = null;
        setActive(gameStarted);
    }

    public void setActive(boolean active) {
        callMinimized = inCall && !active;
    }

    /** Joins the player's own call session, where a call to this player will show up. */
    public void connect(Player localPlayer, Player remotePlayer) {
        this.localPlayer = localPlayer;
        this.remotePlayer = remotePlayer;
        openSession(localPlayer.getPlayerId());
    }

    /** Rings the remote player and waits in the remote player's session. */
    public void startCall(Player localPlayer, Player remotePlayer) {
        this.localPlayer = localPlayer;
        this.remotePlayer = remotePlayer;
        openSession(remotePlayer.getPlayerId());
        VideoCallObj call = new VideoCallObj();
        call.setPlayer(localPlayer);
        calleeRef = callRef(remotePlayer.getPlayerId());
        calleeRef.setValue(call);
        // The callee removes the node when declining: the call is over here too.
        calleeListener = calleeRef.addValueEventListener(new ValueEventListener() {
            private boolean rang;

            @Override
            public void onDataChange(DataSnapshot snapshot) {
                if (snapshot.exists()) {
                    rang = true;
                } else if (rang) {
                    closeSession();
                    if (listener != null) listener.resetViews();
                }
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
    }

    public void acceptCall(VideoCallObj videoCallObj, Player localPlayer, Player remotePlayer) {
        this.localPlayer = localPlayer;
        this.remotePlayer = remotePlayer != null ? remotePlayer : videoCallObj.getPlayer();
        publish();
    }

    public void declineCall(VideoCallObj videoCallObj, String localPlayerId, String remotePlayerId) {
        callRef(localPlayerId).removeValue();
        closeSession();
    }

    /** Hangs up: the ringing node goes and the session closes without calling the listener back. */
    public void endCall() {
        if (localPlayer != null)
            callRef(localPlayer.getPlayerId()).removeValue();
        closeSession();
    }

    public void setVideoEnabled(boolean enabled) {
        if (publisher != null) publisher.setPublishVideo(enabled);
    }

    public void setAudioEnabled(boolean enabled) {
        if (publisher != null) publisher.setPublishAudio(enabled);
    }

    public void swapCamera() {
        if (publisher != null) publisher.cycleCamera();
    }

    private DatabaseReference callRef(String playerId) {
        return FirebaseDatabase.getInstance().getReference("videocall").child(playerId);
    }

    private void openSession(String sessionId) {
        closeSession();
        session = new Session.Builder(context, ApiKeyProvider.getString("opentok.apikey", ""), sessionId).build();
        session.setSessionListener(this);
        session.connect(ApiKeyProvider.getString("opentok.token", ""));
    }

    private void publish() {
        if (session == null || publisher != null)
            return;
        publisher = new Publisher.Builder(context).build();
        publisher.setPublisherListener(this);
        if (remoteStream != null) {
            subscriber = new Subscriber.Builder(context, remoteStream).build();
            subscriber.setSubscriberListener(this);
        }
        if (listener != null)
            listener.setCallParticipants(publisher, subscriber, remotePlayer, localPlayer);
        session.publish(publisher);
        if (subscriber != null)
            session.subscribe(subscriber);
    }

    private void closeSession() {
        if (calleeRef != null) {
            calleeRef.removeEventListener(calleeListener);
            calleeRef.removeValue();
            calleeRef = null;
        }
        if (session != null) {
            session.setSessionListener(null);
            session.disconnect();
        }
        session = null;
        publisher = null;
        subscriber = null;
        remoteStream = null;
        inCall = false;
        callMinimized = false;
    }

    @Override
    public void onConnected(Session session) {
    }

    @Override
    public void onDisconnected(Session session) {
        closeSession();
        if (listener != null) listener.onCallDisconnected();
    }

    /** The other side's camera: the callee has accepted (caller), or the caller is there (callee). */
    @Override
    public void onStreamReceived(Session session, Stream stream) {
        remoteStream = stream;
        if (publisher == null) {
            if (calleeRef != null)
                publish();
        } else {
            subscriber = new Subscriber.Builder(context, stream).build();
            subscriber.setSubscriberListener(this);
            session.subscribe(subscriber);
        }
    }

    /** The other side hung up. */
    @Override
    public void onStreamDropped(Session session, Stream stream) {
        if (publisher == null) {
            remoteStream = null;
            return;
        }
        if (localPlayer != null)
            callRef(localPlayer.getPlayerId()).removeValue();
        closeSession();
        if (listener != null) listener.onCallReset();
    }

    @Override
    public void onError(Session session, OpentokError error) {
        if (listener != null) listener.onVideoError(error.getMessage());
    }

    @Override
    public void onStreamCreated(PublisherKit publisherKit, Stream stream) {
        inCall = true;
        if (listener != null) listener.onPublisherStreamCreated(publisher);
    }

    @Override
    public void onStreamDestroyed(PublisherKit publisherKit, Stream stream) {
    }

    @Override
    public void onError(PublisherKit publisherKit, OpentokError error) {
        if (listener != null) listener.onVideoError(error.getMessage());
    }

    @Override
    public void onConnected(SubscriberKit subscriberKit) {
        if (listener != null) listener.addSubscriberView((Subscriber) subscriberKit);
    }

    /** The other side's video stopped coming. */
    @Override
    public void onDisconnected(SubscriberKit subscriberKit) {
        if (listener != null) listener.onVideoIdle();
    }

    @Override
    public void onError(SubscriberKit subscriberKit, OpentokError error) {
        if (listener != null) listener.onVideoError(error.getMessage());
    }
}
