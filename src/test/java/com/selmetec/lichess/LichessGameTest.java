/*
 * Robolectric tests that drive whole user flows through real screens, hosted by ScreenHost or by
 * MainActivity. The flows are a broadcast face-to-face game that a watcher lists and opens, chat
 * messages written by one player and read by the other, an incoming video call turned into a
 * video-call game, and a Lichess bot challenge played through to a draw. reset clears process-wide
 * singletons before each test and release clears the broadcast manager after it, so receivers and
 * listeners from one flow cannot catch another flow's events. The tests move forward by clicking
 * views and then draining the main looper with idle, or by polling with ScreenHost.waitFor for
 * work that finishes later.
 */
package com.selmetec.lichess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dorvinex.chessapp.ble.dfu.BleDeviceManager;
import com.dorvinex.chessapp.helper.BoardHelper;
import com.dorvinex.chessapp.helper.ChallengeFactory;
import com.dorvinex.chessapp.helper.ChallengeHelper;
import com.dorvinex.chessapp.pojo.VideoCallObj;
import com.dorvinex.chessapp.ui.BoardPagerFragment;
import com.dorvinex.chessapp.ui.MainActivity;
import com.dorvinex.chessapp.ui.OnlineChallengeCreator;
import com.dorvinex.chessapp.ui.boardscreen.BoardVideoFragment2;
import com.dorvinex.chessapp.ui.conversation.CallManager;
import com.dorvinex.chessapp.ui.boardscreen.LocalBoardFragment;
import com.dorvinex.chessapp.ui.conversation.ChatConversation;
import com.dorvinex.chessapp.ui.conversation.ConversationListFragment;
import com.dorvinex.chessapp.util.AppUtils;
import com.dorvinex.chessmoves.model.Challenge;
import com.dorvinex.chessmoves.model.Player;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.FirebaseDatabase;
import com.selmetec.analysis.ThreatAndHintService;
import com.selmetec.challenge.ChallengeManager;
import com.google.gson.JsonParser;
import com.selmetec.chat.ChatFragment;
import com.selmetec.lichess.lichessui.LichessBotListScreen;
import com.selmetec.liveevent.BroadcastEventFragment;
import com.valledor.chess.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;

import standin.ScreenHost;
import standin.StandInServer;

/** Lichess bots, video calls, chat and broadcast games, driven from their screens. */
@RunWith(RobolectricTestRunner.class)
public class LichessGameTest {
    /**
     * The Robolectric application; AppUtils.setPlayer stores the current player through it, and
     * every screen in these tests runs against it.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The current player in most flows; its id is also the database key the tests write and read,
     * as in videocall/me.
     */
    private final Player me = new Player().setPlayerId("me").setDisplayName("Me");
    /**
     * The other player; the chat test makes ann the current player while her message is sent.
     */
    private final Player ann = new Player().setPlayerId("ann").setDisplayName("Ann");

