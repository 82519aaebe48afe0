/*
 * Robolectric test of buying the middle-game position pack with wallet coins. The server prices
 * the pack at 500: with 400 coins the purchase is refused with a toast, and with 600 it succeeds,
 * leaving 100 coins and an ownership record held by the server.
 */
package com.selmetec.positionsetup;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.dorvinex.chessapp.util.AppUtils;
import com.dorvinex.chessmoves.model.Player;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;
import com.google.gson.JsonParser;
import com.valledor.chess.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.ScreenHost;
import standin.StandInServer;

/** A middle-game position pack bought with the coins of the player's wallet. */
@RunWith(RobolectricTestRunner.class)
public class PositionPackPurchaseTest {

    @Test
    public void packIsBoughtWithEnoughCoinsAndRefusedWithTooFew() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        StandInServer server = StandInServer.start();
        // The server holds the pack's price at 500, which the purchase calls below pass as well.
        server.hold("item", JsonParser.parseString("{sku:'com.selmetec.position.middle', price:500}").getAsJsonObject());
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("me@example.com", "secret1");
        AppUtils.setPlayer(context, new Player().setPlayerId("me").setDisplayName("Me"));
        FirebaseDatabase.getInstance().getReference("users/me/wallet/coins").setValue(400); // only a test fills a wallet
        MiddelPositionFragment grid = (MiddelPositionFragment) ScreenHost.show(MiddelPositionFragment.newInstance(null, null))
                .getSupportFragmentManager().findFragmentById(R.id.content_main);

        // 400 is less than 500, so the purchase is refused; idle lets the posted toast show.
        grid.onPurchaseAction(PositionUtil.POS_TITLE.middle, 500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(context.getString(R.string.insufficient_coin_for_position), ShadowToast.getTextOfLatestToast());

        FirebaseDatabase.getInstance().getReference("users/me/wallet/coins").setValue(600);
        grid.onPurchaseAction(PositionUtil.POS_TITLE.middle, 500);
        // The successful purchase finishes later than the click, so the test waits for its toast
        // instead of idling once.
        ScreenHost.waitFor(() -> context.getString(R.string.positions_purchase_success_msg).equals(ShadowToast.getTextOfLatestToast()));
        // 600 - 500 = 100, read back as a Long because the database returns whole numbers as Long.
        assertEquals(100L, ScreenHost.read("users/me/wallet/coins").getValue());
        java.util.Map<String, java.util.List<com.google.gson.JsonObject>> held = org.robolectric.util.ReflectionHelpers.getField(server, "held");
        // The owned list on the server records the buyer's id and the pack's sku.
        assertEquals("[{\"playerid\":\"me\",\"sku\":\"com.selmetec.position.middle\"}]", held.get("owned").toString()); // unlocked for me
        server.stop();
    }
}
