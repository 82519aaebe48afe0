/*
 * Robolectric tests that drive several secondary screens: a two-sided clock, a test activity that
 * opens the game-over screen, web pages for puzzles and an event link, and coach questions about a
 * finished game. Most tests call StandInServer.start() first and read results back through
 * ScreenHost.read, so the checks cover both what a screen shows and what is written under database
 * paths. The coach tests configure the app through JVM system properties whose names start with
 * "chatgpt.", and clearSettings removes those properties after every test so that one test's key,
 * prompts or thresholds cannot reach the next. Both coach tests open the same finished game
 * through the helper showGameOverOfAWonGame.
 */
package com.dorvinex.chessapp.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.dorvinex.chessapp.pojo.GameOverPojo;
import com.dorvinex.chessapp.pojo.LocalPlayer;
import com.dorvinex.chessapp.test.TestActivity;
import com.dorvinex.chessapp.util.AppUtils;
import com.dorvinex.chessmoves.model.Player;
import com.google.firebase.database.DataSnapshot;
import com.dorvinex.chessapp.ui.aftergame.GameOverFragment;
import com.selmetec.chatgpt.ui.ChatGptQuestionFragments;
import com.selmetec.event.IchessEventFragment;
import com.selmetec.event.PuzzleWebFragment;
import com.selmetec.profile.ProfileFragment;
import com.valledor.chess.R;
import com.welrotor.TestClockActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;

import standin.ScreenHost;
import standin.StandInServer;

/** The test screens, the puzzle and event pages and the coach questions about a finished game. */
@RunWith(RobolectricTestRunner.class)
public class MoreScreensTest {

    @After
    public void clearSettings() {
        // Clears all four coach properties after each test. clearProperty on a key that was never
        // set does nothing, so tests that set only some of the keys still clean up correctly.
        for (String key : new String[] {"chatgpt.key", "chatgpt.prompts", "chatgpt.enabled", "chatgpt.minmoves"})
            System.clearProperty(key);
    }

    /** The index of the text view showing the text, or -1. */
    private static int indexOf(ViewGroup list, String text) {
        // Looks only at direct children, so text inside a nested group is not found. When the same
        // text appears twice, the first index wins.
        for (int i = 0; i < list.getChildCount(); i++)
            if (list.getChildAt(i) instanceof TextView && text.equals(((TextView) list.getChildAt(i)).getText().toString()))
                return i;
        // The coach tests compare the result with "> 0" rather than ">= 0", which also rules out
        // row 0, where the question sits.
        return -1;
    }

    @Test
    public void clockSideButtonsSwitchTheRunningClock() {
        // setup() runs create, start and resume, so the clock views exist before they are looked
        // up.
        TestClockActivity screen = Robolectric.buildActivity(TestClockActivity.class).setup().get();
        TextView white = screen.findViewById(R.id.whiteTm), black = screen.findViewById(R.id.blackTm);
        // Pressing white's button starts black's clock. After 3 seconds white still reads 10 : 00,
        // and black has lost those 3 seconds: 10:00 - 0:03 = 09:57.
        screen.findViewById(R.id.whiteBtn).performClick();
        // idleFor moves the paused main looper's clock forward and runs the tasks that fall due,
        // so the clock ticks without any real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals("10 : 00", white.getText().toString());
        assertEquals("09 : 57", black.getText().toString());
        // Black's button hands the running clock back to white. Two more seconds take white to 09
        // : 58, while black stays at 09 : 57.
        screen.findViewById(R.id.blackBtn).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("09 : 58", white.getText().toString());
        assertEquals("09 : 57", black.getText().toString());
    }

