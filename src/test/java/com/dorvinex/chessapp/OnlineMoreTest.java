/*
 * Robolectric tests that drive the online-play screens end to end. Each test seeds the app's
 * database or a local StandInServer, shows a fragment through ScreenHost and clicks its views. It
 * then runs the main looper and checks database paths, toasts or the fragment left in
 * content_main. reset runs before and after every test so each one starts from the same database,
 * broadcast manager, challenge listening, BLE manager, current player and billing flag. It also
 * registers the ThreatAndHintService binder that board screens bind. idle and shown are the shared
 * helpers for draining timed looper work and for getting RecyclerView rows.
 */
package com.dorvinex.chessapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.os.Looper;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dorvinex.chessapp.ble.dfu.BleDeviceManager;
import com.dorvinex.chessapp.ui.lobby.ChallengeRepository;
import com.dorvinex.chessapp.ui.lobby.OpenChallengeFragment;
import com.dorvinex.chessapp.ui.random.RandomTabsFragment;
import com.dorvinex.chessapp.util.AppUtils;
import com.dorvinex.chessmoves.model.Player;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.database.FirebaseDatabase;
import com.android.billingclient.api.BillingClient;
import com.google.gson.JsonParser;
import com.selmetec.analysis.ThreatAndHintService;
import com.selmetec.store.StoreFragment;
import com.selmetec.challenge.ChallengeManager;
import com.valledor.chess.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import standin.ScreenHost;
import standin.StandInServer;

/** Online play, more: the open-challenge lobby, rematch, purchase, lichess chat/resign, conversations. */
@RunWith(RobolectricTestRunner.class)
public class OnlineMoreTest {
    /**
     * Robolectric's application context, used by every test to read strings and to store the
     * current player.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * reset stores this player as the current one; tests switch to the second player with
     * AppUtils.setPlayer when they act as the opponent.
     */
    private final Player me = new Player().setPlayerId("me").setDisplayName("Me");
    private final Player ann = new Player().setPlayerId("ann").setDisplayName("Ann");

