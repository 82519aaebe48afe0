/*
 * Drives MainActivity under Robolectric through games against the engine, from the home screen's
 * play-with-AI entry or from a FEN position, through the settings and start screens, onto the
 * board screen and on to the game-over and coach screens. The helpers build on one another: home()
 * signs in a stored player and shows the home screen, playWithAi and settingsFromHome answer its
 * question, settingsForPosition jumps straight to the settings, and play() goes from the settings
 * to the board. The main looper only moves when idle(ms) advances it, so every click is followed
 * by a wait long enough for the screen change or clock tick that the next assertion reads. The
 * static controller set in home() is torn down by close() after each test.
 */
package com.dorvinex.chessapp.ui.boardscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.dorvinex.chessapp.helper.BoardHelper;
import com.dorvinex.chessapp.pojo.EngineGamePlay;
import com.dorvinex.chessapp.pojo.GameOverPojo;
import com.dorvinex.chessapp.ui.GameStartFragment;
import com.dorvinex.chessapp.ui.MainActivity;
import com.dorvinex.chessapp.ui.aftergame.GameOverFragment;
import com.dorvinex.chessapp.util.AppUtils;
import com.dorvinex.chessmoves.model.Player;
import com.dorvinex.common.util.PgnConverter;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;
import com.selmetec.analysis.ThreatAndHintService;
import com.selmetec.analysispro.ui.AnalysisFragment;
import com.selmetec.gamesetting.EngineGameSettingFragment;
import com.valledor.chess.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Set;

import standin.ScreenHost;
import standin.StandInServer;

/** A game against the engine (Debian stockfish), from the home screen's play-with-AI entry. */
@RunWith(RobolectricTestRunner.class)
public class EngineGameTest {

    /**
     * Set by home(), which every test reaches through one of the helpers, so close() always finds
     * a controller for the test that just ran.
     */
    private static ActivityController<MainActivity> screen;

    /** The board screen's receivers and engine go with the activity, not on into later tests. */
    @After
    public void close() {
        // Pause, stop and destroy run in the order Android uses, so the board screen's own
        // teardown runs before the next test starts; the short idle lets tasks posted during
        // teardown run too.
        screen.pause().stop().destroy();
        idle(100);
    }

