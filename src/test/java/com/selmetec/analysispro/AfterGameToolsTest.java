package com.selmetec.analysispro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;

import com.dorvinex.chessapp.pojo.GameOverPojo;
import com.dorvinex.chessapp.ui.random.RandomGameFragment;
import com.dorvinex.chessapp.util.AppUtils;
import com.dorvinex.chessmoves.model.Challenge;
import com.dorvinex.chessmoves.model.GameState;
import com.dorvinex.chessmoves.model.Player;
import com.google.firebase.database.FirebaseDatabase;
import com.valledor.chess.R;
import com.selmetec.analysispro.ui.AnalysisFragment;
import com.selmetec.java.autoreset.AutoReset;
import com.selmetec.java.autoreset.FastAutoReset;
import com.selmetec.store.StoreFragment;
import com.selmetec.util.AnalysisService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.StandInServer;

/** Board reset plans, the analysis screen with the engine, the game report and the store. */
@RunWith(RobolectricTestRunner.class)
public class AfterGameToolsTest {

    /**
     * Polls up to 300 rounds. Each round runs main-looper tasks due within 100 ms of fake time,
     * then sleeps 20 ms of real time, so the wait gives up after about 6 s of sleep.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        // Checks again after the loop, so a condition that never held fails with "condition not
        // met".
        assertTrue("condition not met", condition.getAsBoolean());
    }

    @Test
    public void resetPlansBringEveryPieceHome() {
        // The position after e4 e5 Nf3 Nc6 has four pieces off their home squares: both e-pawns
        // and one knight of each side. That is why island one holds four moves.
        String fen = "r1bqkbnr/pppp1ppp/2n5/4p3/4P3/5N2/PPPP1PPP/RNBQKB1R w KQkq - 2 3";
        for (AutoReset reset : new AutoReset[]{new AutoReset(), new FastAutoReset()}) {
            List<List<AutoReset.Move>> moves = reset.computeResetMoves(fen);
            assertEquals(4, moves.get(0).size());
            // f3g1 brings the white knight from f3 back to g1.
            assertTrue(reset.buildIslandOne(moves).contains("f3g1"));
            // the fast boards are sent island two alone, so it holds every move
            assertEquals(reset instanceof FastAutoReset ? reset.buildIslandOne(moves) : "", reset.buildIslandTwo(moves));
        }
        // sides swapped: every piece has to wait for its square, so all of it is island two
        List<List<AutoReset.Move>> swapped = new AutoReset().computeResetMoves("RNBQKBNR/PPPPPPPP/8/8/8/8/pppppppp/rnbqkbnr w - - 0 1");
        // No piece has an empty home square to move into, so no move can go first.
        assertEquals(0, swapped.get(0).size());
        // Each of the 32 pieces stands on the wrong side, so there are at least 32 moves.
        assertTrue(swapped.get(1).size() >= 32);
    }

    @Test
    public void analysisScreenEvaluatesEveryPly() throws Exception {
        GameOverPojo pojo = new GameOverPojo();
        // Scholar's mate has eight plies, so eight scores are expected, and the last one follows
        // the mating move.
        pojo.pgn = "1. e4 e5 2. Qh5 Nc6 3. Bc4 Nf6 4. Qxf7# 1-0";
        pojo.isUserWhite = true;
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        AnalysisFragment fragment = AnalysisFragment.newInstance(new ArrayList<>(), pojo, false);
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        // scores is private. Reflection gives the fragment's live list, which grows as plies are
        // evaluated.
        Field field = AnalysisFragment.class.getDeclaredField("scores");
        field.setAccessible(true);
        @SuppressWarnings("unchecked") List<Float> scores = (List<Float>) field.get(fragment);
        waitFor(() -> scores.size() == 8);
        // The eighth score, after 4. Qxf7#, must be 100 within 0.01.
        assertEquals(100f, scores.get(7), 0.01f);
        // The first score, after 1. e4, must stay within 1.5 of zero.
        assertTrue(Math.abs(scores.get(0)) < 1.5f);
    }

    @Test
    public void gameReportReachesTheBackend() throws Exception {
        StandInServer.start();
        assertEquals(200, AnalysisService.postGameReport("p1", "g1", 1, 1, 4, "good game", null));
    }

    @Test
    public void storePurchaseEndsUnpaid() throws Exception {
        StandInServer.start();
        Context context = RuntimeEnvironment.getApplication();
        AppUtils.setPlayer(context, new Player().setPlayerId("p1"));
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        StoreFragment store = StoreFragment.newInstance();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, store).commitNow();
        android.view.ViewGroup root = (android.view.ViewGroup) store.getView();
        // Taps the third child of the store's root view. The flow must end with the "Purchase
        // cancelled" toast.
        root.getChildAt(2).performClick();
        waitFor(() -> "Purchase cancelled".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void onlineScreenListsOngoingGames() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        AppUtils.setPlayer(context, new Player().setPlayerId("me"));
        Challenge challenge = new Challenge();
        challenge.setChallengeId("c1");
        challenge.setP1(new Player().setPlayerId("me").setDisplayName("Me"));
        challenge.setP2(new Player().setPlayerId("op").setDisplayName("Opponent"));
        GameState state = new GameState();
        state.setStatus(2);
        challenge.setGameState(state);
        FirebaseDatabase.getInstance().getReference("challenges").child("c1").setValue(challenge);
        org.robolectric.android.controller.ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class);
        // The theme is set before setup because AppCompat views need an AppCompat theme when the
        // activity is created.
        controller.get().setTheme(R.style.AppTheme_NoActionBar);
        AppCompatActivity activity = controller.setup().get();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, RandomGameFragment.newInstance(null)).commitNow();
        // Passes once any TextView in the window shows the opponent's display name.
        waitFor(() -> hasText(activity.getWindow().getDecorView(), "Opponent"));
    }

    /**
     * Depth-first search of the view tree. contentEquals compares the CharSequence directly, and a
     * view that is not a ViewGroup and does not match ends in false.
     */
    private static boolean hasText(android.view.View view, String text) {
        if (view instanceof android.widget.TextView && text.contentEquals(((android.widget.TextView) view).getText())) return true;
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                if (hasText(((android.view.ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }
}
