/*
 * Runs replays and watched games under Robolectric: a game from the history list, and PGN text
 * shared to MainActivity, played out on the board screen; a broadcast game that follows writes to
 * the Firebase database; and a broadcast opened from the home screen. The tests that use the
 * physical board connect it through PositionJobsTest.connectBoard and answer its setup with a
 * message sent over the board link. In a finally block they disconnect the board manager, release
 * the board state and stop the server, so later tests do not inherit a connection. Before each
 * test, setUp stores the signed-in player and maps the analysis service binding.
 */
package com.dorvinex.chessapp.ui.boardscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.dorvinex.chessapp.ble.dfu.BleDeviceManager;
import com.dorvinex.chessapp.helper.BoardHelper;
import com.dorvinex.chessapp.pojo.GameOverPojo;
import com.dorvinex.chessapp.history.GameHistoryFragment;
import com.dorvinex.chessapp.util.AppUtils;
import com.dorvinex.chessapp.ui.MainActivity;
import com.dorvinex.chessapp.ui.OnlineChallengeCreator;
import com.dorvinex.chessapp.ui.aftergame.GameOverFragment;
import com.dorvinex.chessapp.util.ChallengeNavigator;
import com.dorvinex.chessmoves.model.Challenge;
import com.dorvinex.chessmoves.model.GameState;
import com.dorvinex.chessmoves.model.Player;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.selmetec.home.HomeFragment;
import com.selmetec.streamgame.StreamGameFragment;
import com.google.gson.JsonParser;
import com.selmetec.analysis.ThreatAndHintService;
import com.selmetec.positionsetup.PositionJobsTest;
import com.valledor.chess.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import standin.BoardLink;
import standin.ScreenHost;
import standin.StandInBoard;
import standin.StandInServer;

