package com.selmetec.wallet;

import android.content.Context;

import com.dorvinex.chessmoves.model.Player;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.Transaction;
import com.google.firebase.database.ValueEventListener;
import com.squareoffnow.wallet.model.Wallet;

/**
 * The player's coin wallet, kept with the player's record (users/<id>/wallet). Coins are won and
 * lost with games and spent on hints and threats.
 */
public class WalletManager {
    private static WalletManager instance;
    private Player lastPlayer;
    private WalletListener lastListener;

    public interface WalletListener {
        void onWallet(Wallet wallet);
    }

    /** The name some callers use for WalletListener. */
    public interface WalletCallback extends WalletListener {
    }

    public static synchronized WalletManager getInstance() {
        if (instance == null) {
            instance = new WalletManager();
        }
        return instance;
    }

    private static DatabaseReference walletRef(Player player) {
        return FirebaseDatabase.getInstance().getReference("users").child(player.getPlayerId()).child("wallet");
    }

    /** Reads the wallet; an empty one when the player has none yet. */
    public void fetchWallet(Player player, final WalletListener listener, Context context) {
        lastPlayer = player;
        lastListener = listener;
        walletRef(player).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                Wallet wallet = snapshot.getValue(Wallet.class);
                if (listener != null) {
                    listener.onWallet(wallet != null ? wallet : new Wallet());
                }
            }

            @Override
            public void onCancelled(DatabaseError error) {
                if (listener != null) {
                    listener.onWallet(new Wallet());
                }
            }
        });
    }

    public void requestWallet(Player player, WalletListener listener, Context context) {
        fetchWallet(player, listener, context);
    }

    /** Reads the last asked wallet again for its listener. */
    public void refresh() {
        if (lastPlayer != null) {
            fetchWallet(lastPlayer, lastListener, null);
        }
    }

    public void release() {
        lastListener = null;
    }

    /**
     * Adds coins; type is the kind of entry (1 game result, 2 hint or threat), reason and
     * challengeId say what for. The listener, if any, gets the new wallet.
     */
    public void credit(int coins, int type, Player player, Context context, String reason, WalletListener listener, String challengeId) {
        change(coins, player, listener);
    }

    /** Takes coins off, down to zero at most. */
    public void debit(int coins, int type, Player player, Context context, String reason, WalletListener listener, String challengeId) {
        change(-coins, player, listener);
    }

    /** The name some callers use for debit. */
    public void deductPoints(int coins, int type, Player player, Context context, String reason, WalletListener listener, String challengeId) {
        debit(coins, type, player, context, reason, listener, challengeId);
    }

    private void change(final int coins, final Player player, final WalletListener listener) {
        final DatabaseReference ref = walletRef(player);
        ref.runTransaction(new Transaction.Handler() {
            @Override
            public Transaction.Result doTransaction(MutableData currentData) {
                Wallet wallet = currentData.getValue(Wallet.class);
                if (wallet == null) {
                    wallet = new Wallet();
                }
                wallet.setCoins(Math.max(0, wallet.getCoins() + coins));
                currentData.setValue(wallet);
                return Transaction.success(currentData);
            }

            @Override
            public void onComplete(DatabaseError error, boolean committed, DataSnapshot snapshot) {
                if (committed && listener != null) {
                    Wallet wallet = snapshot != null ? snapshot.getValue(Wallet.class) : null;
                    listener.onWallet(wallet != null ? wallet : new Wallet());
                }
            }
        });
    }
}