    @Before
    public void reset() {
        // what earlier tests left in the process-wide stand-ins, receivers and managers
        FirebaseDatabase.resetForTests();
        // Clearing the cached instance makes the next LocalBroadcastManager.getInstance build a
        // fresh manager with no receivers left from board screens of earlier tests.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // Listening is switched on again in the shared ChallengeManager, whatever state an earlier
        // test left it in.
        ChallengeManager.getInstance().setListening(true);
        // Drops the shared board manager so no connection or listener carries over between tests.
        BleDeviceManager.destroyInstance();
        // The builder-style setters in the field initialisers set no email, so it is set here
        // before AppUtils.setPlayer records me as the current player.
        me.setEmail("me@example.com");
        ann.setEmail("ann@example.com");
        AppUtils.setPlayer(context, me);
        // the analysis service the board screen binds, as Android would bind it
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(context, ThreatAndHintService.class),
                Robolectric.buildService(ThreatAndHintService.class).create().get().onBind(null));
    }

    /** Board screens left open would take later tests' board messages. */
    @After
    public void release() {
        // Dropping the instance again after each test detaches every receiver registered during
        // it, even by screens that were never closed.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }

    /**
     * Advances the main looper's clock by ms, runs the tasks that fall due in that window, then
     * runs whatever those tasks posted; idle(0) only drains pending work.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The fragment currently in the host's content_main container, that is, the screen the last
     * navigation put there, or null if there is none.
     */
    private static Fragment screen(ScreenHost host) {
        return host.getSupportFragmentManager().findFragmentById(R.id.content_main);
    }

    /** A broadcast face-to-face game, written as the home screen writes it, is listed for watchers and opens. */
    @Test
    public void broadcastGameIsListedAndOpensForAWatcher() {
        // Type 11 is passed both to the factory and to setChallengeType below, so the handler and
        // the stored challenge agree on the kind of game.
        ChallengeHelper creator = ChallengeFactory.getChallengeHandler(11, context);
        // ann is passed before me; the list row checked below shows ann's display name as white.
        Challenge game = creator.createChallenge(ann, me, null, 0, 10, 0, false, true, false, 0, null, null);
        game.setChallengeType(11);
        // A fresh id gives this game its own path under broadcastlist, which the final assertion
        // reads back.
        game.setChallengeId(OnlineChallengeCreator.generateId());
        creator.handleChallengeInvitation(game, 1, null);

        // The broadcast screen reads the stored game from the database when it is shown.
        ScreenHost host = ScreenHost.show(new BroadcastEventFragment());
        // shown forces a layout so that the list has row views to inspect and click.
        RecyclerView list = shown(host.findViewById(R.id.broadcastevent));
        assertEquals("Ann", ((TextView) list.getChildAt(0).findViewById(R.id.whitename)).getText().toString());
        // Clicking the first row opens the StreamGameDialog as a child of the broadcast screen;
        // idle(0) lets that transaction commit before the lookup.
        list.getChildAt(0).performClick();
        idle(0);
        DialogFragment stream = (DialogFragment) screen(host).getChildFragmentManager().findFragmentByTag("StreamGameDialog");
        // The mobile choice is clicked before play_now; both views belong to the dialog's own
        // view.
        stream.getView().findViewById(R.id.mobile).performClick();
        stream.getView().findViewById(R.id.play_now).performClick();
        // 2000 ms lets delayed navigation finish before the container is checked.
        idle(2000);
        // String.valueOf(screen(host)) is the failure message, so a failure names the fragment
        // that was actually shown.
        assertTrue(String.valueOf(screen(host)), screen(host) instanceof LocalBoardFragment);
        // Confirms the game was written under broadcastlist with its own id, as a watcher's list
        // would read it.
        assertEquals(game.getChallengeId(), ScreenHost.read("broadcastlist/" + game.getChallengeId() + "/Challenge/challengeId").getValue());
    }

    /**
     * A RecyclerView creates no row views until it is measured and laid out. Measure spec 0 is
     * UNSPECIFIED with size 0, and the 1000x1000 layout gives the rows room, so getChildAt(0) then
     * returns the first row.
     */
    private static RecyclerView shown(RecyclerView list) {
        list.measure(0, 0);
        list.layout(0, 0, 1000, 1000);
        return list;
    }

    /**
     * Types into the chat input of whatever chat the host currently shows and presses send;
     * idle(0) runs the work the send posts.
     */
    private static void type(ScreenHost host, String text) {
        ((EditText) host.findViewById(R.id.chatinput)).setText(text);
        host.findViewById(R.id.send).performClick();
        idle(0);
    }

    /** Ann writes to me; my conversation list shows her last message, opens the chat, and my reply reaches her chat. */
    @Test
    public void chatMessagesGoBothWaysThroughTheDatabase() {
        // ann is the current player while her chat is created and used, so "hi" is sent as coming
        // from her.
        AppUtils.setPlayer(context, ann);
        ScreenHost annChat = ScreenHost.show(ChatFragment.newInstance(ChatConversation.createChallenge(ann, me), 65, true));
        type(annChat, "hi");
        // Switching back before the conversation list is built makes it list my conversations,
        // with ann's chat among them.
        AppUtils.setPlayer(context, me);
        ScreenHost mine = ScreenHost.show(ConversationListFragment.newInstance(null));
        // The list screen's root view is itself the RecyclerView.
        View row = shown((RecyclerView) screen(mine).getView()).getChildAt(0);
        // text1 and text2 are joined with a space, so one assertion checks both the
        // correspondent's name and her last message.
        assertEquals("Ann hi", ((TextView) row.findViewById(android.R.id.text1)).getText() + " " + ((TextView) row.findViewById(android.R.id.text2)).getText());
        // Opens the chat in mine's own container, so the next type(mine, ...) writes into that
        // chat's input.
        row.performClick();
        idle(0);
        type(mine, "hello");
        // ann's chat is still alive in its own host and receives the reply through the database:
        // row 0 is her "hi" and row 1 is the reply, shown with the sender's display name in front.
        RecyclerView annLines = shown(annChat.findViewById(R.id.recyclerview));
        assertEquals("Me: hello", ((TextView) annLines.getChildAt(1)).getText().toString());
    }

    /** Ann calls me: the call screen opens over home, I accept and challenge her, her acceptance opens the video-call game. */
    @Test
    public void acceptedCallAndChallengeOpenTheVideoCallGame() throws Exception {
        StandInServer.start();
        // Written with commit before the activity is built, so that its start-up, which the next
        // line waits on, reaches the HomeScreen fragment.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("isappintroshown", true).commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Polled rather than idled once, since the home screen may be added after work that does
        // not finish on the first pass of the looper.
        ScreenHost.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("HomeScreen") != null);
        VideoCallObj call = new VideoCallObj();
        call.setPlayer(ann);
        FirebaseDatabase.getInstance().getReference("videocall/me").setValue(call); // Ann's client rings
        idle(0);
        // Writing to videocall/me is what puts the call screen, tagged videocall, over home.
        Fragment callScreen = activity.getSupportFragmentManager().findFragmentByTag("videocall");
        // Camera and audio are granted before accept is pressed, so the accept path finds both
        // permissions already held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        callScreen.getView().findViewById(R.id.acceptbtn).performClick();
        idle(0);
        // inCall is the shared CallManager flag that accepting the call sets.
        assertTrue(CallManager.getInstance().inCall);
        callScreen.getView().findViewById(R.id.challengebtn).performClick();
        idle(0);
        // The challenge settings dialog is a child of the call screen, under the tag dialog.
        DialogFragment settings = (DialogFragment) callScreen.getChildFragmentManager().findFragmentByTag("dialog");
        settings.getDialog().findViewById(R.id.send_challenge).performClick();
        idle(0);
        // The database was reset before this test, so the first child under challenges is the
        // challenge just sent.
        DataSnapshot sent = ScreenHost.read("challenges").getChildren().iterator().next();
        FirebaseDatabase.getInstance().getReference("challenges").child(sent.getKey()).child("gameState/status").setValue(2); // Ann accepts
        idle(2000);
        Fragment game = activity.getSupportFragmentManager().findFragmentById(R.id.content_main);
        // The check covers both the outer pager and the board fragment inside it, because the
        // video-call game is the pager's inner board.
        assertTrue(String.valueOf(game), game instanceof BoardPagerFragment && ((BoardPagerFragment) game).boardFragment instanceof BoardVideoFragment2);
    }

    /** Signs in on the stand-in's lichess page (PKCE) and starts the account's session, as the app does on start. */
    private static String signIn(Context context) throws Exception {
        // The verifier stays on this side. Only its S256 challenge goes into the authorize URL,
        // and the same verifier goes with the code in the token request; this is how PKCE ties the
        // two requests together.
        String verifier = LichessLoginView.generateRandomCodeVerifier();
        HttpURLConnection page = (HttpURLConnection) new URL(LichessUtil.getBaseUrl() + "oauth?code_challenge_method=S256&code_challenge="
                + LichessLoginView.generateCodeChallenge(verifier) + "&response_type=code&client_id=" + LichessUtil.getClientId()
                + "&redirect_uri=app://cb&state=s1&username=me").openConnection();
        page.setInstanceFollowRedirects(false);
        String code = Uri.parse(page.getHeaderField("Location")).getQueryParameter("code");
        // The presenter reports the token through a callback, so it is kept in an AtomicReference
        // that the waitFor on the next step polls.
        AtomicReference<String> token = new AtomicReference<>();
        // Only onGotAccessToken matters here; the other View callbacks do nothing.
        new LichessOauthPresenterImpl(new LichessOauthContract.View() {
            public void setProgressIndicator(boolean active) {}
            public void onGotAccessToken(String accessToken) { token.set(accessToken); }
            public void onLichessAuthCodeReceived(String code) {}
            public void onLichessLoginFailed() {}
        }, context).createAccessToken(LichessUtil.getClientId(), verifier, code, "app://cb");
        ScreenHost.waitFor(() -> token.get() != null);
        LichessManager.getInstance().initLcc(token.get());
        return token.get();
    }

    /** The bot list: pick the bot, white in the settings, send; the bot accepts, the game opens, my move and its answer go both ways; my draw offer ends it. */
    @Test
    public void botChallengeOpensTheLichessGameAndMovesGoBothWays() throws Exception {
        StandInServer server = StandInServer.start();
        // Gives the server one bot record under the bot key; the bot list's first row is the one
        // clicked below.
        server.hold("bot", JsonParser.parseString("{id:'maia1', username:'maia1'}").getAsJsonObject());
        signIn(context);
        // An empty fragment only hosts the dialogs through its child fragment manager.
        ScreenHost host = ScreenHost.show(new Fragment());
        new LichessBotListScreen().show(screen(host).getChildFragmentManager(), "dialog");
        idle(0);
        Fragment bots = screen(host).getChildFragmentManager().findFragmentByTag("dialog");
        RecyclerView list = bots.getView().findViewById(R.id.recyclerview);
        // The list's adapter is set only after the bots have loaded, so the test polls for it
        // before laying the list out.
        ScreenHost.waitFor(() -> list.getAdapter() != null);
        shown(list).getChildAt(0).performClick();
        idle(0);
        // The challenge settings dialog is nested inside the bot list dialog, and both use the tag
        // dialog in different fragment managers.
        DialogFragment settings = (DialogFragment) bots.getChildFragmentManager().findFragmentByTag("dialog");
        settings.getDialog().findViewById(R.id.select_white).performClick();
        settings.getDialog().findViewById(R.id.send_challenge).performClick();
        ScreenHost.waitFor(() -> screen(host) instanceof BoardVideoFragment2);
        idle(2000);
        // boardHelper is a private field of the screen's controller and is read by reflection so
        // that the game's FEN can be checked.
        BoardHelper game = ReflectionHelpers.getField(((BoardVideoFragment2) screen(host)).controller, "boardHelper");
        // Delivers the move as a local broadcast with the action and extra key that the game
        // screen listens for; the manager was reset, so only receivers registered in this test get
        // it.
        Intent move = new Intent("on.move.action").putExtra("com.nordicsemi.nrfUART.EXTRA_DATA", "e2ue4d");
        LocalBroadcastManager.getInstance(context).sendBroadcast(move);
        // the bot's answer came back: white to move again, my pawn on e4
        ScreenHost.waitFor(() -> game.getFEN().contains(" w ") && game.getFEN().endsWith(" 2"));
        // Rank 4 of the FEN reads 4P3: four empty squares, a white pawn on the e-file, then three
        // empty squares.
        assertTrue(game.getFEN(), game.getFEN().contains("4P3"));
        // my draw offer from the game menu: the bot, not ahead, takes it and the game ends drawn
        host.findViewById(R.id.powerbtn).performClick();
        idle(0);
        ((DialogFragment) screen(host).getChildFragmentManager().findFragmentByTag("resign_game_dialog")).getDialog().findViewById(R.id.draw).performClick();
        // The games map inside the server's lichess object holds the server's view of the game and
        // is read by reflection.
        java.util.Map<String, Object> games = ReflectionHelpers.getField(ReflectionHelpers.getField(server, "lichess"), "games");
        // The wait covers both sides: the app's screen turns into GameOverFragment, and the server
        // records the game's status as draw.
        ScreenHost.waitFor(() -> screen(host) instanceof com.dorvinex.chessapp.ui.aftergame.GameOverFragment
                && "draw".equals(ReflectionHelpers.getField(games.values().iterator().next(), "status")));
        // Disconnects and stops the server so that neither keeps sending events into the next
        // test.
        LichessManager.getInstance().disconnect();
        server.stop();
    }
}