    private static void idle(long ms) {
        // Advances the main looper's clock by ms and runs each task that falls due in that time.
        // Clocks and delayed screen changes only move through this, so a wait here counts as game
        // time (idle(3000) takes three seconds off a running clock).
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static Fragment current(MainActivity activity) {
        // The fragment now in the main content container, which is the screen the user is looking
        // at.
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_main);
    }

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** The home screen of a signed-in player. */
    private static MainActivity home() throws Exception {
        // The server is started before the sign-out, the database reset and the activity below, so
        // it is already running when any of them is used.
        StandInServer.start();
        // no account left signed in by another test: the stored player is the one signed in
        FirebaseAuth.getInstance().signOut();
        FirebaseDatabase.resetForTests();
        // Written with commit() rather than apply() so the value is stored before the activity is
        // built further down.
        prefs().edit().putBoolean("isappintroshown", true).commit();
        Player player = new Player().setPlayerId("ann").setDisplayName("Ann");
        player.setEmail("ann@example.com");
        // The stored player is the one the screens name; settingsChoicesAreSavedAndBuildTheGame
        // expects "Ann" as black's display name.
        AppUtils.setPlayer(RuntimeEnvironment.getApplication(), player);
        // the analysis service the board screen binds, as Android would bind it
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), ThreatAndHintService.class),
                Robolectric.buildService(ThreatAndHintService.class).create().get().onBind(null));
        // setup() takes the activity through create, start, resume and visible before the home
        // screen is awaited.
        screen = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = screen.get();
        // Calls the hidden ViewRootImpl method by reflection to mark the window as visible to the
        // app. The isShown() checks made in later tests depend on this visibility.
        ReflectionHelpers.callInstanceMethod(activity.getWindow().getDecorView().getViewRootImpl(), "dispatchAppVisibility",
                ReflectionHelpers.ClassParameter.from(boolean.class, true));
        // Waits until the home fragment has been added under its tag; the lookup at the start of
        // playWithAi depends on it.
        ScreenHost.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("HomeScreen") != null);
        return activity;
    }

    /** Home's play-with-AI entry, answered with "let's play" (BUTTON_POSITIVE) or "game settings". */
    private static MainActivity playWithAi(int answer) throws Exception {
        MainActivity activity = home();
        Fragment home = activity.getSupportFragmentManager().findFragmentByTag("HomeScreen");
        // The question appears as a dialog fragment under the tag "dialog" in the home fragment's
        // child manager, so the idle has to come before the lookup.
        home.getView().findViewById(R.id.playwithai).performClick();
        idle(100);
        DialogFragment ask = (DialogFragment) home.getChildFragmentManager().findFragmentByTag("dialog");
        ((AlertDialog) ask.getDialog()).getButton(answer).performClick();
        idle(100);
        return activity;
    }

    private static MainActivity settingsFromHome() throws Exception {
        // BUTTON_NEGATIVE is the "game settings" answer, which leads to the settings screen and
        // not to the start screen.
        MainActivity activity = playWithAi(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(current(activity) instanceof EngineGameSettingFragment);
        return activity;
    }

    /** The settings for a position made in the position editor (its "start" hands it on so). */
    private static MainActivity settingsForPosition(String fen) throws Exception {
        MainActivity activity = home();
        EngineGamePlay position = new EngineGamePlay();
        // The FEN becomes a PGN on the game object, the same form the position editor passes to
        // onEngineGameStart.
        position.pgn = PgnConverter.fenToPgn(fen);
        activity.onEngineGameStart(position, false);
        idle(100);
        return activity;
    }

    /** Play, the start screen, then the board screen. */
    private static BaseBoardFragment play(MainActivity activity) {
        // The play button is looked up from the activity, so this works both from the settings
        // screen and after a rematch. The 2000 ms covers the start screen handing over to the
        // board, and the extra 500 ms lets the board finish setting up.
        activity.findViewById(R.id.playgame).performClick();
        idle(2000);
        BaseBoardFragment board = (BaseBoardFragment) current(activity);
        idle(500);
        return board;
    }

    /** A tap on a square of the board view as the user sees it. */
    private static void tap(BaseBoardFragment board, String square) {
        // Squares are given in algebraic notation as the user sees them; ScreenHost.tap turns the
        // name into a touch on the board view.
        ScreenHost.tap(board.views.boardView, square);
        idle(50);
    }

    /**
     * A move is two taps: the first selects the piece, the second picks its target. An illegal
     * target leaves the FEN unchanged.
     */
    private static void move(BaseBoardFragment board, String from, String to) {
        tap(board, from);
        tap(board, to);
    }

    private static String fen(BaseBoardFragment board) {
        // Comparing this FEN before and after a tap shows whether a move was made, since the board
        // helper only changes on a legal move.
        return board.controller.boardHelper.getFEN();
    }

    private static int listed(BaseBoardFragment board) {
        RecyclerView.Adapter<?> adapter = board.views.recyclerView.getAdapter();
        // Returns 0 while no adapter has been set. The list holds one item per half-move, so e4
        // plus the engine's answer gives 2.
        return adapter == null ? 0 : adapter.getItemCount();
    }

    private static void click(View root, int id) {
        root.findViewById(id).performClick();
        idle(100);
    }

    /**
     * Each choice on the settings screen is saved to preferences and ends up on the game object
     * passed on to the next screen.
     */
    @Test
    public void settingsChoicesAreSavedAndBuildTheGame() throws Exception {
        MainActivity activity = settingsFromHome();
        EngineGameSettingFragment settings = (EngineGameSettingFragment) current(activity);
        View root = settings.getView();
        click(root, R.id.select_black);
        click(root, R.id.levelbutton);
        DialogFragment levels = (DialogFragment) settings.getChildFragmentManager().findFragmentByTag("dialog fragment");
        RecyclerView list = levels.getDialog().findViewById(R.id.selectlevel_scroll);
        // Adapter position 4 is the fifth level, and the preference assertion below shows it
        // stored as 5, so saved levels count from 1.
        list.findViewHolderForAdapterPosition(4).itemView.findViewById(R.id.levelTextLayout).performClick();
        levels.getDialog().findViewById(R.id.done).performClick();
        idle(100);
        // The level is saved when "done" is pressed in the dialog, before the game starts.
        assertEquals(5, prefs().getInt("sqfenginelevel", 0));
        click(root, R.id.gameclock);
        ((EditText) root.findViewById(R.id.custommin)).setText("1");
        ((EditText) root.findViewById(R.id.customsec)).setText("2");
        click(root, R.id.playgame);

        // The next screen receives the game under the "gp" argument. Because the user picked
        // black, the engine sits on white and carries the chosen difficulty, while black carries
        // the player's name.
        EngineGamePlay game = (EngineGamePlay) current(activity).getArguments().getParcelable("gp");
        assertEquals(1, game.mode);
        assertFalse(game.isUserWhite);
        assertEquals(5, game.white.difficulty);
        assertEquals(0, game.white.userType);
        assertEquals("Ann", game.black.displayName);
        // The custom clock is given in whole minutes and seconds and stored in milliseconds: "1"
        // minute becomes 60000 and "2" seconds become 2000.
        assertEquals(60000, game.clockConfig.basetime);
        assertEquals(2000, game.clockConfig.increment);
        assertTrue(prefs().getBoolean("sqfblackside", false));
        assertTrue(prefs().getBoolean("sqfgameclock", false));
    }

    private static GameOverPojo gameOver(MainActivity activity) {
        Fragment over = current(activity);
        // The message prints the fragment that was found, so a failure names the wrong screen.
        assertTrue(String.valueOf(over), over instanceof GameOverFragment);
        return over.getArguments().getParcelable("gameoverpojo");
    }

    /**
     * With saved clock preferences already in place, "let's play" skips the settings and shows the
     * start screen before the board.
     */
    @Test
    public void letsPlayStartsWithSavedSettingsNamesThePlayersThenOpensTheEngineBoard() throws Exception {
        // saved by the settings screen: a 5 minute game clock without increment
        prefs().edit().putBoolean("sqfgameclock", true).putInt("sqfselectedclock", 0).putInt("sqfbaseposition", 4).commit();
        MainActivity activity = playWithAi(DialogInterface.BUTTON_POSITIVE);
        View start = current(activity).getView();
        assertTrue(current(activity) instanceof GameStartFragment);
        // The user plays white and is shown as "you", while black, the engine, gets the AI icon.
        assertEquals(activity.getString(R.string.you), ((TextView) start.findViewById(R.id.whitePlayerName)).getText().toString());
        assertEquals(R.drawable.ic_play_with_ai_icon, shadowOf(((ImageView) start.findViewById(R.id.blackPlayerImage)).getDrawable()).getCreatedFromResId());
        assertEquals("05:00", ((TextView) start.findViewById(R.id.whitetime)).getText().toString());
        idle(2000);
        BaseBoardFragment board = (BaseBoardFragment) current(activity);
        assertTrue(board instanceof StandardBoardFragment);
        assertTrue(board.controller instanceof EngineBoardPresenter);
        // Black's clock still shows the full time on the board because white moves first and
        // black's clock has not started.
        assertEquals("05:00", board.views.blackTime.getText().toString());
    }

    /**
     * Stopping and restarting the activity on the start screen must not open the board twice, so
     * exactly one back-stack entry may be added.
     */
    @Test
    public void leavingTheAppOnTheStartScreenAndComingBackOpensOneBoardScreen() throws Exception {
        MainActivity activity = playWithAi(DialogInterface.BUTTON_POSITIVE);
        assertTrue(current(activity) instanceof GameStartFragment);
        int entries = activity.getSupportFragmentManager().getBackStackEntryCount();
        screen.pause().stop();
        idle(500);
        screen.start().resume();
        idle(3000);
        assertTrue(current(activity) instanceof BaseBoardFragment);
        assertEquals(entries + 1, activity.getSupportFragmentManager().getBackStackEntryCount());
    }

    /** Black rooks shown in white's row of captured pieces (pawn, knight, bishop, rook, queen). */
    private static int rooksTaken(BaseBoardFragment board) {
        // Reads the view's private counts array by reflection. Index 3 is the rook in the order
        // pawn, knight, bishop, rook, queen.
        return ((int[]) ReflectionHelpers.getField(board.views.capturedPieceView, "counts"))[3];
    }

    @Test
    public void onlyLegalMovesAreMadeListedAndPromotionAsksThePiece() throws Exception {
        // White has pawns on b7 and h2 and its king on e1; black has only a rook on a8 and its
        // king on h8. Against a full set one black rook is already missing, hence the count of 1.
        BaseBoardFragment board = play(settingsForPosition("r6k/1P6/8/8/8/8/7P/4K3 w - - 0 1"));
        String start = fen(board);
        assertEquals(1, rooksTaken(board));
        // e1 to e3 is a two-square king move, which is illegal, so the FEN must stay the same.
        move(board, "e1", "e3");
        assertEquals(start, fen(board));
        // The capture on a8 is a promotion: the picker is shown and nothing is played until a
        // piece is chosen.
        move(board, "b7", "a8");
        assertEquals(View.VISIBLE, board.views.promotionPieceView.getVisibility());
        assertEquals(start, fen(board));
        // the pieces are queen, rook, bishop, knight in the middle four of six cells
        View pieces = board.views.promotionPieceView;
        long t = SystemClock.uptimeMillis();
        // The picker has six equal cells. 0.75 of the width falls in cell 4 (0.75 × 6 = 4.5), the
        // last of the middle four (queen in cell 1 through knight in cell 4), so the knight is
        // picked. Down time and event time are both t and no meta keys are held.
        pieces.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, pieces.getWidth() * 0.75f, pieces.getHeight() / 2f, 0));
        idle(100);
        // what the promotion did, whether or not the engine has answered yet: a knight on a8, listed first
        assertTrue(fen(board), fen(board).startsWith("N"));
        // The moves list is read from index 0, which is the user's promotion, so the check holds
        // whether or not the engine has replied yet.
        assertEquals("bxa8=N", board.controller.moves.get(0).moveText);
        // counted against a full set: the black rook missing from the start plus the one taken
        assertEquals(2, rooksTaken(board));
    }

    /**
     * Choosing the game clock, then per-move timing, then the first of the other time boxes gives
     * each side 15 seconds per move.
     */
    @Test
    public void engineAnswersAndTheClockFlagsTheSideToMove() throws Exception {
        MainActivity activity = settingsFromHome();
        View root = current(activity).getView();
        click(root, R.id.gameclock);
        click(root, R.id.permove_button);
        click(root, R.id.otherbox1);
        BaseBoardFragment board = play(activity);
        assertEquals("00:15", board.views.blackTime.getText().toString());
        String before = board.views.whiteTime.getText().toString();
        idle(3000);
        // Compares only the seconds part of "mm:ss" (substring from index 3), which works because
        // a per-move clock stays below a minute; for example "00:15" becomes "00:12" after three
        // seconds.
        assertEquals(Integer.parseInt(before.substring(3)) - 3, Integer.parseInt(board.views.whiteTime.getText().toString().substring(3)));
        move(board, "e2", "e4");
        // The user's turn comes back only after the engine has played, so after this wait the list
        // holds two half-moves.
        ScreenHost.waitFor(() -> board.controller.boardHelper.isUserTurn());
        assertEquals(2, listed(board));
        // per move: each side has its 15 seconds again after its move
        assertEquals("00:15", board.views.whiteTime.getText().toString());
        // 16 seconds is longer than the 15 seconds per move, so white's clock runs out while it is
        // white's turn.
        idle(16000);
        GameOverPojo over = gameOver(activity);
        assertEquals(BoardHelper.TIME_OVER, over.subResult);
        assertEquals(-1, over.userResult);
    }

    @Test
    public void gameActionsEndOrLeaveTheGame() throws Exception {
        MainActivity activity = settingsFromHome();
        BaseBoardFragment board = play(activity);
        // The power button opens the action menu, which can abort or resign; it is looked up by
        // its tag.
        click(board.getView(), R.id.powerbtn);
        DialogFragment actions = (DialogFragment) board.getChildFragmentManager().findFragmentByTag("resign_game_dialog");
        assertEquals(View.VISIBLE, actions.getDialog().findViewById(R.id.abortgame).getVisibility());
        // no draw offer: nothing answers one in a game against the engine
        assertFalse(actions.getDialog().findViewById(R.id.draw).isShown());
        // Resigning takes the game to the game-over screen with RESIGN and the same userResult
        // that a lost flag gives.
        actions.getDialog().findViewById(R.id.resign_game).performClick();
        idle(500);
        GameOverPojo over = gameOver(activity);
        assertEquals(BoardHelper.RESIGN, over.subResult);
        assertEquals(-1, over.userResult);
    }

    @Test
    public void mateEndsTheGameAndRematchPlaysTheSameSettingsAgain() throws Exception {
        // Black's king on g8 is boxed in by its own f7, g7 and h7 pawns, so the rook move from a1
        // to a8 gives mate.
        MainActivity activity = settingsForPosition("6k1/5ppp/8/8/8/8/8/R5K1 w - - 0 1");
        click(current(activity).getView(), R.id.gameclock);
        BaseBoardFragment board = play(activity);
        move(board, "a1", "a8");
        idle(500);
        GameOverPojo over = gameOver(activity);
        assertEquals(BoardHelper.CHECKMATE, over.subResult);
        assertEquals(1, over.userResult);
        // the game has an id: its favourite reaches the backend under it
        assertNotNull(over.challengeId);
        click(current(activity).getView(), R.id.favicon);
        // The server that StandInServer.start() returns is read by reflection for its private
        // favourites set, which holds keys of the form challengeId plus ":p1" or ":p2".
        Set<String> favourites = ReflectionHelpers.getField(StandInServer.start(), "favourites");
        ScreenHost.waitFor(() -> favourites.contains(over.challengeId + (over.isFromP1 ? ":p1" : ":p2")));
        // Rematch goes back to the settings screen instead of straight to a board. Playing from
        // there gives a game with the user on white, a black difficulty of 1 and a 300000 ms base
        // time.
        click(current(activity).getView(), R.id.rematch);
        assertTrue(current(activity) instanceof EngineGameSettingFragment);
        BaseBoardFragment again = play(activity);
        assertTrue(again.controller.boardHelper.isUserWhite());
        assertEquals(1, again.controller.gamePlay.black.difficulty);
        assertEquals(300000, ((EngineGamePlay) again.controller.gamePlay).clockConfig.basetime);
    }

    /** On a 360x640dp phone the board is a square as wide as the screen, all on it, and no call views show. */
    @Test
    @Config(qualifiers = "w360dp-h640dp")
    public void boardFillsTheScreenWidthWithoutCallViews() throws Exception {
        // The @Config qualifier above sets the screen to 360dp by 640dp, and the board is measured
        // in that layout.
        MainActivity activity = playWithAi(DialogInterface.BUTTON_POSITIVE);
        idle(2000);
        BaseBoardFragment board = (BaseBoardFragment) current(activity);
        // This local screen is the window's decor view and hides the static controller of the same
        // name inside this method.
        View screen = activity.getWindow().getDecorView(), square = board.views.boardView;
        int[] at = new int[2];
        square.getLocationInWindow(at);
        assertEquals(screen.getWidth(), square.getWidth());
        assertEquals(square.getWidth(), square.getHeight());
        // at[1] is the board's top edge in the window, so top plus height must not pass the
        // window's bottom edge.
        assertTrue(at[1] + square.getHeight() <= screen.getHeight());
        assertFalse(board.views.callControls.isShown());
        assertFalse(board.views.overlayScreen.isShown());
    }

    private static int seconds(TextView clock) {
        // Turns "mm:ss" into seconds, for example "05:00" into 5 × 60 + 0 = 300, so values can be
        // compared across a minute boundary.
        String[] mmss = clock.getText().toString().split(":");
        return Integer.parseInt(mmss[0]) * 60 + Integer.parseInt(mmss[1]);
    }

    /** The action menu's pause (or, while paused, "play the game") button, the menu opened from the power button. */
    private static Button pauseButton(BaseBoardFragment board) {
        // The menu is opened afresh on each call. The same button reads pause while the game runs
        // and "play the game" while it is paused.
        click(board.getView(), R.id.powerbtn);
        return ((DialogFragment) board.getChildFragmentManager().findFragmentByTag("resign_game_dialog")).getDialog().findViewById(R.id.pausegame);
    }

    /** The action menu's pause covers the board and holds the clock; its "play the game" runs it again. */
    @Test
    public void pauseHoldsTheClockAndPlayRunsItAgain() throws Exception {
        MainActivity activity = settingsFromHome();
        click(current(activity).getView(), R.id.gameclock);
        BaseBoardFragment board = play(activity);
        // The clock is read only after the pause has taken effect. A move attempted while paused
        // must leave both the FEN and the clock unchanged for five seconds.
        pauseButton(board).performClick();
        idle(100);
        int paused = seconds(board.views.whiteTime);
        String start = fen(board);
        move(board, "e2", "e4");
        idle(5000);
        assertEquals(start, fen(board));
        assertEquals(paused, seconds(board.views.whiteTime));
        Button play = pauseButton(board);
        assertEquals(activity.getString(R.string.play_the_game), play.getText().toString());
        play.performClick();
        // The display shows whole seconds, so 3.5 seconds of running reads as exactly 3 seconds
        // less.
        idle(3500);
        assertEquals(paused - 3, seconds(board.views.whiteTime));
    }

    /** The engine's reply that comes while paused leaves both clocks held; "play the game" runs the user's. */
    @Test
    public void engineReplyWhilePausedKeepsTheClockHeld() throws Exception {
        MainActivity activity = settingsFromHome();
        click(current(activity).getView(), R.id.gameclock);
        BaseBoardFragment board = play(activity);
        // the engine's process is stopped, so it is still thinking until it is let go on
        long pid = ((Process) ReflectionHelpers.getField(ReflectionHelpers.getField(board.controller.boardHelper, "engine"), "process")).pid();
        // SIGSTOP freezes the engine, so its reply to e4 cannot arrive until SIGCONT. That way the
        // pause below is sure to land while the engine is still thinking.
        new ProcessBuilder("kill", "-STOP", "" + pid).start().waitFor();
        move(board, "e2", "e4");
        pauseButton(board).performClick();
        idle(100);
        int paused = seconds(board.views.whiteTime);
        new ProcessBuilder("kill", "-CONT", "" + pid).start().waitFor();
        // Once the engine has replied the user is to move, but the pause must still hold the
        // user's clock for the next three seconds.
        ScreenHost.waitFor(() -> board.controller.boardHelper.isUserTurn());
        idle(3000);
        assertEquals(paused, seconds(board.views.whiteTime));
        // While paused the same button resumes play, so the user's clock runs again.
        pauseButton(board).performClick();
        idle(3500);
        assertEquals(paused - 3, seconds(board.views.whiteTime));
    }

    /** e4, the engine's answer and resign: the game-over screen with its coach card (set on, from 2 half-moves). */
    private static MainActivity coachAfterAGame() throws Exception {
        // The coach settings are stored as strings before the activity starts, so the card is
        // already switched on when the game ends.
        prefs().edit().putString("chatgpt.key", "test-key").putString("chatgpt.enabled", "true").putString("chatgpt.minmoves", "1").commit();
        MainActivity activity = settingsFromHome();
        BaseBoardFragment board = play(activity);
        move(board, "e2", "e4");
        // Resigning only after both half-moves are listed makes the finished game hold e4 and the
        // engine's reply.
        ScreenHost.waitFor(() -> listed(board) == 2 && board.controller.boardHelper.isUserTurn());
        click(board.getView(), R.id.powerbtn);
        ((DialogFragment) board.getChildFragmentManager().findFragmentByTag("resign_game_dialog")).getDialog().findViewById(R.id.resign_game).performClick();
        idle(500);
        gameOver(activity);
        // isShown() only counts if the card and all its parents are visible.
        assertTrue(current(activity).getView().findViewById(R.id.chatgptcard).isShown());
        return activity;
    }

    /** A click on the coach card's question at the position: the coach screen's list of messages. */
    private static ViewGroup ask(MainActivity activity, int position) {
        ((RecyclerView) current(activity).getView().findViewById(R.id.gptquetions)).findViewHolderForAdapterPosition(position).itemView.performClick();
        idle(100);
        // The message list is the first child of the first child of the coach screen's root view,
        // so this depends on that layout's nesting.
        return (ViewGroup) ((ViewGroup) ((ViewGroup) current(activity).getView()).getChildAt(0)).getChildAt(0);
    }

    /** The text view in the list whose text holds the text, or null. */
    private static TextView shown(ViewGroup list, String text) {
        // Scans only the direct children for a TextView whose text contains the given text, and
        // returns the first one found. Returning null keeps the waitFor checks polling until the
        // message appears.
        for (int i = 0; i < list.getChildCount(); i++)
            if (list.getChildAt(i) instanceof TextView && ((TextView) list.getChildAt(i)).getText().toString().contains(text))
                return (TextView) list.getChildAt(i);
        return null;
    }

    /**
     * After the first question is answered and back is pressed, a second question must get its
     * answer on the new screen's own list.
     */
    @Test
    public void aSecondCoachQuestionAfterBackIsAnsweredOnItsOwnScreen() throws Exception {
        MainActivity activity = coachAfterAGame();
        ViewGroup first = ask(activity, 0);
        ScreenHost.waitFor(() -> shown(first, "2 half-moves read; the game ends with") != null);
        activity.onBackPressed();
        idle(100);
        ViewGroup second = ask(activity, 1);
        // the closed screen heard the second answer too and drew it without a context
        ScreenHost.waitFor(() -> shown(second, "You had White.") != null);
    }

    @Test
    public void coachMoveByMoveFollowUpOpensTheGameAnalysis() throws Exception {
        MainActivity activity = coachAfterAGame();
        // The analysis screen must receive the same game, matched by challengeId, as the game-over
        // screen.
        String game = gameOver(activity).challengeId;
        ViewGroup list = ask(activity, 0);
        ScreenHost.waitFor(() -> shown(list, "Please analyze my game move by move") != null);
        // The follow-up message is itself clickable and opens the move-by-move analysis of this
        // game.
        shown(list, "Please analyze my game move by move").performClick();
        idle(100);
        assertTrue(String.valueOf(current(activity)), current(activity) instanceof AnalysisFragment);
        assertEquals(game, ((GameOverPojo) current(activity).requireArguments().getParcelable("gameOverPojo")).challengeId);
    }
}