/** Replaying a past game on the board, and watching a game as its moves reach the database. */
@RunWith(RobolectricTestRunner.class)
public class ReplayWatchTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // The player id "me" matches the history entry's p1 and the id passed to
        // GameHistoryFragment in replay.
        Player me = new Player().setPlayerId("me").setDisplayName("Me");
        me.setEmail("me@example.com");
        AppUtils.setPlayer(context, me);
        // Any bindService call for ThreatAndHintService gets the binder of a service instance
        // created here, as the board screen expects.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(context, ThreatAndHintService.class),
                Robolectric.buildService(ThreatAndHintService.class).create().get().onBind(null));
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        // After the clock is advanced, idle() runs the tasks those tasks posted for the current
        // time, so idle(0) only drains what is already due.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Fragment shown(androidx.fragment.app.FragmentActivity host) {
        return host.getSupportFragmentManager().findFragmentById(R.id.content_main);
    }

    private static BoardHelper helper(Fragment board) {
        // Throws ClassCastException if the shown fragment is not a board screen.
        return ((BaseBoardFragment) board).controller.boardHelper;
    }

    @Test
    public void pastGameIsPlayedOutOnScreenAndSentToTheBoard() throws Exception {
        replay(null);
    }

    /** A board of firmware 4.0.1 or later has no move timer: its "ok" after each path asks for the next move. */
    @Test
    public void pastGameIsPlayedOutOnANewerBoard() throws Exception {
        replay("4.0.2");
    }

    private void replay(String firmware) throws Exception {
        // The static label is set before anything starts and reset to null in finally. A null
        // value leaves the firmware label unset, as in the first replay test.
        MainActivity.defaultLabel = firmware;
        StandInServer server = StandInServer.start();
        // The server holds the one past game that the history list shows. Its PGN has four
        // half-moves.
        server.hold("game", JsonParser.parseString("{gameid:'r1', p1:{playerId:'me', displayName:'Me'}, p2:{playerId:'bob', displayName:'Bob'},"
                + " gameType:1, isP1White:1, pgn:'1. e4 e5 2. Nf3 Nc6 *', result:3, timestamp:1700000000000}").getAsJsonObject());
        BoardLink link = PositionJobsTest.connectBoard();
        ActivityController<ScreenHost> screen = Robolectric.buildActivity(ScreenHost.class).setup();
        try {
            ScreenHost host = screen.get();
            host.getSupportFragmentManager().beginTransaction().replace(R.id.content_main,
                    GameHistoryFragment.newInstance(0, "me", "Me", true, true)).commitNow();
            RecyclerView list = host.findViewById(R.id.gamehistory);
            ScreenHost.waitFor(() -> list.getAdapter() != null && list.getChildCount() > 0);
            // The stream button on the first history row opens a dialog under the tag
            // "StreamGameDialog", and its play-now button starts the replay.
            list.getChildAt(0).findViewById(R.id.streambtn).performClick();
            idle(0);
            Fragment history = shown(host);
            ((DialogFragment) history.getChildFragmentManager().findFragmentByTag("StreamGameDialog"))
                    .getDialog().findViewById(R.id.play_now).performClick();
            idle(0);
            // The board's reply on the transmit channel lets the replay begin. Before it the board
            // screen has made no move, as the zero-ply check shows.
            link.send(StandInBoard.UART_TX, "14#GO*".getBytes());
            idle(2000);
            // the moves are played one by one, each once the board has made the last
            BoardHelper game = helper(shown(host));
            assertEquals(0, game.mGame.getTotalNumOfPlies());
            // Polls in one-second steps for up to 30 seconds of looper time and stops as soon as
            // all four half-moves (e4 e5 Nf3 Nc6) have been made.
            for (int i = 0; i < 30 && game.mGame.getTotalNumOfPlies() < 4; i++) idle(1000);
            assertEquals("Nc6", game.mGame.getLastMove().toString());
            // The physical board is compared only by piece placement, without side to move or
            // castling fields.
            assertEquals("r1bqkbnr/pppp1ppp/2n5/4p3/4P3/5N2/PPPP1PPP/RNBQKB1R", link.board.position());
        } finally {
            PositionJobsTest.close(screen);
            BleDeviceManager.getInstance().disconnect();
            idle(0);
            PositionJobsTest.releaseBoardState();
            server.stop();
            MainActivity.defaultLabel = null;
        }
    }

    /** MainActivity as it starts for a PGN shared to the app: the game start screen, then its replay. */
    private static ActivityController<MainActivity> shared(String pgn) {
        // The intent is ACTION_SEND with text/plain and the PGN as EXTRA_TEXT, the form
        // MainActivity accepts for shared text. Five seconds covers the start screen handing over
        // to the replay board.
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, pgn)).setup();
        idle(5000);
        return screen;
    }

    @Test
    public void quitDuringTheReplayOfASharedGameGoesHomeAndStopsIt() throws Exception {
        StandInServer server = StandInServer.start();
        ActivityController<MainActivity> screen = shared("1. e4 e5 2. Nf3 Nc6 3. Bb5 a6 *");
        try {
            Fragment board = shown(screen.get());
            board.getView().findViewById(R.id.powerbtn).performClick();
            idle(0);
            ((DialogFragment) board.getChildFragmentManager().findFragmentByTag("resign_game_dialog")).getDialog().findViewById(R.id.pauseandquit).performClick();
            idle(5000);
            assertTrue(String.valueOf(shown(screen.get())), shown(screen.get()) instanceof HomeFragment);
        } finally {
            PositionJobsTest.close(screen);
            server.stop();
        }
    }

    @Test
    public void sharedGameReplayedToMateEndsAsAFinishedGame() throws Exception {
        StandInServer server = StandInServer.start();
        ActivityController<MainActivity> screen = shared("1. f3 e5 2. g4 Qh4# 0-1");
        try {
            // Four half-moves end in mate; 20 seconds of looper time lets the replay reach it and
            // the game-over screen appear.
            idle(20000);
            Fragment over = shown(screen.get());
            assertTrue(String.valueOf(over), over instanceof GameOverFragment);
            GameOverPojo pojo = over.requireArguments().getParcelable("gameoverpojo");
            assertEquals(BoardHelper.CHECKMATE, pojo.subResult);
            // The replayed mate is recorded as a completed game with CHECKMATE and not as a
            // stopped replay.
            assertTrue(pojo.isCompleted);
        } finally {
            PositionJobsTest.close(screen);
            server.stop();
        }
    }

    /** A watched game follows the moves its players write to the database, ends with their result and offers more games. */
    @Test
    public void watchedGameFollowsTheDatabaseAndContinuesToMoreGames() {
        Challenge live = new Challenge();
        live.setChallengeId("live1");
        live.setChallengeType(15);
        live.setP1(new Player().setPlayerId("ann").setDisplayName("Ann"));
        live.setP2(new Player().setPlayerId("ben").setDisplayName("Ben"));
        live.setIsWhite(1);
        GameState state = new GameState();
        state.setStatus(2);
        live.setGameState(state);
        // The challenge is written at broadcast/live1 before the game opens, and the fen and
        // result writes below go under that same node.
        DatabaseReference node = FirebaseDatabase.getInstance().getReference("broadcast/live1");
        node.setValue(live);
        // An empty fragment gives ScreenHost a host for ChallengeNavigator to open the watch
        // screen from.
        ScreenHost host = ScreenHost.show(new Fragment());
        ChallengeNavigator.startGame(live, new Player().setPlayerId("me"), host);
        idle(2000);
        BoardHelper game = helper(shown(host));
        // Only gameState/fen changes. The screen works out each move from the change in position,
        // so these two writes add e4 and then e5.
        node.child("gameState/fen").setValue("rnbqkbnr/pppppppp/8/8/4P3/8/PPPP1PPP/RNBQKBNR b KQkq e3 0 1");
        idle(0);
        node.child("gameState/fen").setValue("rnbqkbnr/pppp1ppp/8/4p3/4P3/8/PPPP1PPP/RNBQKBNR w KQkq e6 0 2");
        idle(0);
        assertEquals("e5", game.mGame.getLastMove().toString());
        assertEquals(2, game.mGame.getTotalNumOfPlies());
        // Writing a result ends the watched game, and the game-over screen offers a continue
        // button that leads to the stream list.
        node.child("gameState/result").setValue(0);
        idle(1000);
        assertTrue(String.valueOf(shown(host)), shown(host) instanceof GameOverFragment);
        shown(host).getView().findViewById(R.id.continuebtn).performClick();
        idle(0);
        assertTrue(String.valueOf(shown(host)), shown(host) instanceof StreamGameFragment);
    }

    /** From the home screen: the broadcast list, a game picked, the board set up, and the game opens to watch. */
    @Test
    public void broadcastPickedFromHomeOpensOnTheBoardToWatch() throws Exception {
        Challenge live = new Challenge();
        live.setChallengeId("live2");
        live.setP1(new Player().setPlayerId("ann").setDisplayName("Ann"));
        live.setP2(new Player().setPlayerId("ben").setDisplayName("Ben"));
        live.setIsWhite(1);
        live.setChallengeCreateDate(System.currentTimeMillis());
        live.setGameState(new GameState());
        live.getGameState().setStatus(2);
        // The invitation goes through OnlineChallengeCreator before the server starts and the
        // activity is built.
        new OnlineChallengeCreator().handleChallengeInvitation(live, 1, null);
        StandInServer server = StandInServer.start();
        BoardLink link = PositionJobsTest.connectBoard();
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        try {
            MainActivity host = screen.get();
            // Marks the window as visible to the app through the hidden ViewRootImpl method, as
            // EngineGameTest.home() does.
            ReflectionHelpers.callInstanceMethod(host.getWindow().getDecorView().getViewRootImpl(), "dispatchAppVisibility",
                    ReflectionHelpers.ClassParameter.from(boolean.class, true));
            idle(0);
            assertTrue(String.valueOf(shown(host)), shown(host) instanceof HomeFragment);
            host.findViewById(R.id.streamgame).performClick();
            idle(0);
            RecyclerView list = host.findViewById(R.id.broadcastevent);
            // The RecyclerView only creates its row views during a layout pass. Measuring with
            // zero (unspecified) specs and laying it out in a 1000 by 1000 area makes
            // getChildAt(0) exist.
            list.measure(0, 0);
            list.layout(0, 0, 1000, 1000);
            list.getChildAt(0).performClick();
            idle(0);
            // The events screen is the first child fragment of the shown fragment, and the stream
            // dialog lives in its child manager.
            Fragment events = shown(host).getChildFragmentManager().getFragments().get(0);
            ((DialogFragment) events.getChildFragmentManager().findFragmentByTag("StreamGameDialog")).getDialog().findViewById(R.id.play_now).performClick();
            idle(0);
            // the board is set up at the start position first, then says go
            assertNotNull(events.getChildFragmentManager().findFragmentByTag("dialog"));
            // Only after the board's message does the watched game open on a LocalBoardFragment
            // carrying the picked challenge's id.
            link.send(StandInBoard.UART_TX, "14#GO*".getBytes());
            idle(2000);
            assertTrue(String.valueOf(shown(host)), shown(host) instanceof LocalBoardFragment);
            assertEquals("live2", ((BaseBoardFragment) shown(host)).controller.gamePlay.challengeId);
        } finally {
            // Closes the screen first, then disconnects the board manager and drains the looper
            // before the board state is released.
            PositionJobsTest.close(screen);
            BleDeviceManager.getInstance().disconnect();
            idle(0);
            PositionJobsTest.releaseBoardState();
            server.stop();
        }
    }
}
