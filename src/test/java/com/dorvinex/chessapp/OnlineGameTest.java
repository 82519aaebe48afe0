package com.dorvinex.chessapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dorvinex.chessapp.ble.dfu.BleDeviceManager;
import com.dorvinex.chessapp.helper.BoardHelper;
import com.dorvinex.chessapp.helper.ChallengeFactory;
import com.dorvinex.chessapp.ui.AppDialogFragment;
import com.dorvinex.chessapp.ui.aftergame.GameOverFragment;
import com.dorvinex.chessapp.ui.boardscreen.BaseBoardFragment;
import com.dorvinex.chessapp.ui.boardscreen.ClockController;
import com.dorvinex.chessapp.util.ChallengeNavigator;
import com.dorvinex.chessapp.pojo.GameOverPojo;
import com.google.firebase.database.DatabaseReference;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.dorvinex.chessapp.ui.BoardPagerFragment;
import com.dorvinex.chessapp.ui.lobby.ChallengeRepository;
import com.dorvinex.chessapp.ui.random.OngoingGameFragment;
import com.dorvinex.chessapp.ui.random.RandomGameFragment;
import com.dorvinex.chessapp.util.AppUtils;
import com.dorvinex.chessmoves.model.Challenge;
import com.dorvinex.chessmoves.model.Player;
import com.dorvinex.common.views.BaseBoardView;
import com.google.firebase.database.FirebaseDatabase;
import com.selmetec.analysis.ThreatAndHintService;
import com.selmetec.challenge.ChallengeManager;
import com.selmetec.store.StoreFragment;
import com.valledor.chess.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import no.nordicsemi.android.support.v18.scanner.ScanResult;
import standin.BoardLink;
import standin.ScreenHost;
import standin.StandInServer;

