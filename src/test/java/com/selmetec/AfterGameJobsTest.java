package com.selmetec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.dorvinex.chessapp.pojo.GameOverPojo;
import com.dorvinex.chessapp.pojo.LocalPlayer;
import com.dorvinex.chessapp.ui.aftergame.GameOverFragment;
import com.dorvinex.chessapp.util.AppUtils;
import com.dorvinex.chessmoves.model.Player;
import com.google.firebase.auth.FirebaseAuth;
import com.google.gson.JsonObject;
import com.selmetec.ble.message.ErrorLogger;
import com.valledor.chess.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import standin.ScreenHost;
import standin.StandInServer;

/** The game-over screen: favourite, rating, analysis of a game without moves, and the uploads when it closes. */
@RunWith(RobolectricTestRunner.class)
public class AfterGameJobsTest {

    /** A private field of the stand-in server: what it holds. */
    @SuppressWarnings("unchecked")
    private static <T> T held(StandInServer server, String field) {
        try {
            Field f = StandInServer.class.getDeclaredField(field);
            f.setAccessible(true);
            // The cast is unchecked, so a wrong T shows up only as a ClassCastException where the
            // caller uses the value.
            return (T) f.get(server);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The last record of the kind that the stand-in server was sent, or null. */
    private static JsonObject last(StandInServer server, String kind) {
        Map<String, List<JsonObject>> records = held(server, "held");
        // Holds the map's monitor while reading, so the read is ordered with any writer that locks
        // the same map.
        synchronized (records) {
            List<JsonObject> list = records.get(kind);
            // A kind that was never sent and a kind with an empty list both give null, which lets
            // waitFor conditions test for the first arrival.
            return list == null || list.isEmpty() ? null : list.get(list.size() - 1);
        }
    }

    private static ScreenHost gameOver(String gameId, String pgn) {
        Context context = RuntimeEnvironment.getApplication();
        AppUtils.setPlayer(context, new Player().setPlayerId("me").setDisplayName("Me"));
        GameOverPojo pojo = new GameOverPojo();
        pojo.mode = 1;
        pojo.level = 1;
        pojo.challengeId = gameId;
        pojo.isUserWhite = true;
        pojo.isFromP1 = true;
        pojo.whitePlayer = new LocalPlayer();
        pojo.whitePlayer.playerId = "me";
        pojo.whitePlayer.displayName = "Me";
        pojo.blackPlayer = new LocalPlayer();
        pojo.blackPlayer.displayName = "Engine";
        pojo.pgn = pgn;
        return ScreenHost.show(GameOverFragment.newInstance(new ArrayList<>(), pojo, new ArrayList<>(), new ArrayList<>()));
    }

    @Test
    public void favouriteIconMarksTheGameOnTheBackend() throws Exception {
        StandInServer server = StandInServer.start();
        ScreenHost host = gameOver("fav1", "1. e4 e5 *");
        host.findViewById(R.id.favicon).performClick();
        Set<String> favourites = held(server, "favourites");
        ScreenHost.waitFor(() -> favourites.contains("fav1:p1"));
    }

    @Test
    public void starRatingReachesTheBackendWithTheSignedInUser() throws Exception {
        StandInServer server = StandInServer.start();
        // Creates a Firebase account, and that account becomes the current user whose uid the
        // report must carry.
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("rater@example.com", "secret1");
        ScreenHost host = gameOver("rate1", "1. e4 e5 *");
        host.findViewById(R.id.star4).performClick();
        // Also matches the gameid, so a gamereport with another game's id cannot satisfy the wait.
        ScreenHost.waitFor(() -> last(server, "gamereport") != null && last(server, "gamereport").get("gameid").getAsString().equals("rate1"));
        JsonObject report = last(server, "gamereport");
        // The fourth star must send a rating of 4.
        assertEquals(4, report.get("rating").getAsInt());
        assertEquals(FirebaseAuth.getInstance().getCurrentUser().getUid(), report.get("uid").getAsString());
    }

    @Test
    public void gameWithoutMovesCannotBeAnalysed() {
        // The PGN "*" is only a result marker with no moves, so the analyse tap must produce the
        // error_pgn toast.
        ScreenHost host = gameOver("nomoves", "*");
        host.findViewById(R.id.analyzebtn).performClick();
        assertEquals(host.getString(R.string.error_pgn), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void closingTheScreenUploadsTheErrorLog() throws Exception {
        StandInServer server = StandInServer.start();
        ScreenHost host = gameOver("log1", "1. e4 e5 *");
        ErrorLogger.getInstance().appendLog("board lost");
        // commitNow removes the fragment at once rather than on a later looper pass, and closing
        // the screen this way must trigger the log upload.
        host.getSupportFragmentManager().beginTransaction().remove(host.getSupportFragmentManager().getFragments().get(0)).commitNow();
        // the upload sets the writing flag; once done, the logger must be free to flush again
        ScreenHost.waitFor(() -> last(server, "errorlog") != null && !ErrorLogger.getInstance().writing);
        JsonObject log = last(server, "errorlog");
        // The upload is tagged with the player id that gameOver stored.
        assertEquals("me", log.get("playerId").getAsString());
        assertTrue(log.get("log").getAsString().contains("board lost"));
    }
}
