/*
 * Runs the game history screen on Robolectric against games held in StandInServer. The tests cover
 * paged loading on scroll, opening a game in analysis, replaying it through a connected board, and
 * opening a broadcast game written to Firebase. Each test starts the server, signs in a player
 * with its own id, and binds ThreatAndHintService. Past games are built as JSON by holdGame before
 * GameHistoryFragment is shown. The board tests use PositionJobsTest helpers to connect, and
 * always close the screen and release board state in finally. Private fields such as boardHelper
 * and game are read by reflection to check how many plies were loaded.
 */
package com.dorvinex.chessapp.history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import chesspresso.game.Game;

import com.dorvinex.chessapp.ble.dfu.BleDeviceManager;
import com.dorvinex.chessapp.util.AppUtils;
import com.dorvinex.chessmoves.model.Challenge;
import com.dorvinex.chessmoves.model.GameState;
import com.dorvinex.chessmoves.model.Player;
import com.google.firebase.database.FirebaseDatabase;
import com.selmetec.streamgame.StreamGameFragment;
import com.dorvinex.chessapp.helper.BoardHelper;
import com.dorvinex.chessapp.ui.boardscreen.BaseBoardFragment;
import com.dorvinex.chessapp.ui.boardscreen.BoardGamePresenter;
import com.google.gson.JsonObject;
import com.selmetec.analysis.AnalysisHelper;
import com.selmetec.analysis.ThreatAndHintService;
import com.selmetec.analysispro.ui.AnalysisFragment;
import com.selmetec.positionsetup.PositionJobsTest;
import com.valledor.chess.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.time.Duration;

import standin.BoardLink;
import standin.ScreenHost;
import standin.StandInBoard;
import standin.StandInServer;

/** The game history (pages of past games, analysing one, replaying one on the board) and watching a broadcast game. */
@RunWith(RobolectricTestRunner.class)
public class GameHistoryTest {

    private StandInServer server;
    /** The signed-in player: one per test, since the stand-in server keeps its games between tests. */
    private static int tests;
    /**
     * The static counter goes up as each test object is built, giving ids such as "me1" and "me2".
     * Because of this, games held by earlier tests never belong to the current player.
     */
    private final String me = "me" + (++tests);

    /**
     * Builds one player entry for a held game. The elo property is added only for values above 0,
     * so passing 0 leaves it out.
     */
    private static JsonObject player(String id, String name, int elo) {
        JsonObject p = new JsonObject();
        p.addProperty("playerId", id);
        p.addProperty("displayName", name);
        p.addProperty("userName", name.toLowerCase());
        p.addProperty("country", "in");
        if (elo > 0) p.addProperty("elo", elo);
        return p;
    }

    /** Holds a game of "me" (white) against Bob, played at the given time (from the named position, if given). */
    private void holdGame(String id, long time, int result, String pgn, int gameType, String... posname) {
        // Both players are always the same: the signed-in player, Me at 1250, is p1, and Bob at
        // 1400 is p2. isP1White 1 makes Me white and Bob black, which is why the history row shows
        // Bob's rating on the black side.
        JsonObject g = new JsonObject();
        // The position name is optional. The varargs array is read only when at least one value is
        // passed, and only its first value is used.
        if (posname.length > 0) g.addProperty("posname", posname[0]);
        g.addProperty("gameid", id);
        g.add("p1", player(me, "Me", 1250));
        g.add("p2", player("bob", "Bob", 1400));
        g.addProperty("gameType", gameType);
        g.addProperty("isP1White", 1);
        g.addProperty("pgn", pgn);
        g.addProperty("result", result);
        g.addProperty("timestamp", time);
        server.hold("game", g);
    }