/** Online play between two players of one process: the database stand-in is shared, each has a screen. */
@RunWith(RobolectricTestRunner.class)
public class OnlineGameTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final Player me = new Player().setPlayerId("me").setDisplayName("Mel");
    private final Player ann = new Player().setPlayerId("ann").setDisplayName("Ann");
    private String path;

    @Before
    public void reset() {
        // what earlier tests left in the process-wide stand-ins, receivers and managers
        FirebaseDatabase.resetForTests();
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ChallengeManager.getInstance().setListening(true);
        BleDeviceManager.destroyInstance();
        me.setEmail("me@example.com");
        ann.setEmail("ann@example.com");
        // the analysis service the board screen binds, as Android would bind it
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(context, ThreatAndHintService.class),
                Robolectric.buildService(ThreatAndHintService.class).create().get().onBind(null));
    }

    /** Board screens left open would take later tests' board messages. */
    @After
    public void release() {
        BleDeviceManager.destroyInstance();
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void click(ScreenHost host, int text) {
        click(host, host.getString(text));
    }

    private static void click(ScreenHost host, String text) {
        ArrayList<View> views = new ArrayList<>();
        host.findViewById(R.id.content_main).findViewsWithText(views, text, View.FIND_VIEWS_WITH_TEXT);
        View view = views.get(0);
        while (!view.isClickable()) view = (View) view.getParent(); // a tab's label: its tab
        view.performClick();
    }

    private static Fragment screen(ScreenHost host) {
        return host.getSupportFragmentManager().findFragmentById(R.id.content_main);
    }

    /** Ann's ongoing-games screen and mine; Ann challenges me (white, 10 min) and I accept. */
    private ScreenHost[] acceptedGame() {
        AppUtils.setPlayer(context, ann);
        ScreenHost annHost = ScreenHost.show(OngoingGameFragment.newInstance(null));
        ChallengeFactory.getChallengeHandler(2, context).createChallenge(ann, me, null, 0, 10, 0, false, true, false, 0, null, null);
        idle(0);
        AppUtils.setPlayer(context, me);
        ScreenHost myHost = ScreenHost.show(OngoingGameFragment.newInstance(null));
        click(myHost, R.string.accept);
        idle(2000);
        return new ScreenHost[]{annHost, myHost};
    }

    /** A GKSX board found by a scan and connected, as the home screen connects it. */
    private BoardLink connectBoard() {
        BoardLink link = new BoardLink("GKSX", "C0:FF:EE:00:00:02");
        BoardLink.serveUartService((Application) context);
        BleDeviceManager manager = BleDeviceManager.getInstance();
        List<ScanResult> found = new ArrayList<>();
        manager.setListener((BleDeviceManager.BleListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{BleDeviceManager.BleListener.class}, (proxy, method, args) -> {
                    if (method.getName().equals("onBatchScanResult")) found.addAll((List<ScanResult>) args[0]);
                    return method.getName().equals("isReadyToScan") ? Boolean.TRUE : null;
                }));
        manager.bindUartService(context);
        idle(0);
        manager.startScan(3000, true);
        link.advertise();
        idle(3000);
        manager.connectToDevice(found.get(0));
        idle(0);
        return link;
    }

    @Test
    public void acceptingAChallengeSetsUpTheBoardAndOpensTheGameForBothPlayers() {
        BoardLink board = connectBoard();
        AppUtils.putBoolean("ishowtoplaydialogshown", true, context); // the board's how-to was seen before
        ScreenHost[] hosts = acceptedGame();
        assertEquals("14#1*", board.board.ledState); // the board is told a new game starts from the start position
        assertTrue(String.valueOf(screen(hosts[0])), screen(hosts[0]) instanceof BoardPagerFragment);
        assertTrue(String.valueOf(screen(hosts[1])), screen(hosts[1]) instanceof BoardPagerFragment);
    }

    /** A move made on the board, as the board's messages arrive. */
    private void boardMove(String liftAndDrop) {
        Intent move = new Intent("on.move.action").putExtra("com.nordicsemi.nrfUART.EXTRA_DATA", liftAndDrop);
        LocalBroadcastManager.getInstance(context).sendBroadcast(move);
        idle(0);
    }

    /** My board screen of Ann's accepted challenge (Ann white, 10 min); Ann's client is played by editing its tree. */
    private ScreenHost openGame() {
        Challenge game = ChallengeFactory.getChallengeHandler(2, context)
                .createChallenge(ann, me, null, 0, 10, 0, false, true, false, 0, null, null);
        game.getGameState().setStatus(2);
        FirebaseDatabase.getInstance().getReference("challenges").child(game.getChallengeId()).setValue(game);
        path = "challenges/" + game.getChallengeId() + "/gameState";
        AppUtils.setPlayer(context, me);
        ScreenHost host = ScreenHost.show(new Fragment());
        ChallengeNavigator.startGame(game, me, host);
        idle(2000);
        return host;
    }

    /** Ann's client plays and offers a draw through the tree; my board screen follows, sends my move, clocks and resignation back. */
    @Test
    public void movesClocksDrawOfferAndResignGoThroughTheDatabase() {
        ScreenHost host = openGame();
        BaseBoardFragment board = ((BoardPagerFragment) screen(host)).boardFragment;
        DatabaseReference state = FirebaseDatabase.getInstance().getReference(path);

        state.child("clocks").setValue(Arrays.asList(590000L, 600000L));
        state.child("fen").setValue("rnbqkbnr/pppppppp/8/8/4P3/8/PPPP1PPP/RNBQKBNR b KQkq e3 0 1");
        idle(3000);
        List<Long> clocks = ClockController.getInstance().getTimes();
        assertEquals(590000L, (long) clocks.get(0));
        assertTrue("black's clock runs: " + clocks, clocks.get(1) < 600000L);

        boardMove("e2ue4d"); // Ann's move copied on my board
        boardMove("e7ue5d");
        assertEquals("rnbqkbnr/pppp1ppp/8/4p3/4P3/8/PPPP1PPP/RNBQKBNR w KQkq e6 0 2", ScreenHost.read(path + "/fen").getValue());
        assertEquals(clocks, ScreenHost.read(path + "/clocks").getValue());

        state.child("status").setValue(4);
        idle(0);
        AppDialogFragment offer = (AppDialogFragment) board.getChildFragmentManager().findFragmentByTag("draw_offered");
        offer.getDialog().findViewById(R.id.reject_btn).performClick();
        idle(0);
        assertEquals(2L, ScreenHost.read(path + "/status").getValue());

        board.controller.onBackPressed(); // I resign: Ann (white) wins, on her side too
        idle(0);
        ((DialogFragment) board.getChildFragmentManager().findFragmentByTag("resign_game_dialog")).getDialog().findViewById(R.id.resign_game).performClick();
        idle(1000);
        assertEquals(0L, ScreenHost.read(path + "/result").getValue());
        assertTrue(String.valueOf(screen(host)), screen(host) instanceof GameOverFragment);
    }

    /** In a 7+3 game white's first move gives white's clock its 3 seconds, in the clocks stored for both phones. */
    @Test
    public void theIncrementIsAddedToTheClockOfTheSideThatMoved() {
        Challenge game = ChallengeFactory.getChallengeHandler(2, context)
                .createChallenge(ann, me, null, 0, 7, 3, false, true, false, 0, null, null);
        game.getGameState().setStatus(2);
        game.getGameState().setClocks(Arrays.asList(420000L, 420000L)); // as the app's challenges start
        FirebaseDatabase.getInstance().getReference("challenges").child(game.getChallengeId()).setValue(game);
        AppUtils.setPlayer(context, ann);
        ScreenHost host = ScreenHost.show(new Fragment());
        ChallengeNavigator.startGame(game, ann, host);
        idle(2000);
        move(host, "e2", "e4");
        assertEquals(Arrays.asList(420000L - 1000 + 3000, 420000L), ScreenHost.read("challenges/" + game.getChallengeId() + "/gameState/clocks").getValue());
    }

    /** On a pro board, set up before the game opens, Ann's first move copied on the board and my answer are played. */
    @Test
    public void onAProBoardTheCopiedMoveAndMyAnswerArePlayed() {
        BoardLink link = new BoardLink("ghostsqf", "C0:FF:EE:00:00:05");
        link.connectManager((Application) context);
        AppUtils.putBoolean("ishowtoplaydialogshown", true, context);
        openGame();
        FirebaseDatabase.getInstance().getReference(path).child("fen").setValue("rnbqkbnr/pppppppp/8/8/4P3/8/PPPP1PPP/RNBQKBNR b KQkq e3 0 1");
        idle(1000);
        link.board.move("e2e4");
        link.board.move("e7e5");
        idle(1000);
        assertEquals("rnbqkbnr/pppp1ppp/8/4p3/4P3/8/PPPP1PPP/RNBQKBNR w KQkq e6 0 2", ScreenHost.read(path + "/fen").getValue());
    }

    /** The head-to-head record from the server's api/headtohead goes into the result of the online game. */
    @Test
    public void headToHeadStatsReachTheGameResult() throws Exception {
        StandInServer server = StandInServer.start();
        JsonObject held = JsonParser.parseString("{gameid:'g1', p1:{playerId:'me'}, p2:{playerId:'ann'}, isP1White:1, result:0}").getAsJsonObject();
        server.hold("game", held);
        ScreenHost host = openGame();
        BaseBoardFragment board = ((BoardPagerFragment) screen(host)).boardFragment;
        ScreenHost.waitFor(() -> ReflectionHelpers.getField(board.controller, "headToHead") != null);
        FirebaseDatabase.getInstance().getReference(path).child("result").setValue(2);
        idle(1000);
        GameOverPojo result = screen(host).requireArguments().getParcelable("gameoverpojo");
        assertEquals("won 2 lost 0 draw 0, my new rating 1216", "won " + result.won + " lost " + result.lost + " draw " + result.draw
                + ", my new rating " + result.blackPlayer.elo);
        server.stop();
    }

    /** The store shows the wallet's coins; buying a pack goes to the billing stand-in, which leaves it unpaid. */
    @Test
    public void storeShowsTheCoinsAndAnUnpaidPackCreditsNothing() {
        AppUtils.setPlayer(context, me);
        FirebaseDatabase.getInstance().getReference("users/me/wallet/coins").setValue(50);
        ScreenHost host = ScreenHost.show(StoreFragment.newInstance());
        click(host, "Coins: 50 Diamonds: 0");
        click(host, "coins_100");
        idle(1000);
        assertEquals(context.getString(R.string.purchase_cancelled), ShadowToast.getTextOfLatestToast());
        assertEquals(50L, ScreenHost.read("users/me/wallet/coins").getValue());
    }

    /** The online play screen: its lobby tab counts the open challenges, the ongoing tab lists my games and opens one. */
    @Test
    public void onlinePlayScreenListsTheGamesAndOpensOne() {
        Challenge game = ChallengeFactory.getChallengeHandler(2, context)
                .createChallenge(ann, me, null, 0, 10, 0, false, true, false, 0, null, null);
        game.getGameState().setStatus(2);
        FirebaseDatabase.getInstance().getReference("challenges").child(game.getChallengeId()).setValue(game);
        AppUtils.setPlayer(context, ann);
        new ChallengeRepository().createChallenge(ChallengeRepository.buildChallenge(context, 0, 10, 0, false, true), context);
        AppUtils.setPlayer(context, me);
        ScreenHost host = ScreenHost.show(RandomGameFragment.newInstance(null));
        click(host, R.string.open_challenge);
        idle(0);
        click(host, host.getString(R.string.open_challenge) + " (1)");
        click(host, R.string.ongoing_games);
        idle(0);
        click(host, "Ann");
        idle(2000);
        assertTrue(String.valueOf(screen(host)), screen(host) instanceof BoardPagerFragment);
    }

    /** A move made on the phone's board: a tap on the piece, then on its square. */
    private static void move(ScreenHost host, String from, String to) {
        BaseBoardView view = (BaseBoardView) ((ViewGroup) host.findViewById(R.id.boardLayout)).getChildAt(0);
        for (String square : new String[]{from, to}) {
            ScreenHost.tap(view, square);
            idle(0);
        }
        idle(500);
    }

    /** The player leaves the game for the online play screen and opens it again from the ongoing tab. */
    private void resume(ScreenHost host, Player player, String opponent) {
        AppUtils.setPlayer(context, player);
        host.getSupportFragmentManager().beginTransaction().replace(R.id.content_main, RandomGameFragment.newInstance(null)).commitNow();
        click(host, R.string.ongoing_games);
        idle(0);
        click(host, opponent);
        idle(2000);
    }

    /** The position of the player's game and the number of its moves. */
    private static String game(ScreenHost host) {
        BoardHelper game = ReflectionHelpers.getField(((BoardPagerFragment) screen(host)).boardFragment.controller, "boardHelper");
        return game.getFEN() + " " + game.mGame.getNumOfPlies();
    }

    /** A game left after 1.e4 e5 2.Nf3 Nc6 reopens from the ongoing tab on that position with its moves; play goes on for both. */
    @Test
    public void resumedGameOpensOnItsMovesAndPlayGoesOnForBoth() {
        Challenge game = ChallengeFactory.getChallengeHandler(2, context)
                .createChallenge(ann, me, null, 0, 10, 0, false, true, false, 0, null, null);
        game.getGameState().setStatus(2);
        FirebaseDatabase.getInstance().getReference("challenges").child(game.getChallengeId()).setValue(game);
        ScreenHost[] hosts = new ScreenHost[2];
        Player[] players = {ann, me};
        for (int i = 0; i < 2; i++) {
            AppUtils.setPlayer(context, players[i]);
            hosts[i] = ScreenHost.show(new Fragment());
            ChallengeNavigator.startGame(game, players[i], hosts[i]);
            idle(2000);
        }
        move(hosts[0], "e2", "e4");
        move(hosts[1], "e7", "e5");
        move(hosts[0], "g1", "f3");
        move(hosts[1], "b8", "c6");
        String stored = "r1bqkbnr/pppp1ppp/2n5/4p3/4P3/5N2/PPPP1PPP/RNBQKB1R w KQkq - 2 3";
        assertEquals(stored, ScreenHost.read("challenges/" + game.getChallengeId() + "/gameState/fen").getValue());
        resume(hosts[0], ann, "Mel");
        resume(hosts[1], me, "Ann");
        assertEquals(stored + " 4", game(hosts[0]));
        assertEquals(stored + " 4", game(hosts[1]));
        RecyclerView moves = ((BoardPagerFragment) screen(hosts[1])).boardFragment.getView().findViewById(R.id.recyclerview);
        assertEquals(4, moves.getAdapter().getItemCount()); // the move list shows the game's moves
        move(hosts[0], "f1", "b5");
        String next = "r1bqkbnr/pppp1ppp/2n5/1B2p3/4P3/5N2/PPPP1PPP/RNBQK2R b KQkq - 3 3";
        assertEquals(next + " 5", game(hosts[1]));
        move(hosts[1], "a7", "a6");
        assertEquals("r1bqkbnr/1ppp1ppp/p1n5/1B2p3/4P3/5N2/PPPP1PPP/RNBQK2R w KQkq - 0 4 6", game(hosts[0]));
    }

    /** On a board that is set up before a game, a game opened again from the ongoing tab is set up on its stored position. */
    @Test
    public void resumedGameIsSetUpOnTheBoardOnItsStoredPosition() {
        BoardLink link = new BoardLink("ghostsqf", "C0:FF:EE:00:00:05");
        link.connectManager((Application) context);
        Challenge game = ChallengeFactory.getChallengeHandler(2, context)
                .createChallenge(ann, me, null, 0, 10, 0, false, true, false, 0, null, null);
        String stored = "rnbqkbnr/pppp1ppp/8/4p3/4P3/8/PPPP1PPP/RNBQKBNR w KQkq - 0 2";
        game.getGameState().setStatus(2);
        game.getGameState().setFen(stored);
        FirebaseDatabase.getInstance().getReference("challenges").child(game.getChallengeId()).setValue(game);
        AppUtils.putBoolean("ishowtoplaydialogshown", true, context);
        ScreenHost host = ScreenHost.show(new Fragment());
        resume(host, ann, "Mel");
        Fragment setup = screen(host).getChildFragmentManager().getFragments().get(0).getChildFragmentManager().getFragments().stream()
                .filter(f -> f instanceof OngoingGameFragment).findFirst().get().getChildFragmentManager().findFragmentByTag("dialog");
        assertEquals(stored, setup.getArguments().getString("fen"));
    }
}