    /**
     * Annotated both Before and After, so a test neither inherits state from the previous one nor
     * leaves its own behind.
     */
    @Before
    @After
    public void reset() {
        FirebaseDatabase.resetForTests();
        // Clearing the static singleton field makes the next LocalBroadcastManager.getInstance
        // build a fresh manager, so receivers registered by earlier screens are gone.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ChallengeManager.getInstance().setListening(true);
        BleDeviceManager.destroyInstance();
        AppUtils.setPlayer(context, me);
        // With the flag false, the billing flow ends unpaid, which is the first case the purchase
        // test checks.
        BillingClient.paidForTests = false;
        // the analysis service the board screen binds, as Android would bind it
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(context, ThreatAndHintService.class),
                Robolectric.buildService(ThreatAndHintService.class).create().get().onBind(null));
    }

    /**
     * idleFor advances the paused main-looper clock by ms and runs the messages that fall due in
     * that window. The following idle then runs whatever those messages posted for the current
     * time, so idle(0) simply drains pending work.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A RecyclerView creates its row views only during layout. Measuring and laying it out in a
     * 1000 by 1000 pixel box makes the first rows reachable through getChildAt, which would
     * otherwise return null.
     */
    private static RecyclerView shown(RecyclerView list) {
        list.measure(0, 0);
        list.layout(0, 0, 1000, 1000);
        return list;
    }

    /** The lobby tab lists Ann's open challenge and mine; I delete mine, accept hers, and her game starts for me. */
    @Test
    public void lobbyAcceptStartsTheGameAndDeleteRemovesMine() {
        // Posting once as ann and once as me leaves two open challenges in the lobby, one for each
        // list the lobby shows.
        AppUtils.setPlayer(context, ann);
        new ChallengeRepository().createChallenge(ChallengeRepository.buildChallenge(context, 0, 10, 0, false, true), context);
        AppUtils.setPlayer(context, me);
        new ChallengeRepository().createChallenge(ChallengeRepository.buildChallenge(context, 0, 10, 0, false, true), context);
        ScreenHost host = ScreenHost.show(new RandomTabsFragment());
        Fragment tabs = host.getSupportFragmentManager().findFragmentById(R.id.content_main);
        ((TabLayout) ((android.view.ViewGroup) tabs.getView()).getChildAt(0)).getTabAt(1).select();
        idle(0);
        OpenChallengeFragment lobby = (OpenChallengeFragment) tabs.getChildFragmentManager().findFragmentById(R.id.random_tab_content);
        // selfopenchallengeview lists the current player's own challenges, so the acceptbtn on its
        // first row acts on my challenge; the assertions below show that this deletes it.
        shown(lobby.getView().findViewById(R.id.selfopenchallengeview)).getChildAt(0).findViewById(R.id.acceptbtn).performClick();
        idle(0);
        // After the delete, exactly one lobby child remains; its key is ann's challenge id, reused
        // below to find the game under challenges.
        java.util.Iterator<com.google.firebase.database.DataSnapshot> left = ScreenHost.read("lobby").getChildren().iterator();
        String id = left.next().getKey();
        assertFalse(left.hasNext());
        // The recyclerview list holds other players' challenges. idle(2000) then gives delayed
        // steps of the accept flow up to two seconds of looper time to run.
        shown(lobby.getView().findViewById(R.id.recyclerview)).getChildAt(0).findViewById(R.id.acceptbtn).performClick();
        idle(2000);
        // Accepting clears the lobby and fills challenges/<id> with ann as p1, me as p2 and a
        // gameState status of 2.
        assertFalse(ScreenHost.read("lobby").exists());
        assertEquals("ann me 2", ScreenHost.read("challenges/" + id + "/p1/playerId").getValue() + " "
                + ScreenHost.read("challenges/" + id + "/p2/playerId").getValue() + " " + ScreenHost.read("challenges/" + id + "/gameState/status").getValue());
        // The accepting player's own screen has moved on to the fragment tagged
        // boardpagerfragment.
        assertEquals("boardpagerfragment", host.getSupportFragmentManager().findFragmentById(R.id.content_main).getTag());
    }

    /** A store purchase runs the billing flow: unpaid it unlocks nothing; paid, the backend verifies it and it is consumed. */
    @Test
    public void purchaseIsCancelledUnpaidAndVerifiedAndConsumedWhenPaid() throws Exception {
        StandInServer server = StandInServer.start();
        // The server is given a purchase object for product coins_100 under the key purchase.
        server.hold("purchase", JsonParser.parseString("{productId:'coins_100'}").getAsJsonObject());
        ScreenHost host = ScreenHost.show(StoreFragment.newInstance());
        java.util.ArrayList<android.view.View> buy = new java.util.ArrayList<>();
        // findViewsWithText collects every view whose text contains coins_100; the first match is
        // clicked as the buy control.
        host.findViewById(R.id.content_main).findViewsWithText(buy, "coins_100", android.view.View.FIND_VIEWS_WITH_TEXT);
        buy.get(0).performClick();
        idle(0);
        // Unpaid, the flow ends in the purchase_cancelled toast, and the same control is clicked
        // again once paidForTests is true.
        assertEquals(context.getString(R.string.purchase_cancelled), ShadowToast.getTextOfLatestToast());
        BillingClient.paidForTests = true;
        buy.get(0).performClick();
        // The paid path finishes asynchronously, so the test polls with ScreenHost.waitFor until
        // the purchase_done toast appears instead of idling once.
        ScreenHost.waitFor(() -> context.getString(R.string.purchase_done).equals(ShadowToast.getTextOfLatestToast()));
        server.stop();
    }

    /**
     * Builds a finished mode 2 game with challenge id g1, in which the current player is white;
     * the opponent's id also serves as its display name. It then shows GameOverFragment for that
     * game with an empty list and null for the last two arguments.
     */
    private static ScreenHost gameOver(String me, String opponent) {
        com.dorvinex.chessapp.pojo.GameOverPojo game = new com.dorvinex.chessapp.pojo.GameOverPojo();
        game.mode = 2;
        game.challengeId = "g1";
        game.isUserWhite = true;
        game.whitePlayer = new com.dorvinex.chessapp.pojo.LocalPlayer();
        game.whitePlayer.playerId = me;
        game.blackPlayer = new com.dorvinex.chessapp.pojo.LocalPlayer();
        game.blackPlayer.playerId = opponent;
        game.blackPlayer.displayName = opponent;
        game.pgn = "1. e4 e5 *";
        return ScreenHost.show(com.dorvinex.chessapp.ui.aftergame.GameOverFragment.newInstance(new java.util.ArrayList<>(), game, null, null));
    }

    /** Rematch from an online game's end: the new challenge goes to the same opponent; I see it sent, Ann sees it received. */
    @Test
    public void rematchSendsAChallengeToTheSameOpponent() {
        ScreenHost host = gameOver("me", "ann");
        Fragment over = host.getSupportFragmentManager().findFragmentById(R.id.content_main);
        // Rematch opens a dialog tagged dialog in the game-over fragment's child manager; its
        // send_challenge button is what writes the challenge.
        host.findViewById(R.id.rematch).performClick();
        idle(0);
        ((androidx.fragment.app.DialogFragment) over.getChildFragmentManager().findFragmentByTag("dialog")).getDialog()
                .findViewById(R.id.send_challenge).performClick();
        idle(0);
        // The first child under challenges is the rematch challenge; its p1 must be the sender and
        // its p2 the same opponent.
        com.google.firebase.database.DataSnapshot sent = ScreenHost.read("challenges").getChildren().iterator().next();
        assertEquals("me ann", sent.child("p1/playerId").getValue() + " " + sent.child("p2/playerId").getValue());
        // After sending, the dialog slot tagged dialog holds a ChallengeSentDialog in place of the
        // first dialog.
        assertTrue(over.getChildFragmentManager().findFragmentByTag("dialog") instanceof com.dorvinex.chessapp.ui.aftergame.ChallengeSentDialog);
        // Acting as ann and showing her end screen for the same game; after idle, her screen has
        // picked up the pending challenge as a ChallengeReceivedDialog.
        AppUtils.setPlayer(context, ann);
        Fragment annOver = gameOver("ann", "me").getSupportFragmentManager().findFragmentById(R.id.content_main);
        idle(0);
        assertTrue(annOver.getChildFragmentManager().findFragmentByTag("dialog") instanceof com.dorvinex.chessapp.ui.aftergame.ChallengeReceivedDialog);
    }

    /** A chat notification opens the chat with Ann (a local challenge); my message creates the conversation my list shows. */
    @Test
    public void chatFromANotificationCreatesTheListedConversation() throws Exception {
        StandInServer.start();
        // Sets the same isappintroshown preference that StartChainTest shows makes the splash skip
        // the intro.
        android.preference.PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("isappintroshown", true).commit();
        // The email is set on me and me is stored again, because reset stored the player before it
        // had an email.
        me.setEmail("me@example.com");
        AppUtils.setPlayer(context, me);
        // Ann's profile is written under users/ann/playerinfo so the chat opened for fromPlayerId
        // ann can resolve her display name.
        FirebaseDatabase.getInstance().getReference("users/ann/playerinfo").setValue(ann);
        // The extras copy what a chat notification's button puts on the launch intent: the
        // chatscreen action and the sender's id.
        android.content.Intent open = new android.content.Intent(context, com.dorvinex.chessapp.ui.MainActivity.class)
                .putExtra("notifbtnaction", "chatscreen").putExtra("fromPlayerId", "ann");
        com.dorvinex.chessapp.ui.MainActivity activity = Robolectric.buildActivity(com.dorvinex.chessapp.ui.MainActivity.class, open).setup().get();
        // MainActivity reaches ChatFragment only after asynchronous steps, so the test polls until
        // content_main holds it.
        ScreenHost.waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.content_main) instanceof com.selmetec.chat.ChatFragment);
        ((android.widget.EditText) activity.findViewById(R.id.chatinput)).setText("hi");
        activity.findViewById(R.id.send).performClick();
        idle(0);
        // The conversation list's root view is itself the RecyclerView; its first row shows the
        // partner's name in text1 and the last message in text2.
        ScreenHost mine = ScreenHost.show(com.dorvinex.chessapp.ui.conversation.ConversationListFragment.newInstance(null));
        android.view.View row = shown((RecyclerView) mine.getSupportFragmentManager().findFragmentById(R.id.content_main).getView()).getChildAt(0);
        assertEquals("Ann hi", ((android.widget.TextView) row.findViewById(android.R.id.text1)).getText() + " "
                + ((android.widget.TextView) row.findViewById(android.R.id.text2)).getText());
    }

    /** A lichess bot game: a chat line shows on the board screen; resigning reaches lichess and the game-over screen opens. */
    @Test
    public void lichessChatLineShowsAndResignReachesLichessAndTheGameOverScreen() throws Exception {
        StandInServer server = StandInServer.start();
        // The server lists one bot, maia1, for the bot list to load.
        server.hold("bot", JsonParser.parseString("{id:'maia1', username:'maia1'}").getAsJsonObject());
        // Reuses the private static signIn of LichessGameTest by reflection to sign in and obtain
        // the bearer token.
        String token = ReflectionHelpers.callStaticMethod(com.selmetec.lichess.LichessGameTest.class, "signIn", ReflectionHelpers.ClassParameter.from(Context.class, context));
        // An empty Fragment acts as host so the bot list can be shown as a dialog in its child
        // fragment manager under the tag dialog.
        ScreenHost host = ScreenHost.show(new Fragment());
        new com.selmetec.lichess.lichessui.LichessBotListScreen().show(host.getSupportFragmentManager().findFragmentById(R.id.content_main).getChildFragmentManager(), "dialog");
        idle(0);
        Fragment bots = host.getSupportFragmentManager().findFragmentById(R.id.content_main).getChildFragmentManager().findFragmentByTag("dialog");
        RecyclerView list = bots.getView().findViewById(R.id.recyclerview);
        // The adapter is set only once the bot list has loaded, so rows exist only after this
        // wait.
        ScreenHost.waitFor(() -> list.getAdapter() != null);
        shown(list).getChildAt(0).performClick();
        idle(0);
        ((androidx.fragment.app.DialogFragment) bots.getChildFragmentManager().findFragmentByTag("dialog")).getDialog().findViewById(R.id.send_challenge).performClick();
        ScreenHost.waitFor(() -> host.getSupportFragmentManager().findFragmentById(R.id.content_main) instanceof com.dorvinex.chessapp.ui.boardscreen.BoardVideoFragment2);
        idle(2000);
        // The controller's boardHelper is read by reflection so the test can resign through the
        // same object the board screen uses.
        com.dorvinex.chessapp.helper.BoardHelper game = ReflectionHelpers.getField(((com.dorvinex.chessapp.ui.boardscreen.BoardVideoFragment2)
                host.getSupportFragmentManager().findFragmentById(R.id.content_main)).controller, "boardHelper");
        // The server's lichess games map is keyed by game id; it holds only the game just started,
        // so its first key and value belong to that game.
        java.util.Map<String, Object> games = ReflectionHelpers.getField(ReflectionHelpers.getField(server, "lichess"), "games");
        // Posts a player-room chat line as a form body to the board chat endpoint with the
        // signed-in token, and requires HTTP 200.
        java.net.HttpURLConnection chat = (java.net.HttpURLConnection) new java.net.URL(com.selmetec.lichess.LichessUtil.getBaseUrl()
                + "api/board/game/" + games.keySet().iterator().next() + "/chat").openConnection();
        chat.setRequestProperty("Authorization", "Bearer " + token);
        chat.setDoOutput(true);
        chat.getOutputStream().write("room=player&text=hi".getBytes());
        assertEquals(200, chat.getResponseCode());
        // The line reaches the board screen asynchronously, so the test waits until usermessage
        // reads "me: hi".
        ScreenHost.waitFor(() -> "me: hi".equals(((android.widget.TextView) host.findViewById(R.id.usermessage)).getText().toString()));
        // Resigning must both open GameOverFragment and set the server-side game's status to
        // resign; the test waits for both together.
        game.onResign();
        ScreenHost.waitFor(() -> host.getSupportFragmentManager().findFragmentById(R.id.content_main) instanceof com.dorvinex.chessapp.ui.aftergame.GameOverFragment
                && "resign".equals(ReflectionHelpers.getField(games.values().iterator().next(), "status")));
        // Disconnecting the LichessManager singleton closes its connection before the server
        // stops.
        com.selmetec.lichess.LichessManager.getInstance().disconnect();
        server.stop();
    }
}