    @Before
    public void signIn() {
        // A fresh server is started for each test, but games must still be told apart by player,
        // since the server keeps them between tests.
        server = StandInServer.start();
        Context context = RuntimeEnvironment.getApplication();
        AppUtils.setPlayer(context, new Player().setPlayerId(me).setDisplayName("Me"));
        // the analysis service that game screens bind, as Android would bind it
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), ThreatAndHintService.class),
                Robolectric.buildService(ThreatAndHintService.class).create().get().onBind(null));
    }

    private ScreenHost history(boolean stream) throws InterruptedException {
        // The arguments are the same as those used by the board tests below. Only the last flag,
        // stream, changes between callers of this helper.
        ScreenHost host = ScreenHost.show(GameHistoryFragment.newInstance(0, me, "Me", true, stream));
        RecyclerView list = host.findViewById(R.id.gamehistory);
        // Waits until the adapter is attached and at least one row is laid out, so the first page
        // has been loaded and bound.
        ScreenHost.waitFor(() -> list.getAdapter() != null && list.getChildCount() > 0);
        return host;
    }

    private static View row(ScreenHost host, int position) {
        RecyclerView list = host.findViewById(R.id.gamehistory);
        // RecyclerView only has holders for rows that are laid out. Scrolling and then idling
        // makes the row exist before it is looked up; otherwise findViewHolderForAdapterPosition
        // would return null.
        list.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static Fragment shown(ScreenHost host) {
        // Returns whatever fragment currently fills content_main. Tests call it again after a
        // click to see which screen the history has moved to.
        return host.getSupportFragmentManager().findFragmentById(R.id.content_main);
    }

    @Test
    public void historyShowsPagesOfPastGamesLoadedOnScroll() throws Exception {
        // Twelve games, each one day (86,400,000 ms) later than the last, with result i % 3. The
        // newest game, g11, has result 2 and gameType 5. It is listed first, as the "you lost" row
        // with white's result shown as 0.
        for (int i = 0; i < 12; i++)
            holdGame("g" + i, 1_700_000_000_000L + i * 86_400_000L, i % 3, "1. e4 e5 *", i == 11 ? 5 : 0);
        ScreenHost host = history(false);
        RecyclerView list = host.findViewById(R.id.gamehistory);
        // The first page holds 10 of the 12 games. The other two only come with the next page.
        assertEquals(10, list.getAdapter().getItemCount());

        View newest = row(host, 0);
        assertEquals(host.getString(R.string.you), ((TextView) newest.findViewById(R.id.whitename)).getText().toString());
        assertEquals("ELO: 1400", ((TextView) newest.findViewById(R.id.blackelo)).getText().toString());
        assertEquals("0", ((TextView) newest.findViewById(R.id.whiteresult)).getText().toString());
        assertEquals(host.getString(R.string.his_you_lost, host.getString(R.string.you)), ((TextView) newest.findViewById(R.id.resulttext)).getText().toString());
        // The expected date is computed with the adapter's own formatDate from g11's timestamp, so
        // the check does not depend on the device's locale or time zone.
        assertEquals(GameHistoryAdapter.formatDate(1_700_000_000_000L + 11 * 86_400_000L),
                ((TextView) newest.findViewById(R.id.date)).getText().toString());

        // scrolling to the last row asks for the next page
        list.smoothScrollToPosition(9);
        // Waits until the next page has brought the total to 12.
        ScreenHost.waitFor(() -> list.getAdapter().getItemCount() == 12);
    }

    @Test
    public void analyseOpensTheGameInTheAnalysisScreen() throws Exception {
        holdGame("a1", 1_700_000_000_000L, 0, "1. e4 e5 2. Qh5 Nc6 3. Bc4 Nf6 4. Qxf7# 1-0", 0);
        ScreenHost host = history(false);
        row(host, 0).findViewById(R.id.analyze).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The fragment is passed as the assertion message, so a failure shows which screen opened
        // instead.
        assertTrue(String.valueOf(shown(host)), shown(host) instanceof AnalysisFragment);
    }

    @Test
    public void streamButtonReplaysTheGameOnTheBoard() throws Exception {
        // Connects a board before building the screen. The returned link is used below to send
        // messages as the board.
        BoardLink link = PositionJobsTest.connectBoard();
        ActivityController<ScreenHost> screen = Robolectric.buildActivity(ScreenHost.class).setup();
        try {
            holdGame("r1", 1_700_000_000_000L, 0, "1. e4 e5 2. Nf3 Nc6 *", 1);
            ScreenHost host = screen.get();
            // commitNow runs the transaction at once, so the gamehistory list exists on the next
            // line.
            host.getSupportFragmentManager().beginTransaction().replace(R.id.content_main, GameHistoryFragment.newInstance(0, me, "Me", true, true)).commitNow();
            RecyclerView list = host.findViewById(R.id.gamehistory);
            ScreenHost.waitFor(() -> list.getAdapter() != null && list.getChildCount() > 0);
            row(host, 0).findViewById(R.id.streambtn).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            Fragment history = shown(host);
            // The stream dialog is a child of the history fragment, not of the activity.
            DialogFragment dialog = (DialogFragment) history.getChildFragmentManager().findFragmentByTag("StreamGameDialog");
            dialog.getDialog().findViewById(R.id.play_now).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // the board is set to the start position, then says go
            assertNotNull(history.getChildFragmentManager().findFragmentByTag("dialog"));
            // Sends these bytes on the board's UART_TX channel. While the set-up dialog is
            // showing, this lets the flow continue to the game screen.
            link.send(StandInBoard.UART_TX, "14#GO*".getBytes());
            // idleFor moves the scheduler's clock forward by two seconds, so delayed tasks run as
            // well, not only the ones already due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            Fragment board = shown(host);
            assertEquals("NewBoardFragment", board.getTag());
            // the game screen replays the past game from its first move (ReplayWatchTest follows the moves)
            Field helper = BoardGamePresenter.class.getDeclaredField("boardHelper");
            helper.setAccessible(true);
            // Zero plies means the replay starts at the initial position and has not played any of
            // the game's four moves yet.
            assertEquals(0, ((BoardHelper) helper.get(((BaseBoardFragment) board).controller)).mGame.getTotalNumOfPlies());
        } finally {
            // This cleanup runs even if an assertion fails. It closes the screen, disconnects the
            // BleDeviceManager singleton and releases board state, so the next test does not find
            // a connected board.
            PositionJobsTest.close(screen);
            BleDeviceManager.getInstance().disconnect();
            shadowOf(Looper.getMainLooper()).idle();
            PositionJobsTest.releaseBoardState();
        }
    }

    @Test
    public void streamingAPositionGameLoadsItWhileTheBoardIsSetUp() throws Exception {
        PositionJobsTest.connectBoard();
        ActivityController<ScreenHost> screen = Robolectric.buildActivity(ScreenHost.class).setup();
        try {
            // gameType 7 with a position name sends streaming down the path where the board is
            // first set up to that position.
            holdGame("p1", 1_700_000_000_000L, 0, "1. d4 d5 2. c4 *", 7, "Queen's gambit");
            ScreenHost host = screen.get();
            host.getSupportFragmentManager().beginTransaction().replace(R.id.content_main, GameHistoryFragment.newInstance(0, me, "Me", true, true)).commitNow();
            RecyclerView list = host.findViewById(R.id.gamehistory);
            ScreenHost.waitFor(() -> list.getAdapter() != null && list.getChildCount() > 0);
            row(host, 0).findViewById(R.id.streambtn).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // the board is set up to the game's position, and the game is loaded for analysis
            assertNotNull(shown(host).getChildFragmentManager().findFragmentByTag("dialog"));
            Field game = AnalysisHelper.class.getDeclaredField("game");
            game.setAccessible(true);
            // AnalysisHelper is a singleton with a private game field. The PGN "1. d4 d5 2. c4"
            // has three plies: d4, d5 and c4.
            assertEquals(3, ((Game) game.get(AnalysisHelper.getInstance())).getTotalNumOfPlies());
        } finally {
            PositionJobsTest.close(screen);
            BleDeviceManager.getInstance().disconnect();
            shadowOf(Looper.getMainLooper()).idle();
            PositionJobsTest.releaseBoardState();
        }
    }

    @Test
    public void broadcastGameFromTheDatabaseOpensToWatch() throws Exception {
        Challenge live = new Challenge();
        live.setChallengeId("live1");
        live.setP1(new Player().setPlayerId("ann").setDisplayName("Ann"));
        live.setP2(new Player().setPlayerId("ben").setDisplayName("Ben"));
        live.setIsWhite(1);
        live.setChallengeCreateDate(System.currentTimeMillis());
        GameState state = new GameState();
        // Status 2 is the state the test gives the live game. The broadcast list is expected to
        // show it as one row.
        state.setStatus(2);
        live.setGameState(state);
        // The same game is written to two places: under broadcastlist/live1/Challenge, which feeds
        // the list, and at broadcast/live1.
        FirebaseDatabase.getInstance().getReference("broadcastlist").child("live1").child("Challenge").setValue(live);
        FirebaseDatabase.getInstance().getReference("broadcast").child("live1").setValue(live);
        ActivityController<ScreenHost> screen = Robolectric.buildActivity(ScreenHost.class).setup();
        try {
            ScreenHost host = screen.get();
            host.getSupportFragmentManager().beginTransaction().replace(R.id.content_main, new StreamGameFragment()).commitNow();
            // The list view may not exist until the fragment's views are built, so the test checks
            // that it is non-null before counting its rows.
            ScreenHost.waitFor(() -> host.findViewById(R.id.broadcastevent) != null
                    && ((RecyclerView) host.findViewById(R.id.broadcastevent)).getChildCount() == 1);
            View row = ((RecyclerView) host.findViewById(R.id.broadcastevent)).getChildAt(0);
            assertEquals("Ann", ((TextView) row.findViewById(R.id.whitename)).getText().toString());
            row.performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // Here the stream dialog is owned by the first child fragment of StreamGameFragment,
            // one level deeper than in the history tests.
            Fragment events = host.getSupportFragmentManager().findFragmentById(R.id.content_main).getChildFragmentManager().getFragments().get(0);
            DialogFragment dialog = (DialogFragment) events.getChildFragmentManager().findFragmentByTag("StreamGameDialog");
            dialog.getDialog().findViewById(R.id.play_now).performClick();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            Fragment board = shown(host);
            assertEquals("NewBoardFragment", board.getTag());
            // The board screen receives the game through its "gp" argument. Reading it back shows
            // which mode and players were handed over.
            com.dorvinex.chessapp.pojo.GamePlay play = board.getArguments().getParcelable("gp");
            assertEquals(15, play.mode);
            // Ann is p1 and white (isWhite 1), so Ben, as p2, is expected as black.
            assertEquals("Ben", play.black.displayName);
        } finally {
            // Only the screen is closed here, because this test connected no board.
            PositionJobsTest.close(screen);
        }
    }
}
