package com.selmetec.wallet;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.dorvinex.chessapp.helper.UrlHelper;
import com.dorvinex.chessmoves.model.Player;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.squareoffnow.wallet.model.Wallet;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The player's coins and diamonds, kept by the app's backend (UrlHelper.getBaseUrl()):
 * GET api/wallet?playerid= answers the Wallet as JSON; a POST there of {playerid, amount
 * (negative to debit), type (1 game result, 2 paid board help), reason, gameid} changes it and
 * answers the new Wallet. Calls run off the main thread; listeners hear back on the main thread,
 * and not at all when the call fails.
 */
public class WalletManager {
    private static final String TAG = "WalletManager";
    private static WalletManager instance;

    public interface WalletListener {
        void onWallet(Wallet wallet);
    }

    /** The name some callers use for WalletListener. */
    public interface WalletCallback extends WalletListener {
    }

    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ObjectMapper mapper = new ObjectMapper();
    private Player requestPlayer;
    private WalletListener requestListener;

    public static synchronized WalletManager getInstance() {
        if (instance == null) {
            instance = new WalletManager();
        }
        return instance;
    }

    /** Reads the wallet once. */
    public void fetchWallet(Player player, WalletListener listener, Context context) {
        call(player.getPlayerId(), null, listener);
    }

    /** Reads the wallet and keeps the listener, which refresh() tells again, until release(). */
    public void requestWallet(Player player, WalletListener listener, Context context) {
        requestPlayer = player;
        requestListener = listener;
        call(player.getPlayerId(), null, listener);
    }

    /** Reads the wallet again for the listener kept by requestWallet, if any. */
    public void refresh() {
        if (requestPlayer != null && requestListener != null) {
            call(requestPlayer.getPlayerId(), null, requestListener);
        }
    }

    public void release() {
        requestPlayer = null;
        requestListener = null;
    }

    public void credit(int amount, int type, Player player, Context context, String reason, WalletListener listener, String gameId) {
        call(player.getPlayerId(), change(player, amount, type, reason, gameId), listener);
    }

    public void debit(int amount, int type, Player player, Context context, String reason, WalletListener listener, String gameId) {
        call(player.getPlayerId(), change(player, -amount, type, reason, gameId), listener);
    }

    /** The name some callers use for debit. */
    public void deductPoints(int amount, int type, Player player, Context context, String reason, WalletListener listener, String gameId) {
        debit(amount, type, player, context, reason, listener, gameId);
    }

    private ObjectNode change(Player player, int amount, int type, String reason, String gameId) {
        return mapper.createObjectNode().put("playerid", player.getPlayerId()).put("amount", amount)
                .put("type", type).put("reason", reason).put("gameid", gameId);
    }

    /** GET the wallet when body is null, else POST the change; the reply goes to listener. */
    private void call(final String playerId, final ObjectNode body, final WalletListener listener) {
        executor.execute(() -> {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(UrlHelper.getBaseUrl() + "api/wallet?playerid="
                        + URLEncoder.encode(playerId, "UTF-8")).openConnection();
                if (body != null) {
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/json");
                    OutputStream out = connection.getOutputStream();
                    out.write(mapper.writeValueAsBytes(body));
                    out.close();
                }
                if (connection.getResponseCode() == 200) {
                    final Wallet wallet = mapper.readValue(UrlHelper.readBytes(connection.getInputStream()), Wallet.class);
                    if (listener != null) {
                        handler.post(() -> listener.onWallet(wallet));
                    }
                } else {
                    Log.w(TAG, "wallet call answered " + connection.getResponseCode());
                }
                connection.disconnect();
            } catch (IOException e) {
                Log.w(TAG, "wallet call failed", e);
            }
        });
    }
}
