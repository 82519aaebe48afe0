/*
 * Robolectric tests that play an online game on the board screens of both players in one process
 * and check that every way of ending it reaches both screens. Each test stores a challenge in the
 * Firebase database with accepted() and opens one screen per player with open(). It then presses
 * buttons in the in-game dialogs or writes straight into the game's gameState node. idle() steps
 * the main looper so listeners and posted work run before the assertions. The path field is set by
 * accepted() and then used by the tests that write or read the gameState, so accepted() must run
 * first.
 */
package com.dorvinex.chessapp.online;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dorvinex.chessapp.ble.dfu.BleDeviceManager;
import com.dorvinex.chessapp.helper.BoardHelper;
import com.dorvinex.chessapp.helper.ChallengeFactory;
import com.dorvinex.chessapp.ui.AppDialogFragment;
import com.dorvinex.chessapp.ui.BoardPagerFragment;
import com.dorvinex.chessapp.ui.aftergame.GameOverFragment;
import com.dorvinex.chessapp.ui.boardscreen.BaseBoardFragment;
import com.dorvinex.chessapp.ui.boardscreen.ChessComBoardFragment;
import com.dorvinex.chessapp.util.AppUtils;
import com.dorvinex.chessapp.util.ChallengeNavigator;
import com.dorvinex.chessmoves.model.Challenge;
import com.dorvinex.chessmoves.model.Player;
import com.google.firebase.database.FirebaseDatabase;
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
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Arrays;

import standin.ScreenHost;

/** The end of an online game between Ann (white) and me, each with a board screen: it ends for both. */
@RunWith(RobolectricTestRunner.class)
public class OnlineEndTest {
    /**
     * Application context used to store the current player, build challenges and send local
     * broadcasts.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private final Player me = new Player().setPlayerId("me").setDisplayName("Me");
    private final Player ann = new Player().setPlayerId("ann").setDisplayName("Ann");
    /**
     * FEN after 1. e4: black to move, en passant square e3, fullmove 1, so the side whose clock
     * runs next is black.
     */
    private static final String AFTER_E4 = "rnbqkbnr/pppppppp/8/8/4P3/8/PPPP1PPP/RNBQKBNR b KQkq e3 0 1";
    /**
     * Database path of the gameState of the challenge most recently stored by accepted(); it is
     * null until accepted() has run.
     */
    private String path;