    @Test
    public void testActivityOpensTheGameOverScreenWithItsSampleGame() {
        StandInServer.start();
        // The player is stored before the activity is built, so the screen finds a signed-in
        // player.
        AppUtils.setPlayer(RuntimeEnvironment.getApplication(), new Player().setPlayerId("t1").setDisplayName("T"));
        TestActivity screen = Robolectric.buildActivity(TestActivity.class).setup().get();
        // The button is found by its tag, not by an id. The screen it opens is added
        // asynchronously, so the looper must idle before the fragment can be looked up.
        screen.getWindow().getDecorView().findViewWithTag("Game Over Screen").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Fragment gameOver = screen.getSupportFragmentManager().findFragmentByTag("gameoverfrag");
        assertNotNull(gameOver.getView());
        // The sample game arrives as the "gameoverpojo" parcelable argument with the challenge id
        // "chalID".
        assertEquals("chalID", ((GameOverPojo) gameOver.requireArguments().getParcelable("gameoverpojo")).challengeId);
    }

    @Test
    public void puzzleAndIchessPagesLoadTheirUrls() {
        StandInServer.start();
        // The URL is compared character for character with what the WebView loaded, so any
        // re-encoding of its query by the fragment would fail the check.
        String url = "https://puzzles.example/apps/puzzles/puzzle?from=app&uid=p1&email=p%40b.c&difficulty=1";
        ScreenHost host = ScreenHost.show(PuzzleWebFragment.Companion.newInstance(url, false));
        // The fragment's root view is the WebView itself, hence the cast. Its shadow records the
        // last URL handed to it.
        WebView web = (WebView) host.getSupportFragmentManager().findFragmentById(R.id.content_main).getView();
        assertEquals(url, shadowOf(web).getLastLoadedUrl());

        AppUtils.setPlayer(RuntimeEnvironment.getApplication(), new Player().setPlayerId("p1").setDisplayName("P"));
        // commit() writes synchronously, so the "ichesslink" value is stored before onIchessClick
        // reads it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("ichesslink", "https://ichess.example/event").commit();
        ProfileFragment profile = new ProfileFragment();
        ScreenHost profileHost = ScreenHost.show(profile);
        // The click handler is called directly instead of clicking a view. The page swap it starts
        // runs when the looper idles on the next line.
        profile.onIchessClick();
        shadowOf(Looper.getMainLooper()).idle();
        Fragment page = profileHost.getSupportFragmentManager().findFragmentById(R.id.content_main);
        assertTrue(page instanceof IchessEventFragment);
        assertEquals("https://ichess.example/event", shadowOf((WebView) page.getView()).getLastLoadedUrl());
    }

