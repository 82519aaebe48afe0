/*
 * Robolectric tests of MainActivity from launch: the player check, home and its content, taps from
 * notifications, shared text, deep links and the back button. Most tests start the activity
 * through start(), which builds it up to resumed, marks its window visible and runs the main
 * looper; they then assert on the fragment in content_main. Later intents go to the running
 * activity through newIntent, which carries notification, share and link extras. Before each test
 * signIn clears the Firebase state, signs out, resets LocalBroadcastManager, starts the server the
 * tests load answers into with hold(), and stores Ann as the player. release() disconnects BLE,
 * destroys every started activity and stops the server.
 */
package com.dorvinex.chessapp.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static android.content.Context.NOTIFICATION_SERVICE;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.dorvinex.chessapp.ble.dfu.BleDeviceManager;
import com.dorvinex.chessapp.history.GameHistoryFragment;
import com.dorvinex.chessapp.pojo.GamePlay;
import com.dorvinex.chessapp.pojo.User;
import com.dorvinex.chessapp.ui.conversation.ConversationListFragment;
import com.dorvinex.chessapp.ui.random.OngoingGameFragment;
import com.dorvinex.chessapp.util.AppConstants;
import com.dorvinex.chessapp.util.AppUtils;
import com.dorvinex.chessmoves.model.Challenge;
import com.dorvinex.chessmoves.model.GameState;
import com.dorvinex.chessmoves.model.Player;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.gson.JsonParser;
import com.selmetec.chat.ChatFragment;
import com.selmetec.event.ChatWebFragment;
import com.selmetec.gamesetting.EngineGameSettingFragment;
import com.selmetec.home.HomeFragment;
import com.selmetec.home.NotificationDialogFragment;
import com.selmetec.liveevent.BroadcastEventFragment;
import com.selmetec.store.StoreFragment;
import com.selmetec.streamgame.ImportedGamesFragment;
import com.selmetec.streamgame.StreamGameFragment;
import com.selmetec.home.UserConfigManager;
import com.valledor.chess.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import no.nordicsemi.android.support.v18.scanner.ScanRecord;
import no.nordicsemi.android.support.v18.scanner.ScanResult;

import standin.BoardLink;
import standin.ScreenHost;
import standin.StandInServer;

