/*
 * Drives the shared CallManager through a fake call screen that records each callback as one entry
 * in events, so each test can assert the exact order of callbacks. The first test rings the callee
 * through the database node videocall/bob and watches both the callee's registered listener and
 * the caller's screen react when that node is removed. The second accepts a call, then checks the
 * inCall and callMinimized flags through minimizing and hanging up. Each call or database step is
 * followed by idle, so work queued on the main looper runs before the asserts.
 */
package com.dorvinex.chessapp.ui.conversation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.dorvinex.chessapp.MyApplication;
import com.dorvinex.chessapp.pojo.VideoCallObj;
import com.dorvinex.chessmoves.model.Player;
import com.google.firebase.database.FirebaseDatabase;
import com.opentok.android.Publisher;
import com.opentok.android.Subscriber;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** A video call: ringing through videocall/<callee>, declining, accepting and hanging up. */
@RunWith(RobolectricTestRunner.class)
public class CallManagerTest {
    /**
     * JUnit builds a new instance for each test, so each test starts with an empty list. The
     * application's listener and the call screen both write into it.
     */
    private final List<String> events = new ArrayList<>();
    private final Player alice = new Player().setPlayerId("alice").setDisplayName("Alice");
    private final Player bob = new Player().setPlayerId("bob").setDisplayName("Bob");

    /**
     * Each callback adds one fixed word, except setCallParticipants, which adds the opponent's
     * name so the accept test can check that Alice is Bob's opponent.
     */
    private final CallManager.CallListener screen = new CallManager.CallListener() {
        public void setCallParticipants(Publisher publisher, Subscriber subscriber, Player opponentPlayer, Player localPlayer) {
            events.add("participants " + opponentPlayer.getDisplayName());
        }
        public void addSubscriberView(Subscriber subscriber) { events.add("subscriber"); }
        public void onCallDisconnected() { events.add("disconnected"); }
        public void onCallReset() { events.add("reset"); }
        public void onVideoError(String errorMessage) { events.add("error"); }
        public void onVideoIdle() { events.add("idle"); }
        public void resetViews() { events.add("resetViews"); }
        public void onPublisherStreamCreated(Publisher publisher) { events.add("publishing"); }
    };

    /**
     * Runs the tasks queued on the main looper; asserts made before it would not yet see callbacks
     * posted there.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void ringsTheCalleeAndEndsTheCallWhenTheCalleeDeclines() {
        MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
        app.registerCallListener(new ChatConversation.VideoCallListener() {
            public void onVideoCallDisconnected() { events.add("bob: call over"); }
            public void onVideoCallReceived(VideoCallObj call) { events.add("bob: call from " + call.getPlayer().getDisplayName()); }
        }, "bob");
        // getInstance hands out a shared manager, so init must attach this test's screen before
        // startCall.
        CallManager calls = CallManager.getInstance();
        calls.init(app, screen);
        calls.startCall(alice, bob);
        idle();
        assertEquals(Arrays.asList("bob: call from Alice"), events);

        // Bob declines on his phone (declineCall there removes his node): Alice's calling screen closes.
        FirebaseDatabase.getInstance().getReference("videocall").child("bob").removeValue();
        idle();
        // Removing the node reaches Bob's listener first and then gives the caller's screen
        // resetViews; onCallDisconnected is not among the events.
        assertEquals(Arrays.asList("bob: call from Alice", "bob: call over", "resetViews"), events);
        app.unregisterCallListener();
    }

    @Test
    public void acceptingSendsTheCameraAndHangingUpEndsTheCall() {
        CallManager calls = CallManager.getInstance();
        calls.init(RuntimeEnvironment.getApplication(), screen);
        calls.connect(bob, null);
        VideoCallObj call = new VideoCallObj();
        call.setPlayer(alice);
        calls.acceptCall(call, bob, null);
        idle();
        assertEquals(Arrays.asList("participants Alice", "publishing"), events);
        assertTrue(calls.inCall);

        calls.detach(false);
        assertTrue(calls.callMinimized);
        // endCall clears both flags without calling the screen, since the events list is unchanged
        // afterwards.
        calls.endCall();
        idle();
        assertFalse(calls.inCall);
        assertFalse(calls.callMinimized);
        assertEquals(Arrays.asList("participants Alice", "publishing"), events);
    }
}