    @Test
    public void coachAnswersTheQuestionAndSavesTheAnswerAndFeedback() throws Exception {
        StandInServer.start();
        System.setProperty("chatgpt.key", "test-key");
        // no "chatgpt.prompts" setting: the game over screen's built-in questions
        ScreenHost host = showGameOverOfAWonGame("pid1", "cid1");
        RecyclerView questions = host.findViewById(R.id.gptquetions);
        // The coach card is visible because the helper turns the coach on and sets a move minimum
        // of 3, which this game of 4 white moves passes.
        assertEquals(View.VISIBLE, host.findViewById(R.id.chatgptcard).getVisibility());
        // A RecyclerView binds no rows until it is measured and laid out. Without these two calls
        // findViewHolderForAdapterPosition returns null. The 1000 by 200 box must be tall enough
        // for position 1 to be bound.
        questions.measure(0, 0);
        questions.layout(0, 0, 1000, 200);
        // Position 1 is the second built-in question. Its text becomes the first row of the
        // question screen, as checked below.
        questions.findViewHolderForAdapterPosition(1).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(host.getSupportFragmentManager().findFragmentById(R.id.content_main) instanceof ChatGptQuestionFragments);
        // The chat rows sit two levels inside the fragment's root view: the question first, then
        // the answer, then a row of feedback buttons.
        ViewGroup list = (ViewGroup) ((ViewGroup) ((ViewGroup) host.getSupportFragmentManager()
                .findFragmentById(R.id.content_main).getView()).getChildAt(0)).getChildAt(0);
        // The reply counts the 7 half-moves of the helper's PGN (1. e4 e5 2. Qh5 Nc6 3. Bc4 Nf6 4.
        // Qxf7#), names the last move, and gives the white side set by isUserWhite.
        String answer = "7 half-moves read; the game ends with Qxf7#. You had White.";
        // The answer arrives asynchronously, so the test waits for it instead of idling once. ">
        // 0" keeps the question row from matching.
        ScreenHost.waitFor(() -> indexOf(list, answer) > 0);
        assertEquals("Please suggest me improvement in my game", ((TextView) list.getChildAt(0)).getText().toString());
        DataSnapshot saved = null;
        // The saved answer is found by its message among the children under
        // textualanalysis/<challenge>/<player>, because the test does not know its key.
        for (DataSnapshot child : ScreenHost.read("textualanalysis/cid1/pid1").getChildren())
            if (answer.equals(child.child("message").getValue())) saved = child;
        assertNotNull(saved);

        // The row right after the answer holds the feedback buttons, and child 1 of that row is
        // taken as the yes button.
        Button yes = (Button) ((ViewGroup) list.getChildAt(indexOf(list, answer) + 1)).getChildAt(1);
        yes.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // A yes vote is stored as 1 in the likedislike field under the saved answer's own key.
        assertEquals(1L, ScreenHost.read("textualanalysis/cid1/pid1/" + saved.getKey() + "/likedislike").getValue());
    }

    /** The game over screen of a won 7 half-move game of the given player, with the coach on. */
    private static ScreenHost showGameOverOfAWonGame(String playerId, String challengeId) {
        // The player id set here must match the path that the coach tests read back.
        AppUtils.setPlayer(RuntimeEnvironment.getApplication(), new Player().setPlayerId(playerId).setDisplayName("P"));
        GameOverPojo game = new GameOverPojo();
        game.challengeId = challengeId;
        game.isUserWhite = true;
        game.whitePlayer = new LocalPlayer();
        game.blackPlayer = new LocalPlayer();
        // The PGN has 7 half-moves and ends in White's mate. Together with "1-0" and isUserWhite,
        // this makes the game a win for the user.
        game.pgn = "[Event \"?\"]\n[Result \"1-0\"]\n\n1. e4 e5 2. Qh5 Nc6 3. Bc4 Nf6 4. Qxf7# 1-0\n";
        System.setProperty("chatgpt.enabled", "true");
        System.setProperty("chatgpt.minmoves", "3");
        return ScreenHost.show(GameOverFragment.newInstance(new ArrayList<>(), game, null, null));
    }

    @Test
    public void coachFillsAPromptWhosePlaceholderIsFollowedByACommaWithColourAndMoves() throws Exception {
        StandInServer.start();
        System.setProperty("chatgpt.key", "test-key");
        // A single custom question whose prompt has two %s placeholders, the first of them
        // followed by a comma. Because it is the only question, it sits at position 0.
        System.setProperty("chatgpt.prompts", "[{\"key\": \"Review\", \"userquetion\": \"Review my game\","
                + " \"prompt\": \"I played as %s, review my game: %s\"}]");
        ScreenHost host = showGameOverOfAWonGame("pid2", "cid2");
        RecyclerView questions = host.findViewById(R.id.gptquetions);
        questions.measure(0, 0);
        questions.layout(0, 0, 1000, 200);
        questions.findViewHolderForAdapterPosition(0).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup list = (ViewGroup) ((ViewGroup) ((ViewGroup) host.getSupportFragmentManager()
                .findFragmentById(R.id.content_main).getView()).getChildAt(0)).getChildAt(0);
        // the colour fills the first placeholder and the moves the second
        ScreenHost.waitFor(() -> indexOf(list, "7 half-moves read; the game ends with Qxf7#. You had White.") > 0);
    }
}
