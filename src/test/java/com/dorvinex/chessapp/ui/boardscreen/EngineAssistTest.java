/*
 * Robolectric tests for the face-to-face game on a connected board: hints and threats paid for
 * from the player's wallet, and undo lit on the board. faceToFace goes from a fresh sign-in
 * through the home screen's face-to-face entry and three dialogs to the board screen. It keeps the
 * activity controller and the board link in fields, and close uses them after each test to take
 * down the activity and the BleDeviceManager instance. Coin balances are read back from the
 * database through ScreenHost.read, and progress comes from idling the main looper or from polling
 * with real sleeps.
 */
package com.dorvinex.chessapp.ui.boardscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.dorvinex.chessapp.ble.dfu.BleDeviceManager;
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


import standin.BoardLink;
import standin.ScreenHost;
import standin.StandInBoard;
import standin.StandInServer;

/** The face-to-face game on the board (mode 11): paid hints and threats, and undo. */
@RunWith(RobolectricTestRunner.class)
public class EngineAssistTest {

    /**
     * Kept in a field so that close can end the activity's lifecycle. It stays null if faceToFace
     * fails before building it.
     */
    private ActivityController<MainActivity> screen;
    private BoardLink link;

    @After
    public void close() {
        // Runs pause, stop and destroy in lifecycle order on the activity that the test built.
        if (screen != null) screen.pause().stop().destroy();
        BleDeviceManager.getInstance().disconnect();
        // The 100 ms idle lets disconnect's posted work run before the instance is destroyed, so
        // the next test's getInstance returns a fresh manager.
        idle(100);
        BleDeviceManager.destroyInstance();
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 20000; !condition.getAsBoolean() && System.currentTimeMillis() < end; ) {
            idle(100);
            Thread.sleep(20);
        }
        assertTrue("condition not met", condition.getAsBoolean());
    }

    /** Home with the board connected, its face-to-face entry, the settings' play, then the board screen. */
    private BaseBoardFragment faceToFace() throws Exception {
        StandInServer.start();
        FirebaseAuth.getInstance().signOut();
        FirebaseDatabase.resetForTests();
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("isappintroshown", true)
                .putBoolean("ishowtoplaydialogshown", true).commit();
        Player player = new Player().setPlayerId("ann").setDisplayName("Ann");
        player.setEmail("ann@example.com");
        AppUtils.setPlayer(RuntimeEnvironment.getApplication(), player);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), ThreatAndHintService.class),
                Robolectric.buildService(ThreatAndHintService.class).create().get().onBind(null));
        link = new BoardLink("nb", "C0:FF:EE:00:00:03");
        link.connectManager(RuntimeEnvironment.getApplication());
        // The connection is checked before the activity is built, so the home screen starts with
        // the board already connected.
        assertTrue(BleDeviceManager.getInstance().isConnected());
        screen = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = screen.get();
        ReflectionHelpers.callInstanceMethod(activity.getWindow().getDecorView().getViewRootImpl(), "dispatchAppVisibility",
                ReflectionHelpers.ClassParameter.from(boolean.class, true));
        ScreenHost.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("HomeScreen") != null);
        Fragment home = activity.getSupportFragmentManager().findFragmentByTag("HomeScreen");
        home.getView().findViewById(R.id.facetofacelayout).performClick();
        idle(100);
        // All three dialogs use the "dialog" tag, each taking the previous one's place: a question
        // confirmed with yes, the game settings with the opponent's name and play, and a final
        // confirmation.
        DialogFragment ask = (DialogFragment) home.getChildFragmentManager().findFragmentByTag("dialog");
        ((AlertDialog) ask.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
        DialogFragment settings = (DialogFragment) home.getChildFragmentManager().findFragmentByTag("dialog");
        ((EditText) settings.getDialog().findViewById(R.id.opponame)).setText("Bob");
        settings.getDialog().findViewById(R.id.playgame).performClick();
        idle(100);
        DialogFragment start = (DialogFragment) home.getChildFragmentManager().findFragmentByTag("dialog");
        ((AlertDialog) start.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(2500);
        return (BaseBoardFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content_main);
    }

    private long coins() {
        Object value = ScreenHost.read("users/ann/wallet/coins").getValue();
        // A missing wallet counts as 0 coins. Casting to Number accepts either a Long or an
        // Integer value.
        return value == null ? 0 : ((Number) value).longValue();
    }

    @Test
    public void hintsCostTenPointsAndUndoLightsTheMovePairToTakeBack() throws Exception {
        BaseBoardFragment board = faceToFace();
        assertTrue(String.valueOf(board), board instanceof BoardFragment2);
        // Mode 11 is the face-to-face mode, as named in the class comment.
        assertEquals(11, board.controller.gamePlay.mode);
        View hint = board.getView().findViewById(R.id.hintbtn), threat = board.getView().findViewById(R.id.threatbtn);
        // an empty wallet: the engine's answer is not shown
        hint.performClick();
        // With an empty wallet the request still runs, and the progress bar goes away, but
        // moveText stays empty.
        await(() -> board.views.progressBar1.getVisibility() == View.GONE);
        assertEquals("", board.views.moveText.getText().toString());
        // Funds the wallet with 25 coins, so two paid requests of 10 coins each can succeed.
        FirebaseDatabase.getInstance().getReference("users/ann/wallet/coins").setValue(25);
        hint.performClick();
        await(() -> board.views.moveText.getText().length() > 0);
        idle(500);
        // a hint is a move of the side to move (white), a threat one of the other side
        assertTrue(board.views.moveText.getText().toString().matches("[a-h][12] to [a-h][34]"));
        assertEquals(15, coins());
        // moveText is cleared so that the following wait sees the threat's text rather than the
        // hint that is still shown.
        board.views.moveText.setText("");
        threat.performClick();
        await(() -> board.views.moveText.getText().length() > 0);
        idle(500);
        // A threat is a Black move from rank 7 or 8 to rank 5 or 6. It costs another 10 coins: 15
        // - 10 = 5.
        assertTrue(board.views.moveText.getText().toString().matches("[a-h][78] to [a-h][56]"));
        assertEquals(5, coins());
        // a move pair on the board, then undo: the board lights the way back of the last move
        for (String event : new String[]{"e2u", "e4d", "e7u", "e5d"}) {
            // Each event is a square followed by u for a lift or d for a drop, so the four events
            // play e2-e4 and then e7-e5.
            link.send(StandInBoard.MOVE, event.getBytes());
            idle(1000);
        }
        assertEquals(2, board.controller.boardHelper.mGame.getTotalNumOfPlies());
        board.getView().findViewById(R.id.undobtn).performClick();
        idle(1000);
        // Undo lights Black's last move in reverse, from e5 back to e7, for the player to take
        // back on the board.
        assertEquals("M:e5e7", link.board.leds);
    }
}
