package com.dorvinex.chessapp.ui.boardscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dorvinex.chessapp.ble.dfu.BleDeviceManager;
import com.dorvinex.chessapp.helper.BoardHelper;
import com.dorvinex.chessapp.ui.MainActivity;
import com.dorvinex.chessapp.util.AppUtils;
import com.dorvinex.chessmoves.model.Player;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;
import com.selmetec.analysis.ThreatAndHintService;
import com.valledor.chess.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import chesspresso.Chess;
import chesspresso.move.Move;


import standin.BoardLink;
import standin.ScreenHost;
import standin.StandInBoard;
import standin.StandInServer;

/** The engine game with the stand-in board connected. */
@RunWith(RobolectricTestRunner.class)
public class EngineGameBoardTest {

    private ActivityController<MainActivity> screen;
    private BoardLink link;

    @After
    public void close() {
        if (screen != null) screen.pause().stop().destroy();
        BleDeviceManager.getInstance().disconnect();
        idle(100);
        BleDeviceManager.destroyInstance();
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static Fragment current(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_main);
    }

    /** Home of a signed-in player with the board connected, then play-with-AI, let's play, the board screen. */
    private BaseBoardFragment boardGame() throws Exception {
        MainActivity activity = playWithAi("Swap", DialogInterface.BUTTON_POSITIVE);
        idle(2500);
        return (BaseBoardFragment) current(activity);
    }

    /** Home of a signed-in player with a board of that kind connected, then play-with-AI answered. */
    private MainActivity playWithAi(String kind, int answer) throws Exception {
        StandInServer.start();
        FirebaseAuth.getInstance().signOut();
        FirebaseDatabase.resetForTests();
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("isappintroshown", true).commit();
        Player player = new Player().setPlayerId("ann").setDisplayName("Ann");
        player.setEmail("ann@example.com");
        AppUtils.setPlayer(RuntimeEnvironment.getApplication(), player);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), ThreatAndHintService.class),
                Robolectric.buildService(ThreatAndHintService.class).create().get().onBind(null));
        link = new BoardLink(kind, "C0:FF:EE:00:00:01");
        link.connectManager(RuntimeEnvironment.getApplication());
        assertTrue(BleDeviceManager.getInstance().isConnected());
        idle(500);
        screen = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = screen.get();
        ReflectionHelpers.callInstanceMethod(activity.getWindow().getDecorView().getViewRootImpl(), "dispatchAppVisibility",
                ReflectionHelpers.ClassParameter.from(boolean.class, true));
        ScreenHost.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("HomeScreen") != null);
        Fragment home = activity.getSupportFragmentManager().findFragmentByTag("HomeScreen");
        home.getView().findViewById(R.id.playwithai).performClick();
        idle(100);
        DialogFragment ask = (DialogFragment) home.getChildFragmentManager().findFragmentByTag("dialog");
        ((AlertDialog) ask.getDialog()).getButton(answer).performClick();
        return activity;
    }

    /** Runs the main looper until the condition holds; the engine answers from its own process. */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 20000; !condition.getAsBoolean() && System.currentTimeMillis() < end; ) {
            idle(100);
            Thread.sleep(20);
        }
        assertTrue("condition not met", condition.getAsBoolean());
    }

    @Test
    public void boardMovesArePlayedEngineMovesLightTheBoardAndTheResultIsSent() throws Exception {
        BaseBoardFragment board = boardGame();
        BoardHelper helper = board.controller.boardHelper;
        assertTrue(board.controller.dfuConnected);
        // the board reports a lift and a drop (MoveHelper's events), not "e2e4" as StandInBoard.move sends
        link.send(StandInBoard.MOVE, "e2u".getBytes());
        // the lifted piece's square is lit, which the board answers with "ok"
        idle(1000);
        link.send(StandInBoard.MOVE, "e4d".getBytes());
        await(() -> helper.mGame.getTotalNumOfPlies() == 2 && helper.isUserTurn());
        // white's side after the user's e2-e4, whatever black answered
        assertTrue(helper.getFEN(), helper.getFEN().contains("/4P3/8/PPPP1PPP/RNBQKBNR w "));
        // the engine's reply is lit on the board for the user to copy: the square its piece goes to
        idle(500);
        Move reply = helper.mGame.getLastMove();
        assertEquals("M:" + Chess.sqiToStr(reply.getToSqi()), link.board.leds);
        // the user resigns: black's win is shown on the board
        board.getView().findViewById(R.id.powerbtn).performClick();
        idle(100);
        DialogFragment actions = (DialogFragment) board.getChildFragmentManager().findFragmentByTag("resign_game_dialog");
        actions.getDialog().findViewById(R.id.resign_game).performClick();
        idle(500);
        assertEquals("S:bl", link.board.leds);
    }

    /** The board reports a low battery during the game: the game screen warns. */
    @Test
    public void lowBatteryDuringTheGameShowsTheWarning() throws Exception {
        BaseBoardFragment board = boardGame();
        // the board's reading, as its handler broadcasts it
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication())
                .sendBroadcast(new Intent("com.selmetec.batterylevel").putExtra("com.nordicsemi.nrfUART.EXTRA_DATA", 9));
        idle(100);
        assertNotNull(board.getChildFragmentManager().findFragmentByTag("WarningCustomDialog"));
    }

    /** On a pro board, let's play opens the set-up screen, then the game; the first board move is played. */
    @Test
    public void onAProBoardSetUpBeforeTheGameTheFirstBoardMoveIsPlayed() throws Exception {
        MainActivity activity = playWithAi("ghostsqf", DialogInterface.BUTTON_POSITIVE);
        idle(0); // the set-up screen: no time is run while it is open (it runs very slowly here)
        link.board.move("e2e4"); // a pawn lifted and put back: the board reports that it stands set up
        link.board.move("e4e2");
        idle(0); // the set-up screen closes: the game opens
        idle(2500);
        BoardHelper helper = ((BaseBoardFragment) current(activity)).controller.boardHelper;
        link.board.move("e2e4");
        await(() -> helper.mGame.getTotalNumOfPlies() == 2 && helper.isUserTurn());
    }

    /** A move the app refuses, taken back on the board: the next move is played. */
    @Test
    public void aWrongBoardMoveTakenBackLetsTheGameGoOn() throws Exception {
        BaseBoardFragment board = boardGame();
        BoardHelper helper = board.controller.boardHelper;
        link.board.move("e2e5"); // not a legal move
        idle(1500);
        assertEquals(0, helper.mGame.getTotalNumOfPlies());
        link.board.move("e5e2"); // the pawn put back
        idle(1500);
        link.board.move("e2e4");
        await(() -> helper.mGame.getTotalNumOfPlies() == 2 && helper.isUserTurn());
    }
}