    @Before
    public void reset() {
        FirebaseDatabase.resetForTests();
        // Nulling the singleton makes LocalBroadcastManager.getInstance build a new one, so
        // receivers registered by screens of an earlier test do not get this test's broadcasts.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ChallengeManager.getInstance().setListening(true);
        BleDeviceManager.destroyInstance();
        me.setEmail("me@example.com");
        ann.setEmail("ann@example.com");
        // Registers the binder of a created ThreatAndHintService for its component, so a
        // bindService for that component made by a screen connects to it under Robolectric.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(context, ThreatAndHintService.class),
                Robolectric.buildService(ThreatAndHintService.class).create().get().onBind(null));
    }

    @After
    public void release() {
        BleDeviceManager.destroyInstance();
        // Reset again after the test so the receivers of this test's screens do not outlive it.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }

    /**
     * Advances the main looper clock by ms and runs the tasks that come due, then runs whatever
     * those posted; idle(0) only runs what is already pending.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Ann's accepted challenge of the given type (Ann white, 10 min), stored as the server keeps it. */
    private Challenge accepted(int type) {
        Challenge game = ChallengeFactory.getChallengeHandler(type, context)
                .createChallenge(ann, me, null, 0, 10, 0, false, true, false, 0, null, null);
        // The status is set before the write, so screens opened afterwards read the game in this
        // state.
        game.getGameState().setStatus(2);
        FirebaseDatabase.getInstance().getReference("challenges").child(game.getChallengeId()).setValue(game);
        // Kept for the tests that write clocks and fen into, or read results from, this game's
        // state.
        path = "challenges/" + game.getChallengeId() + "/gameState";
        return game;
    }

    private ScreenHost open(Challenge game, Player player) {
        // The player is set before startGame, so the screen opened is the one seen from that
        // player's side.
        AppUtils.setPlayer(context, player);
        ScreenHost host = ScreenHost.show(new Fragment());
        ChallengeNavigator.startGame(game, player, host);
        // Two seconds of looper time let the screen's posted and delayed start-up work finish
        // before the host is handed back.
        idle(2000);
        return host;
    }

    private static Fragment screen(ScreenHost host) {
        return host.getSupportFragmentManager().findFragmentById(R.id.content_main);
    }

    private static BaseBoardFragment board(ScreenHost host) {
        // The cast throws ClassCastException if content_main holds anything other than the pager,
        // for example once the game-over screen has replaced it.
        return ((BoardPagerFragment) screen(host)).boardFragment;
    }

    /** The game-action dialog opened with Back, and one of its buttons pressed. */
    private static void action(ScreenHost host, int button) {
        // Back on the board's controller opens the dialog tagged resign_game_dialog; idle(0) lets
        // it show before the lookup below.
        board(host).controller.onBackPressed();
        idle(0);
        ((DialogFragment) board(host).getChildFragmentManager().findFragmentByTag("resign_game_dialog")).getDialog().findViewById(button).performClick();
        // A second of looper time lets the chosen action reach the database and the other screen
        // before anything is asserted.
        idle(1000);
    }

    /**
     * The failure message names the action and the fragment actually shown.
     */
    private static void assertOverForBoth(String what, ScreenHost... hosts) {
        for (ScreenHost host : hosts)
            assertTrue(what + ": " + screen(host), screen(host) instanceof GameOverFragment);
    }

    /**
     * Turns a button id into its resource entry name, such as resign_game, so a failure names the
     * action.
     */
    private static String name(int button) {
        return RuntimeEnvironment.getApplication().getResources().getResourceEntryName(button);
    }

    /** Resign, a draw offer accepted, and abort, each in a fresh game between our two screens. */
    @Test
    public void resignDrawAndAbortEndTheGameForBoth() {
        // Each pass stores a new challenge and opens two new hosts, so one action's end does not
        // affect the next.
        for (int button : new int[]{R.id.resign_game, R.id.draw, R.id.abortgame}) {
            Challenge game = accepted(2);
            ScreenHost annHost = open(game, ann), myHost = open(game, me);
            // A draw is offered from Ann's screen and accepted on mine; resign and abort are
            // pressed on my screen alone.
            action(button == R.id.draw ? annHost : myHost, button);
            if (button == R.id.draw) {
                ((AppDialogFragment) board(myHost).getChildFragmentManager().findFragmentByTag("draw_offered"))
                        .getDialog().findViewById(R.id.accept_btn).performClick();
                idle(1000);
            }
            assertOverForBoth(name(button), annHost, myHost);
        }
    }

    /** My clock runs out after Ann's first move: the game ends on both screens, Ann winning. */
    @Test
    public void timeOverEndsTheGameForBoth() {
        Challenge game = accepted(2);
        ScreenHost annHost = open(game, ann), myHost = open(game, me);
        // The first clock keeps 600000 ms (10 min); the second, mine as black, has 1000 ms left.
        FirebaseDatabase.getInstance().getReference(path).child("clocks").setValue(Arrays.asList(600000L, 1000L));
        // With black to move my 1000 ms clock runs, so 3000 ms of looper time is more than enough
        // for it to reach zero.
        FirebaseDatabase.getInstance().getReference(path).child("fen").setValue(AFTER_E4);
        idle(3000);
        // The stored result must be 0, which is what this test expects for Ann's win.
        assertEquals(0L, ScreenHost.read(path + "/result").getValue());
        assertOverForBoth("time over", annHost, myHost);
    }

    /** The chess.com mode (type 5): Ann's move comes back and is played, mine goes to the server. */
    @Test
    public void chessComGamePlaysMovesBothWays() {
        // Only my screen is opened; Ann's moves are written straight into the database.
        ScreenHost host = open(accepted(5), me);
        assertTrue(String.valueOf(board(host)), board(host) instanceof ChessComBoardFragment);
        FirebaseDatabase.getInstance().getReference(path).child("fen").setValue(AFTER_E4);
        idle(1000);
        // The board controller keeps its board in a private boardHelper field, so it is read by
        // reflection.
        assertEquals(AFTER_E4, ((BoardHelper) ReflectionHelpers.getField(board(host).controller, "boardHelper")).getFEN());
        for (String half : new String[]{"e2ue4d", "e7ue5d"}) { // Ann's move copied on my board, then mine
            // Sent as a move action carrying the UART extra the board link uses; idle(0) after
            // each one so the first is handled before the second arrives.
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("on.move.action").putExtra("com.nordicsemi.nrfUART.EXTRA_DATA", half));
            idle(0);
        }
        // FEN after 1. e4 e5 with white to move at fullmove 2, which shows that my move reached
        // the server.
        assertEquals("rnbqkbnr/pppp1ppp/8/4p3/4P3/8/PPPP1PPP/RNBQKBNR w KQkq e6 0 2", ScreenHost.read(path + "/fen").getValue());
    }
}
