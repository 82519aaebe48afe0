/*
 * Drives PlayerSearchTask synchronously and records what reaches its PlayerSearchCallback.
 * StandInServer is seeded with three player records, and a search for "Magn" must yield only the
 * full record p7. Pointing backend.url at a path with no data must then yield the error message
 * instead.
 */
package com.dorvinex.chessapp.async;

import android.content.Context;

import com.dorvinex.chessapp.util.PlayerSearchCallback;
import com.dorvinex.chessmoves.model.Player;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import standin.StandInServer;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class PlayerSearchTaskTest {
    /**
     * Both callbacks append here, so the index shows call order: the first search puts its list at
     * 0 and the failing one puts its message at 1.
     */
    private final List<Object> answers = new ArrayList<>();
    private final PlayerSearchCallback callback = new PlayerSearchCallback() {
        @Override
        public void onPlayersFound(ArrayList<Player> players) {
            answers.add(players);
        }

        @Override
        public void onSearchError(String message, Context context) {
            answers.add(message);
        }
    };

    private void search(String query) {
        PlayerSearchTask task = new PlayerSearchTask(callback, query, -1, "", "me", RuntimeEnvironment.getApplication());
        // Feeding doInBackground's result straight into onPostExecute runs the whole task on the
        // test thread with no executor, so answers is filled before search returns.
        task.onPostExecute(task.doInBackground());
    }

    @Test
    public void handsTheFoundPlayersOrTheErrorToTheCallback() {
        StandInServer server = StandInServer.start();
        server.hold("player", JsonParser.parseString("{playerId:'p7', userName:'magnus', displayName:'Magnus C', country:'NO', elo:2830, userType:1}").getAsJsonObject());
        // This record also begins with the query's letters but carries playerId 'me', the id
        // passed to the task, and the size-1 assertion expects it to be left out.
        server.hold("player", JsonParser.parseString("{playerId:'me', userName:'magnusfan'}").getAsJsonObject());
        server.hold("player", JsonParser.parseString("{playerId:'p8', userName:'hikaru'}").getAsJsonObject());
        search("Magn");
        List<?> found = (List<?>) answers.get(0);
        assertEquals(1, found.size());
        Player p = (Player) found.get(0);
        assertEquals("p7 magnus Magnus C NO 2830 1", p.getPlayerId() + " " + p.getUserName() + " " + p.getDisplayName()
                + " " + p.getCountry() + " " + p.getElo() + " " + p.getUserType());

        String base = System.getProperty("backend.url");
        // Appending a path segment sends the next search to a place the test expects to return no
        // data; restoring the base in finally keeps other tests on it.
        System.setProperty("backend.url", base + "nothing/");
        try {
            search("Magn");
        } finally {
            System.setProperty("backend.url", base);
        }
        assertEquals("null data", answers.get(1));
    }
}
