package com.selmetec.lichess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.Uri;
import android.os.Looper;

import com.dorvinex.chessmoves.model.Challenge;
import com.dorvinex.chessmoves.model.GameState;
import com.dorvinex.chessmoves.model.Player;
import com.google.gson.JsonParser;
import com.selmetec.lichess.lichessui.BotItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import standin.StandInServer;

/** Lichess: PKCE sign-in, the token check, the bot list, and a challenge to a bot that starts a game. */
@RunWith(RobolectricTestRunner.class)
public class LichessFlowTest {

    /**
     * Up to 100 rounds, each running 100 ms of fake main-looper time and sleeping 20 ms, so the
     * wait gives up after about 2 s of sleep.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        assertTrue("condition not met", condition.getAsBoolean());
    }

    @Test
    public void signsInListsBotsAndStartsAGameWithABot() throws Exception {
        StandInServer server = StandInServer.start();
        // The bot record that the bot list must return.
        server.hold("bot", JsonParser.parseString("{id:'maia1', username:'maia1'}").getAsJsonObject());
        Context context = RuntimeEnvironment.getApplication();

        // The user signs in on the lichess page, which sends the code to the redirect URI.
        String verifier = LichessLoginView.generateRandomCodeVerifier();
        // The code_challenge is derived from the verifier with S256, and the same verifier is sent
        // later in the token exchange.
        HttpURLConnection page = (HttpURLConnection) new URL(LichessUtil.getBaseUrl() + "oauth?code_challenge_method=S256&code_challenge="
                + LichessLoginView.generateCodeChallenge(verifier) + "&response_type=code&client_id=" + LichessUtil.getClientId()
                + "&redirect_uri=app://cb&state=s1&username=tester").openConnection();
        // Redirects are not followed, so the Location header that carries the code can be read.
        page.setInstanceFollowRedirects(false);
        String code = Uri.parse(page.getHeaderField("Location")).getQueryParameter("code");

        AtomicReference<String> token = new AtomicReference<>();
        new LichessOauthPresenterImpl(new LichessOauthContract.View() {
            public void setProgressIndicator(boolean active) {}
            public void onGotAccessToken(String accessToken) { token.set(accessToken); }
            public void onLichessAuthCodeReceived(String code) {}
            // Writing "failed" also ends the wait, and the equality check below then fails.
            public void onLichessLoginFailed() { token.set("failed"); }
        }, context).createAccessToken(LichessUtil.getClientId(), verifier, code, "app://cb");
        waitFor(() -> token.get() != null);
        // createAccessToken must also store the token in preferences.
        assertEquals(token.get(), LichessUtil.getAccessTokenFromPreference(context));

        List<String> events = new ArrayList<>();
        Player me = new Player().setPlayerId("p1").setDisplayName("Tester");
        LichessManager manager = LichessManager.getInstance();
        manager.setPlayerAndListener(me, new LichessManager.ILichessImpAction() {
            public void onTokenCreated() { events.add("token"); }
            public void onTokenCreationFailed() { events.add("failed"); }
            public void onTokenExpired() { events.add("expired"); }
            public void showNotif(Challenge challenge) {}
        });
        manager.initLcc(token.get());
        // A valid token is reported through onTokenCreated, which adds "token".
        waitFor(() -> events.contains("token"));

        List<BotItem> bots = manager.getOnlineBots();
        // The held bot must come first in the list.
        assertEquals("maia1", bots.get(0).getBotid());

        List<Challenge> received = new ArrayList<>();
        manager.setListener(new LichessManager.ILichessListener() {
            public void onLichessChallengeCancel(LichessClient.ACTIONS action, String error) { events.add(error); }
            public void onLichessChallengeReceived(Challenge challenge) { received.add(challenge); }
            public void onLichessGameState(GameState gameState) {}
        });
        Player bot = new Player().setPlayerId("maia1").setUserName("maia1");
        manager.createChallenge(me, bot, null, 0, 5, 3, false, true, false, 3, null, null);
        // Waits on the newest challenge delivered, and only once its game state is 2.
        waitFor(() -> !received.isEmpty() && received.get(received.size() - 1).getGameState().getStatus() == 2);
        Challenge game = received.get(received.size() - 1);
        assertNotNull(game.getChallengeId());
        assertEquals(16, (int) game.getChallengeType());
        assertEquals("maia1", game.getP2().getPlayerId());
        // The challenger plays white.
        assertEquals(me, game.getWhite());
        // The base time must be 300000 ms, which is five minutes.
        assertEquals(300000L, game.getClock().getBasetime());
        // Disconnects the singleton manager and stops the server so neither keeps running after
        // the test.
        manager.disconnect();
        server.stop();
    }
}