/** The main screen from its start: home, its content, notification taps, shared games and the back button. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Started in signIn and stopped in release; tests preload answers with hold() before starting
     * the activity.
     */
    private StandInServer server;
    /**
     * Every controller built by start(), kept so release can destroy each activity.
     */
    private final List<ActivityController<MainActivity>> started = new ArrayList<>();

    @Before
    public void signIn() {
        // what earlier tests left in the process-wide stand-ins and receivers
        FirebaseDatabase.resetForTests();
        FirebaseAuth.getInstance().signOut();
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // A new server for each test, so answers held by one test are not served in the next.
        server = StandInServer.start();
        Player player = new Player().setPlayerId("ann").setDisplayName("Ann");
        player.setEmail("ann@example.com");
        // With a stored player MainActivity stays open; the first test clears it to check the
        // other path.
        AppUtils.setPlayer(app, player);
    }

    @After
    public void release() {
        // Disconnecting before the activities are destroyed, and idling, lets the disconnect
        // callbacks run while the screens still exist.
        BleDeviceManager.getInstance().disconnect();
        idle();
        for (ActivityController<MainActivity> controller : started)
            controller.pause().stop().destroy();
        BleDeviceManager.destroyInstance();
        server.stop();
        // the home screen's user config is kept for the process
        ReflectionHelpers.setStaticField(UserConfigManager.class, "instance", null);
    }

    /**
     * Runs pending main-looper tasks without moving the clock, so delayed tasks stay queued.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ActivityController<MainActivity> start(Intent intent) throws Exception {
        // setup() runs create, start, postCreate, resume and visible in order.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        started.add(controller);
        // ViewRootImpl's dispatchAppVisibility is hidden API, so it is called by reflection to
        // mark the window visible and let view work gated on visibility run.
        ReflectionHelpers.callInstanceMethod(controller.get().getWindow().getDecorView().getViewRootImpl(), "dispatchAppVisibility",
                ReflectionHelpers.ClassParameter.from(boolean.class, true));
        idle();
        return controller;
    }

    private static Fragment screen(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.content_main);
    }

    /**
     * Builds a share intent as another app would send plain text.
     */
    private static Intent send(String text) {
        return new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text);
    }

    @Test
    public void mainScreenNeedsAPlayerThenShowsHomeAndTheAppUpdate() throws Exception {
        // With no stored player the activity finishes in onCreate and starts SplashActivity.
        AppUtils.setPlayer(app, null);
        // finishing in onCreate, it goes straight to onDestroy, as on a device
        ActivityController<MainActivity> none = Robolectric.buildActivity(MainActivity.class).create();
        assertTrue(none.get().isFinishing());
        none.destroy();
        assertEquals(SplashActivity.class.getName(), shadowOf(none.get()).getNextStartedActivity().getComponent().getClassName());

        signIn();
        // the app's own version (1) is no update
        DatabaseReference config = FirebaseDatabase.getInstance().getReference(AppConstants.VERSION_CONFIG_PATH).child("app");
        // type 5 and force 1 are written together with the version and message.
        config.setValue(Map.of("type", 5, "version", 1, "message", "Version 1 is out", "force", 1));
        Fragment home = screen(start(new Intent()).get());
        assertTrue(home instanceof HomeFragment);
        assertEquals("HomeScreen", home.getTag());
        // Starting the main screen stores a registration token under the player's playerinfo.
        assertNotNull(ScreenHost.read("users/ann/playerinfo/regToken").getValue());
        // the config read on this start is offered from the next one
        home = screen(start(new Intent()).get());
        // The second start does not offer version 1, since it matches the app's own version.
        assertNull(home.getChildFragmentManager().findFragmentByTag("app_update"));
        config.setValue(Map.of("type", 5, "version", 2, "message", "Version 2 is out", "force", 1));
        // Lets the new config value reach its listeners before the third start reads it.
        idle();
        home = screen(start(new Intent()).get());
        DialogFragment update = (DialogFragment) home.getChildFragmentManager().findFragmentByTag("app_update");
        assertEquals("Version 2 is out", ((TextView) update.getDialog().findViewById(R.id.message)).getText().toString());
        // The test expects force 1 to give a dialog that cannot be cancelled.
        assertFalse(update.isCancelable());
    }

    private void assertImage(int drawable, View view) {
        // Each getDrawable call returns a new Drawable object, so the comparison uses
        // ConstantState, which is shared by drawables loaded from the same resource.
        assertEquals(app.getDrawable(drawable).getConstantState(), ((ImageView) view).getDrawable().getConstantState());
    }

    @Test
    public void homeShowsTheStoredBoardTheCardsPositionsAndBots() throws Exception {
        // The answer served for the bot list: one bot, so one card is expected on home.
        server.hold("bot", JsonParser.parseString("{id:'maia1', username:'maia1'}").getAsJsonObject());
        ScreenHost.lichessToken(app, "ann");
        // Stored board type and the registered flag that home reads for the board status.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("boardtype", "swap")
                .putBoolean("isboardregistered", true).commit();
        // a board the app connected to before this screen
        BoardLink link = new BoardLink("Swap", "C0:FF:EE:00:00:01");
        // The UART service is served before binding, so the bind gets a binder to connect through.
        BoardLink.serveUartService(app);
        BleDeviceManager.getInstance().bindUartService(app);
        idle();
        // The ScanResult is built from the board's advertisement bytes through ScanRecord's hidden
        // parseFromBytes, with rssi -50 and timestamp 0.
        BleDeviceManager.getInstance().connectToDevice(new ScanResult(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(link.board.address()),
                ReflectionHelpers.callStaticMethod(ScanRecord.class, "parseFromBytes",
                        ReflectionHelpers.ClassParameter.from(byte[].class, link.board.advertisement())), -50, 0));
        idle();
        // The board is connected before home starts, so home should show the connected icons.
        assertTrue(BleDeviceManager.getInstance().isConnected());

        View home = screen(start(new Intent()).get()).getView();
        assertImage(R.drawable.applayout, home.findViewById(R.id.connectbutton));
        assertImage(R.drawable.chessbaord_status_ok, home.findViewById(R.id.boardstatusicon));
        // Home shows three puzzle cards and three custom-position cards.
        assertEquals(3, ((RecyclerView) home.findViewById(R.id.puzzleview)).getAdapter().getItemCount());
        assertEquals(3, ((RecyclerView) home.findViewById(R.id.customposview)).getAdapter().getItemCount());
        // The bot list arrives asynchronously, so the test waits until its layout becomes visible
        // before counting.
        ScreenHost.waitFor(() -> home.findViewById(R.id.botlayout).getVisibility() == View.VISIBLE);
        assertEquals(1, ((RecyclerView) home.findViewById(R.id.botview)).getAdapter().getItemCount());
    }

    @Test
    public void homeBannerOfTheUserConfigCountsDownAndItsCloseTapHidesIt() throws Exception {
        // The countdown ends 86_400_000 ms (24 hours) from now, so the timer text is still running
        // when checked.
        server.hold("userconfig", JsonParser.parseString("{player_id:'ann', showHomeBanner:true, homeBanner:{noti_id:'b1', title:'Sale',"
                + " web_link:'https://example.com/s', showCountdown:true, countdown_time:" + (System.currentTimeMillis() + 86_400_000L) + "}}")
                .getAsJsonObject());
        View home = screen(start(new Intent()).get()).getView();
        // the config's answer comes in real time; frames are not stepped meanwhile
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end
                && home.findViewById(R.id.bannerlayout).getVisibility() != View.VISIBLE; Thread.sleep(20)) idle();
        // The loop ends either when the banner shows or after 5 s; this assert catches the
        // timeout.
        assertEquals(View.VISIBLE, home.findViewById(R.id.bannerlayout).getVisibility());
        assertEquals("Sale", ((TextView) home.findViewById(R.id.bannertitle)).getText().toString());
        assertTrue(((TextView) home.findViewById(R.id.bannertimer)).getText().toString().startsWith(app.getString(R.string.banner_ends_in)));
        // The close tap hides the banner at once, with no looper step before the check.
        home.findViewById(R.id.closebanner).performClick();
        assertEquals(View.GONE, home.findViewById(R.id.bannerlayout).getVisibility());
    }

    @Test
    public void notificationTapsOpenTheirScreensTheContentSheetAndCancelTheNotification() throws Exception {
        // Bob is stored as a user because each route's intent names him as fromPlayerId.
        User bob = new User();
        bob.setPlayerinfo(new Player().setPlayerId("bob").setDisplayName("Bob"));
        FirebaseDatabase.getInstance().getReference("users/bob").setValue(bob);
        ActivityController<MainActivity> main = start(new Intent());
        // LinkedHashMap keeps the insertion order, so the routes run in the order written, each
        // replacing the last screen.
        Map<String, Class<?>> routes = new LinkedHashMap<>();
        routes.put("selmetec_chat", ConversationListFragment.class);
        routes.put("store", StoreFragment.class);
        routes.put("ongoingscreen", OngoingGameFragment.class);
        routes.put("Game Notification", OngoingGameFragment.class);
        routes.put("weeklychallenge", ChatWebFragment.class);
        routes.put("chatscreen", ChatFragment.class);
        for (Map.Entry<String, Class<?>> route : routes.entrySet()) {
            // newIntent delivers the intent to the running activity's onNewIntent.
            main.newIntent(new Intent().putExtra("notifbtnaction", route.getKey()).putExtra("fromPlayerId", "bob"));
            idle();
            assertEquals(route.getKey(), route.getValue(), screen(main.get()).getClass());
        }
        FragmentManager fm = main.get().getSupportFragmentManager();
        main.newIntent(new Intent().putExtra("notifbtnaction", "urlaction").putExtra("content", "https://example.com/cup")
                .putExtra("notif_id_str", "n1"));
        // The URL action starts a view activity with the link as its data, which is readable
        // without idling.
        assertEquals("https://example.com/cup", shadowOf(main.get()).getNextStartedActivity().getDataString());
        main.newIntent(new Intent().putExtra("notifbtnaction", "leagueOver").putExtra("content", "https://example.com/league"));
        idle();
        // The league action shows a dialog tagged leaguedialog.
        assertNotNull(fm.findFragmentByTag("leaguedialog"));
        main.newIntent(new Intent().putExtra("notifbtnaction", "broadcastgame"));
        idle();
        ((DialogFragment) fm.findFragmentByTag("app_update")).getDialog().findViewById(R.id.accept_btn).performClick();
        idle();
        assertTrue(screen(main.get()) instanceof StreamGameFragment);
        main.newIntent(new Intent().putExtra("notifbtnaction", "broadcastgame").putExtra("message", "ev1"));
        idle();
        ((DialogFragment) fm.findFragmentByTag("app_update")).getDialog().findViewById(R.id.accept_btn).performClick();
        idle();
        // With a message extra the accept opens the event screen instead of the stream list.
        assertTrue(screen(main.get()) instanceof BroadcastEventFragment);

        NotificationManager notifications = (NotificationManager) app.getSystemService(NOTIFICATION_SERVICE);
        // Notification 7 is posted so the intent below, naming notif_id 7, can be seen to cancel
        // it.
        notifications.notify(7, new Notification.Builder(app, "default").build());
        main.newIntent(new Intent().putExtra("notif_id", 7).putExtra("content", "{title:'Cup final', img_link:'', action_title:'Watch',"
                + " web_link:'https://example.com/cup', noti_id:'n7', description:'Live now', showCountdown:'0'}"));
        idle();
        // No notification is left after the intent is handled.
        assertEquals(0, shadowOf(notifications).size());
        NotificationDialogFragment sheet = (NotificationDialogFragment) fm.findFragmentByTag("bottomsheetdialog");
        // The first child of the sheet's root view shows the title from the content JSON.
        assertEquals("Cup final", ((TextView) ((ViewGroup) sheet.getView()).getChildAt(0)).getText().toString());
    }

    @Test
    public void sharedFenOpensEngineSettingsPgnTheGameStartAndOtherTextTheMessage() throws Exception {
        // A FEN shared at launch opens the engine game settings.
        MainActivity shared = start(send("8/8/8/8/8/8/8/K6k w - - 0 1")).get();
        assertTrue(screen(shared) instanceof EngineGameSettingFragment);
        ActivityController<MainActivity> main = start(new Intent());
        // A PGN sent to the running activity opens the game start screen.
        main.newIntent(send("[White \"Ann\"]\n[Black \"Bob\"]\n\n1. e4 e5 2. Nf3 *\n"));
        idle();
        assertTrue(screen(main.get()) instanceof GameStartFragment);
        main.newIntent(send("hello"));
        // Text that is neither FEN nor PGN only shows this toast.
        assertEquals(app.getString(R.string.incorrect_pgn_fen), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backLeavesAnUpdateScreenButNotAForcedUpdateOrTheProScreen() throws Exception {
        MainActivity main = start(new Intent()).get();
        FragmentManager fm = main.getSupportFragmentManager();
        // A non-forced update screen, a forced one, and a plain fragment tagged squareoffpro, each
        // tested with Back in turn.
        Fragment[] screens = {UpdateFragment.newInstance(false), UpdateFragment.newInstance(true), new Fragment()};
        String[] tags = {"updatefragment", "updatefragment", "squareoffpro"};
        for (int i = 0; i < screens.length; i++) {
            // Each screen goes onto the back stack, so Back could pop it if the activity let it.
            fm.beginTransaction().replace(R.id.content_main, screens[i], tags[i]).addToBackStack(null).commit();
            idle();
            main.onBackPressed();
            idle();
            // only the update screen a board update did not force is left
            assertEquals(tags[i], i == 0 ? HomeFragment.class : screens[i].getClass(), screen(main).getClass());
        }
    }

    /**
     * Writes a game under broadcast/id; a null result stands for a game still live.
     */
    private static void broadcast(String id, Integer result) {
        Challenge game = new Challenge();
        game.setChallengeId(id);
        game.setP1(new Player().setPlayerId("p1").setDisplayName("Carla"));
        game.setP2(new Player().setPlayerId("p2").setDisplayName("Dan"));
        game.setGameState(new GameState());
        game.getGameState().setFen("rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1");
        game.getGameState().setResult(result);
        FirebaseDatabase.getInstance().getReference("broadcast").child(id).setValue(game);
    }

    @Test
    public void linkWithAGameIdOpensTheGameWhileItIsLiveElseTheToast() throws Exception {
        broadcast("live1", null);
        broadcast("over1", 0);
        // A link naming the live game opens the game start screen with a GamePlay for that
        // challenge.
        Fragment game = screen(start(new Intent().putExtra("deeplink", "https://play.example/watch?id=live1")).get());
        assertTrue(game instanceof GameStartFragment);
        GamePlay play = game.requireArguments().getParcelable("gp");
        assertEquals("live1", play.challengeId);
        // The mode stored for a game opened from a link is 15.
        assertEquals(15, play.mode);
        start(new Intent().putExtra("deeplink", "https://play.example/watch?id=over1"));
        // For a game that has a result the link only shows this toast.
        assertEquals(app.getString(R.string.this_game_dose_not_exist), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void analyseGamesShowsTheHistoryAndImportedTabs() throws Exception {
        MainActivity main = start(new Intent()).get();
        // The explore-analysis tap replaces home with a tabbed pager.
        screen(main).getView().findViewById(R.id.exploreanalysis).performClick();
        idle();
        View pager = screen(main).getView();
        TabLayout tabs = pager.findViewById(R.id.tabs);
        assertEquals(2, tabs.getTabCount());
        assertEquals(app.getString(R.string.imported_games), ((TextView) tabs.getTabAt(1).getCustomView().findViewById(R.id.tabtitle)).getText());
        ViewPager pages = pager.findViewById(R.id.viewpager);
        // The first page is the game history.
        assertTrue(screen(main).getChildFragmentManager().getFragments().get(0) instanceof GameHistoryFragment);
        tabs.getTabAt(1).select();
        idle();
        // Selecting the second tab moves the pager to page 1, which adds the imported-games
        // fragment.
        assertEquals(1, pages.getCurrentItem());
        assertTrue(screen(main).getChildFragmentManager().getFragments().stream().anyMatch(f -> f instanceof ImportedGamesFragment));
    }

    /** A puzzle card of home opens the puzzle page for the signed-in player. */
    @Test
    public void puzzleCardOpensThePuzzlePageOfThePlayer() throws Exception {
        MainActivity main = start(new Intent()).get();
        RecyclerView cards = screen(main).getView().findViewById(R.id.puzzleview);
        // The card at adapter position 1 is tapped, and its difficulty=1 appears in the URL.
        cards.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.card).performClick();
        idle();
        // The URL carries the player's id and the email URL-encoded (@ as %40); the screen's root
        // view is the WebView that loaded it.
        assertEquals("https://puzzles.example/apps/puzzles/puzzle?from=app&uid=ann&email=ann%40example.com&difficulty=1",
                shadowOf((android.webkit.WebView) screen(main).getView()).getLastLoadedUrl());
    }
}
