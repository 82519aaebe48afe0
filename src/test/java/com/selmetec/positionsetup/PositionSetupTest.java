/*
 * Robolectric tests of the position assets and of the path from the tabbed picker into the editor.
 * One test reads the opening and ending lists and the saved position array. The other opens the
 * ending tab in a bare Host activity, opens the first ending in the editor, places a piece, and
 * checks the game the editor hands to Host through GameCallbacks. Host keeps only the argument of
 * onEngineGameStart, and every other callback does nothing.
 */
package com.selmetec.positionsetup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.dorvinex.chessapp.pojo.EngineGamePlay;
import com.dorvinex.chessapp.ui.GameCallbacks;
import com.dorvinex.chessmoves.model.Challenge;
import com.dorvinex.chessapp.pojo.LocalChallenge;
import com.dorvinex.chessapp.pojo.VideoCallObj;
import com.dorvinex.common.controller.PgnParser;
import com.dorvinex.common.views.BaseBoardView;
import com.valledor.chess.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** The position lists, the tabbed picker and the position editor, as a user goes through them. */
@RunWith(RobolectricTestRunner.class)
public class PositionSetupTest {

    /** Hosts the screens in content_main and keeps the game the editor hands on. */
    public static class Host extends AppCompatActivity implements GameCallbacks {
        /**
         * Stays null until the editor's done button calls onEngineGameStart.
         */
        EngineGamePlay started;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            // The theme is set before super.onCreate so that the AppCompat views are built with
            // it.
            setTheme(R.style.AppTheme_NoActionBar);
            super.onCreate(savedInstanceState);
            FrameLayout content = new FrameLayout(this);
            // Screens are placed into content_main, so the bare container takes that id.
            content.setId(R.id.content_main);
            setContentView(content);
        }

        @Override public void onEngineGameStart(EngineGamePlay gamePlay, boolean ack) { started = gamePlay; }
        @Override public void onOpen() { }
        @Override public void onResume2() { }
        @Override public void onFinish() { }
        @Override public void onTextUpdate(String message) { }
        @Override public void onResultReceived(Bundle bundle, Intent intent) { }
        @Override public void onEngineGame(EngineGamePlay gamePlay) { }
        @Override public void onReset() { }
        @Override public void onLocalChallenge(LocalChallenge challenge) { }
        @Override public void onStateChanged(boolean connected, String state) { }
        @Override public void onDismiss() { }
        @Override public void onError(String err) { }
        @Override public void onMessage(String text) { }
        @Override public void onHide() { }
        @Override public void onConfirm(String confirm, boolean rate) { }
        @Override public void onChallenge(Challenge chal) { }
        @Override public void onVideoCall(VideoCallObj videoCallObj) { }
        @Override public void onNameUpdate(String id, String name) { }
    }

    private static void tap(View view, float x, float y) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        // Draining the main looper runs what the tap posts before the caller checks the board.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void positionListsComeFromTheAssets() {
        List<ChoosePosObject> openings = PositionUtil.getPositionList(RuntimeEnvironment.getApplication(), PositionUtil.POS_TITLE.opening);
        // The assets hold six openings, and Ruy Lopez is listed first.
        assertEquals(6, openings.size());
        assertEquals("Ruy Lopez", openings.get(0).getTitle());
        List<ChoosePosObject> endings = PositionUtil.getPositionList(RuntimeEnvironment.getApplication(), PositionUtil.POS_TITLE.ending);
        assertEquals("1K1k4/1P6/8/8/8/8/r7/2R5 w - - 0 1", endings.get(0).fen);
        // A fresh application has no saved positions, so the saved position array is empty.
        assertTrue(PositionUtil.getPositionArray(RuntimeEnvironment.getApplication()).isEmpty());
    }

    @Test
    public void pickAnEndingEditItAndPlayIt() {
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        host.getSupportFragmentManager().beginTransaction()
                .replace(R.id.content_main, ChoosePositionViewPager.newInstance(null, "ending")).commitNow();
        shadowOf(Looper.getMainLooper()).idle();

        // The ending tab opens first; tapping the first board opens it in the editor.
        ViewPager pager = host.findViewById(R.id.viewpager);
        // With ending as the argument, the pager opens on index 2.
        assertEquals(2, pager.getCurrentItem());
        // The ending grid is the page with four positions.
        RecyclerView endings = findGrid(pager, 4);
        assertEquals(4, endings.getAdapter().getItemCount());
        endings.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.boardView).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        PositionSetupFragment editor = (PositionSetupFragment) host.getSupportFragmentManager().findFragmentById(R.id.content_main);

        // Puts a black queen on h8 (top right).
        BaseBoardView board = editor.getView().findViewById(R.id.board_view);
        editor.getView().findViewWithTag("24").performClick();
        int s = board.squareSize;
        assertTrue(s > 0);
        // x = 7*s + s/2 is the centre of the last column and y = s/2 the centre of the top row, so
        // the tap hits h8, which is board index 7, and that square then holds the same code, 24,
        // as the tag clicked.
        tap(board, 7 * s + s / 2f, s / 2f);
        assertEquals(24, board.board[7]);

        editor.getView().findViewById(R.id.btn_done).performClick();
        // The edited game is handed on under the custom name and keeps the ending title.
        assertEquals(host.getString(R.string.custom), host.started.name);
        assertEquals("ending", host.started.title);
        // The first ending's top rank 1K1k4 becomes 1K1k3q: the four empty squares after the king
        // become three plus the queen on h8.
        assertEquals("1K1k3q/1P6/8/8/8/8/r7/2R5 w - - 0 1", parseFen(host.started.pgn));
    }

    /** The grid among the pager's pages that holds the given number of positions. */
    private static RecyclerView findGrid(ViewPager pager, int count) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            RecyclerView grid = pager.getChildAt(i).findViewById(R.id.gridview);
            if (grid != null && grid.getAdapter() != null && grid.getAdapter().getItemCount() == count) {
                return grid;
            }
        }
        throw new AssertionError("no grid of " + count);
    }

    /**
     * Parses the PGN the editor produced and returns its position as FEN; any parse exception is
     * wrapped in an AssertionError so the test fails with the cause attached.
     */
    private static String parseFen(String pgn) {
        try {
            return PgnParser.parse(pgn).getPosition().getFEN();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
