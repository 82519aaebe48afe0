/*
 * An end-to-end Robolectric test of the board reset after an engine game played on a board
 * connected through BoardLink. It signs a player in, binds the hint service inside the process,
 * opens MainActivity, and starts a game against the AI from the home screen. It then plays one
 * move pair on the board, resigns, and presses reset on the game-over screen. Some answers arrive
 * from other threads, so progress is checked by polling with real sleeps, and the test ends once
 * the server's held map contains an "autoresetstats" entry.
 */
package com.dorvinex.chessapp.ui.aftergame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.os.Looper;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.dorvinex.chessapp.MyApplication;
import com.dorvinex.chessapp.helper.BoardHelper;
import com.dorvinex.chessapp.ui.MainActivity;
import com.dorvinex.chessapp.ui.boardscreen.BaseBoardFragment;
import com.dorvinex.chessapp.util.AppUtils;
import com.dorvinex.chessmoves.model.Player;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;
import com.selmetec.analysis.ThreatAndHintService;
import com.valledor.chess.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import chesspresso.Chess;
import chesspresso.move.Move;


import standin.BoardLink;
import standin.ScreenHost;
import standin.StandInServer;

/** After a game on a self-moving board, the reset button has the board put its pieces back. */
@RunWith(RobolectricTestRunner.class)
public class AutoResetTest {

    private static void idle(long ms) {
        // Moves the paused main looper's clock forward by ms and runs the tasks that fall due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls for at most 20 seconds of wall time. Each round advances the looper by 100 ms and
        // sleeps 20 ms of real time, so work on other threads can post its results.
        for (long end = System.currentTimeMillis() + 20000; !condition.getAsBoolean() && System.currentTimeMillis() < end; ) {
            idle(100);
            Thread.sleep(20);
        }
        // A final check makes a timeout fail with "condition not met" instead of returning
        // quietly.
        assertTrue("condition not met", condition.getAsBoolean());
    }

    @Test
    public void resetButtonPutsThePiecesBackAndTheBoardsOkEndsIt() throws Exception {
        StandInServer.start();
        FirebaseAuth.getInstance().signOut();
        // Auth and the database are reset after the server starts, so no sign-in or data from an
        // earlier test is seen.
        FirebaseDatabase.resetForTests();
        // Marks the intro as shown, so launching the app leads to the home screen.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("isappintroshown", true).commit();
        Player player = new Player().setPlayerId("ann").setDisplayName("Ann");
        player.setEmail("ann@example.com");
        AppUtils.setPlayer(RuntimeEnvironment.getApplication(), player);
        // The app's bindService to ThreatAndHintService is answered with the binder of a service
        // built in this process, so the hint service runs without being started separately.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), ThreatAndHintService.class),
                Robolectric.buildService(ThreatAndHintService.class).create().get().onBind(null));
        BoardLink link = new BoardLink("Swap", "C0:FF:EE:00:00:02");
        // The board is connected before MainActivity is built, so the home screen starts with a
        // board present.
        link.connectManager(RuntimeEnvironment.getApplication());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Calls the hidden dispatchAppVisibility(true) on the view root through reflection, so the
        // window counts as visible.
        ReflectionHelpers.callInstanceMethod(activity.getWindow().getDecorView().getViewRootImpl(), "dispatchAppVisibility",
                ReflectionHelpers.ClassParameter.from(boolean.class, true));
        ScreenHost.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("HomeScreen") != null);
        Fragment home = activity.getSupportFragmentManager().findFragmentByTag("HomeScreen");
        home.getView().findViewById(R.id.playwithai).performClick();
        idle(100);
        DialogFragment ask = (DialogFragment) home.getChildFragmentManager().findFragmentByTag("dialog");
        ((AlertDialog) ask.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The yes answer opens the board screen, which is given 2.5 seconds of looper time to
        // appear.
        idle(2500);
        BaseBoardFragment board = (BaseBoardFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content_main);
        // e2-e4 on the board; the engine answers
        BoardHelper helper = ReflectionHelpers.getField(board.controller, "boardHelper");
        link.board.move("e2e4");
        // After e2e4 the engine must answer, which leaves 2 plies in the game with the turn back
        // to the user.
        await(() -> helper.mGame.getTotalNumOfPlies() == 2 && helper.isUserTurn());
        // the user copies the engine's reply on the board
        Move reply = helper.mGame.getLastMove();
        // The reply is sent as its from-square followed by its to-square; a reply from e7 to e5,
        // for example, gives "e7e5".
        link.board.move(Chess.sqiToStr(reply.getFromSqi()) + Chess.sqiToStr(reply.getToSqi()));
        idle(1000);
        // The power button opens the resign dialog, and its resign entry ends the game, which
        // leads to the game-over screen.
        board.getView().findViewById(R.id.powerbtn).performClick();
        idle(100);
        DialogFragment actions = (DialogFragment) board.getChildFragmentManager().findFragmentByTag("resign_game_dialog");
        actions.getDialog().findViewById(R.id.resign_game).performClick();
        await(() -> activity.getSupportFragmentManager().findFragmentById(R.id.content_main) instanceof GameOverFragment);
        // Robolectric's running choreographer draws each next frame at once, moving its clock on; the
        // scroll bars of the game-over screen ask for frame after frame, so frames follow the looper
        ShadowChoreographer.setPaused(true);
        Fragment over = activity.getSupportFragmentManager().findFragmentById(R.id.content_main);
        // Tapping reset starts the board reset. The pressOk() that follows stands for the board's
        // final "ok".
        over.getView().findViewById(R.id.resetboard).performClick();
        // the person lets the board go: it is sent the moves, makes them, and its last "ok" ends the reset
        link.board.pressOk();
        MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
        // The application's boardResetDone flag is the signal the test waits on for the end of the
        // reset.
        await(() -> app.boardResetDone);
        // After the reset the board holds the starting position, compared as the piece-placement
        // field of a FEN string.
        assertEquals("rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR", link.board.position());
        // on to a new game: the game-over screen closes and reports the reset to the backend
        Map<String, List<?>> held = ReflectionHelpers.getField(StandInServer.start(), "held");
        over.getView().findViewById(R.id.playnewgame).performClick();
        await(() -> {
            synchronized (held) {
                return held.get("autoresetstats") != null;
            }
        });
    }
}
