package com.dorvinex.chessapp.ui.conversation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dorvinex.chessapp.ble.dfu.BleDeviceManager;
import com.dorvinex.chessapp.helper.ChallengeFactory;
import com.dorvinex.chessapp.pojo.LocalPlayer;
import com.dorvinex.chessapp.pojo.VideoCallObj;
import com.dorvinex.chessapp.ui.BoardPagerFragment;
import com.dorvinex.chessapp.ui.MainActivity;
import com.dorvinex.chessapp.ui.VideoCallFragment;
import com.dorvinex.chessapp.ui.boardscreen.BoardVideoFragment2;
import com.dorvinex.chessapp.util.AppUtils;
import com.dorvinex.chessapp.util.ChallengeNavigator;
import com.dorvinex.chessmoves.model.Challenge;
import com.dorvinex.chessmoves.model.Player;
import com.google.firebase.database.FirebaseDatabase;
import com.opentok.android.OpentokError;
import com.opentok.android.Publisher;
import com.opentok.android.Session;
import com.opentok.android.Stream;
import com.selmetec.analysis.ThreatAndHintService;
import com.selmetec.challenge.ChallengeManager;
import com.valledor.chess.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;

import standin.ScreenHost;
import standin.StandInServer;

/** Video calls with Ann, whose phone is a second client of the video SDK in her call session. */
@RunWith(RobolectricTestRunner.class)
public class VideoCallTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final Player me = new Player().setPlayerId("me").setDisplayName("Me");
    private final Player ann = new Player().setPlayerId("ann").setDisplayName("Ann");
    /** Ann's phone: what it receives from me, "gone" once my stream ends. */
    private Stream fromMe;
    private String annSees = "";
    private Session annPhone;
    private final Session.SessionListener annListener = new Session.SessionListener() {
        public void onConnected(Session s) {}
        public void onDisconnected(Session s) {}
        public void onStreamReceived(Session s, Stream stream) { fromMe = stream; annSees = "stream"; }
        public void onStreamDropped(Session s, Stream stream) { annSees = "gone"; }
        public void onError(Session s, OpentokError error) {}
    };

    @Before
    public void reset() {
        FirebaseDatabase.resetForTests();
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ChallengeManager.getInstance().setListening(true);
        BleDeviceManager.destroyInstance();
        AppUtils.setPlayer(context, me);
        CallManager.getInstance().endCall(); // a call an earlier test left on
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(context, ThreatAndHintService.class),
                Robolectric.buildService(ThreatAndHintService.class).create().get().onBind(null));
    }

    @After
    public void annHangsUp() {
        if (annPhone != null) annPhone.disconnect();
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Ann's phone answers the ringing call: it joins her call session and sends her camera. */
    private void annAnswers() {
        assertTrue("rings Ann", ScreenHost.read("videocall/ann").exists());
        Session session = annPhone = new Session.Builder(context, "", "ann").build();
        session.setSessionListener(annListener);
        session.connect("");
        session.publish(new Publisher.Builder(context).build());
        idle(0);
    }

    /** I call Ann from the call screen over my screen: it rings, she answers, we see each other; hanging up brings my screen back. */
    @Test
    public void outgoingCallIsAnsweredAndEndingReturnsToThePlayersScreen() {
        ScreenHost host = ScreenHost.show(new Fragment());
        Fragment mine = host.getSupportFragmentManager().findFragmentById(R.id.content_main);
        LocalPlayer callee = new LocalPlayer();
        callee.playerId = "ann";
        callee.displayName = "Ann";
        host.getSupportFragmentManager().beginTransaction().replace(R.id.content_main, VideoCallFragment.newInstance(null, callee), "videocall")
                .addToBackStack(null).commit();
        idle(0);
        assertEquals(context.getString(R.string.outgoing_call_description), ((TextView) host.findViewById(R.id.callingtext)).getText().toString());
        annAnswers();
        assertEquals(View.VISIBLE, host.findViewById(R.id.videoview).getVisibility());
        assertEquals(1, ((ViewGroup) host.findViewById(R.id.publisher_container)).getChildCount());
        assertEquals(1, ((ViewGroup) host.findViewById(R.id.subscriber_container)).getChildCount());
        host.findViewById(R.id.mutebtn).performClick();
        assertEquals("stream muted", annSees + (fromMe.hasAudio() ? "" : " muted"));
        host.findViewById(R.id.closevideo).performClick();
        idle(0);
        assertEquals("gone", annSees);
        assertSame(mine, host.getSupportFragmentManager().findFragmentById(R.id.content_main));
    }

    /** In a call with Ann, her video-call game opens with the call and clocks on the board screen; video off reaches her; closing ends the call, the game goes on. */
    @Test
    public void videoCallGameShowsTheCallAndItsButtonsActOnIt() {
        CallManager.getInstance().init(context, null);
        CallManager.getInstance().startCall(me, ann);
        idle(0);
        annAnswers();
        Challenge game = ChallengeFactory.getChallengeHandler(2, context).createChallenge(ann, me, null, 0, 10, 0, false, true, false, 0, null, null);
        game.setChallengeType(10);
        game.getGameState().setStatus(2);
        FirebaseDatabase.getInstance().getReference("challenges").child(game.getChallengeId()).setValue(game);
        ScreenHost host = ScreenHost.show(new Fragment());
        ChallengeNavigator.startGame(game, me, host);
        idle(2000);
        BoardVideoFragment2 board = (BoardVideoFragment2) host.getSupportFragmentManager().findFragmentById(R.id.content_main);
        ViewGroup overlay = host.findViewById(R.id.video_overlay);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        assertEquals(1, ((ViewGroup) host.findViewById(R.id.overlay_user_container)).getChildCount());
        assertEquals(1, ((ViewGroup) host.findViewById(R.id.overlay_opponent_container)).getChildCount());
        idle(1000);
        String annsClock = ((TextView) host.findViewById(R.id.vdo_overlay_opponent_time)).getText().toString();
        assertTrue(annsClock, annsClock.startsWith("09:5")); // Ann (white) to move: her clock runs beside her video
        host.findViewById(R.id.stopvideo).performClick();
        assertFalse(fromMe.hasVideo());
        host.findViewById(R.id.closevideowhite).performClick();
        idle(0);
        assertEquals("gone", annSees);
        assertFalse(board.presenter.inCall);
        assertEquals(0, ((ViewGroup) host.findViewById(R.id.overlay_user_container)).getChildCount());
        assertEquals(View.VISIBLE, host.findViewById(R.id.player_overlay).getVisibility());
        assertSame(board, host.getSupportFragmentManager().findFragmentById(R.id.content_main));
    }

    /** A click on the visible view that shows the text (a tab's label: its tab). */
    private static void click(MainActivity main, String text) {
        ArrayList<View> views = new ArrayList<>();
        main.findViewById(R.id.content_main).findViewsWithText(views, text, View.FIND_VIEWS_WITH_TEXT);
        View view = views.get(0);
        while (!view.isClickable()) view = (View) view.getParent();
        view.performClick();
        idle(2000);
    }

    /** The user sees the view: it and all its parents visible, and some of it inside the window. */
    private static boolean seen(View view) {
        return view.isShown() && view.getGlobalVisibleRect(new Rect());
    }

    /** The board is on the screen at least three quarters as tall as it is wide. */
    private static boolean playable(MainActivity main) {
        View board = main.findViewById(R.id.boardLayout);
        Rect shown = new Rect();
        return board.getGlobalVisibleRect(shown) && shown.height() * 4 >= board.getWidth() * 3;
    }

    /** A call control the user sees, with an image. */
    private static View control(MainActivity main, int id) {
        ImageView control = main.findViewById(id);
        assertTrue(seen(control) && control.getDrawable() != null);
        return control;
    }

    private static boolean seen(MainActivity main, String text) {
        ArrayList<View> views = new ArrayList<>();
        main.findViewById(R.id.content_main).findViewsWithText(views, text, View.FIND_VIEWS_WITH_TEXT);
        return views.stream().anyMatch(VideoCallTest::seen);
    }

    /** Ann's phone rings me and waits in my call session with her camera on. */
    private void annRings() {
        annPhone = new Session.Builder(context, "", "me").build();
        annPhone.setSessionListener(annListener);
        annPhone.connect("");
        annPhone.publish(new Publisher.Builder(context).build());
        VideoCallObj call = new VideoCallObj();
        call.setPlayer(ann);
        FirebaseDatabase.getInstance().getReference("videocall/me").setValue(call);
        idle(0);
    }

    /** Ann rings; I answer on the board screen, whose ring shows her row and no empty video tiles above the board. */
    private void annCallsAndIAccept(MainActivity main) {
        annRings();
        assertTrue(seen(main, "Incoming call from Ann"));
        assertFalse(seen(main.findViewById(R.id.video_overlay)));
        assertTrue(seen(main.findViewById(R.id.vdo_decline)));
        assertTrue(seen(main.findViewById(R.id.vdo_accept)));
        assertTrue(playable(main));
        main.findViewById(R.id.vdo_accept).performClick();
        idle(0);
    }

    /** In an online game opened from home on a 360x640dp phone, Ann calls: the board screen rings above a board still playable, I answer; her hanging up ends
     *  the call, the game stays; her next call is answered too: both videos show above the board, and its own controls mute me and end it. */
    @Test
    @Config(qualifiers = "w360dp-h640dp")
    public void callsDuringAnOnlineGameRingOnTheBoardScreenAndEndThere() throws Exception {
        StandInServer server = StandInServer.start();
        me.setEmail("me@example.com");
        AppUtils.setPlayer(context, me);
        ActivityController<MainActivity> started = openTheOngoingGameWithAnnFromHome();
        MainActivity main = started.get();
        BoardPagerFragment pager = (BoardPagerFragment) main.getSupportFragmentManager().findFragmentById(R.id.content_main);
        annCallsAndIAccept(main);
        BoardVideoFragment2 board = (BoardVideoFragment2) pager.boardFragment;
        assertTrue(board.presenter.inCall);
        annPhone.disconnect();
        idle(0);
        assertFalse(ScreenHost.read("videocall/me").exists());
        assertFalse(board.presenter.inCall);
        assertEquals(View.VISIBLE, main.findViewById(R.id.player_overlay).getVisibility());
        assertSame(pager, main.getSupportFragmentManager().findFragmentById(R.id.content_main));
        annCallsAndIAccept(main);
        assertTrue(board.presenter.inCall);
        assertTrue(playable(main));
        for (int id : new int[] {R.id.overlay_opponent_container, R.id.overlay_user_container})
            assertTrue(seen(((ViewGroup) main.findViewById(id)).getChildAt(0)));
        control(main, R.id.muteicon).performClick();
        assertEquals("stream muted", annSees + (fromMe.hasAudio() ? "" : " muted"));
        control(main, R.id.overlayendcallicon).performClick();
        idle(0);
        assertEquals("gone", annSees);
        assertFalse(board.presenter.inCall);
        assertFalse(seen(main, "Incoming call"));
        started.pause().stop().destroy();
        server.stop();
    }

    /** An ongoing online game with Ann, opened from home's online games list. */
    private ActivityController<MainActivity> openTheOngoingGameWithAnnFromHome() throws Exception {
        Challenge game = ChallengeFactory.getChallengeHandler(2, context).createChallenge(ann, me, null, 0, 10, 0, false, true, false, 0, null, null);
        game.getGameState().setStatus(2);
        FirebaseDatabase.getInstance().getReference("challenges").child(game.getChallengeId()).setValue(game);
        ActivityController<MainActivity> started = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = started.get();
        ScreenHost.waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("HomeScreen") != null);
        main.findViewById(R.id.playonline).performClick();
        idle(0);
        click(main, context.getString(R.string.ongoing_games));
        click(main, "Ann");
        return started;
    }

    /** In an online game opened from home, Ann, whose photo link is empty (she has no photo), calls: the board screen rings with her name. */
    @Test
    public void aCallFromAPlayerWithoutAPhotoRingsOnTheBoardScreen() throws Exception {
        StandInServer server = StandInServer.start();
        me.setEmail("me@example.com");
        AppUtils.setPlayer(context, me);
        ann.setPhotoUrl("");
        ActivityController<MainActivity> started = openTheOngoingGameWithAnnFromHome();
        MainActivity main = started.get();
        annRings();
        assertTrue(seen(main, "Incoming call from Ann"));
        assertTrue(seen(main.findViewById(R.id.vdo_accept)));
        started.pause().stop().destroy();
        server.stop();
    }

    /** The colour the user sees at the middle of the view, the screen drawn as on the phone. */
    private static int colourAt(View view) {
        View root = view.getRootView();
        Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(screen));
        int[] at = new int[2];
        view.getLocationInWindow(at);
        return screen.getPixel(at[0] + view.getWidth() / 2, at[1] + view.getHeight() / 2);
    }

    /** Two colours a person tells apart at a glance. */
    private static boolean apart(int one, int other) {
        return Math.abs(Color.red(one) - Color.red(other)) + Math.abs(Color.green(one) - Color.green(other)) + Math.abs(Color.blue(one) - Color.blue(other)) >= 96;
    }

    /** Ann calls; on the call screen I answer and challenge her, and her acceptance opens our game on a 360x640dp phone: the board screen shows the
     *  call's controls instead of the ring's buttons, each seen on the screen's background, video on and off told apart, and they act on the call. */
    @Test
    @Config(qualifiers = "w360dp-h640dp")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void gameBegunOnTheCallScreenShowsTheCallsControls() throws Exception {
        StandInServer server = StandInServer.start();
        me.setEmail("me@example.com");
        AppUtils.setPlayer(context, me);
        ActivityController<MainActivity> started = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = started.get();
        ScreenHost.waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("HomeScreen") != null);
        annRings();
        Fragment callScreen = main.getSupportFragmentManager().findFragmentByTag("videocall");
        callScreen.getView().findViewById(R.id.acceptbtn).performClick();
        idle(0);
        callScreen.getView().findViewById(R.id.challengebtn).performClick();
        idle(0);
        ((DialogFragment) callScreen.getChildFragmentManager().findFragmentByTag("dialog")).getDialog().findViewById(R.id.send_challenge).performClick();
        idle(0);
        String sent = ScreenHost.read("challenges").getChildren().iterator().next().getKey();
        FirebaseDatabase.getInstance().getReference("challenges").child(sent).child("gameState/status").setValue(2); // Ann accepts
        idle(2000);
        assertFalse(seen(main.findViewById(R.id.vdo_accept)) || seen(main.findViewById(R.id.vdo_cancel)));
        int behind = ((ColorDrawable) main.getWindow().getDecorView().getBackground()).getColor();
        int[] ids = {R.id.muteicon, R.id.stopvideo, R.id.overlay_switch_camera, R.id.overlayendcallicon};
        int[] first = new int[ids.length];
        for (int i = 0; i < ids.length; i++)
            assertTrue(apart(first[i] = colourAt(control(main, ids[i])), behind));
        control(main, R.id.muteicon).performClick();
        control(main, R.id.stopvideo).performClick();
        assertEquals("stream muted, no video", annSees + (fromMe.hasAudio() ? "" : " muted") + (fromMe.hasVideo() ? "" : ", no video"));
        for (int i = 0; i < 2; i++) { // mute and video in their other state
            int now = colourAt(control(main, ids[i]));
            assertTrue(apart(now, behind) && apart(now, first[i]));
        }
        control(main, R.id.stopvideo).performClick();
        assertTrue(fromMe.hasVideo());
        assertEquals(first[1], colourAt(main.findViewById(R.id.stopvideo)));
        control(main, R.id.overlayendcallicon).performClick();
        idle(0);
        assertEquals("gone", annSees);
        started.pause().stop().destroy();
        server.stop();
    }
}
