/*
 * Plain bean holding a player's coin and diamond counts, which WalletManager maps from database
 * snapshots. Unknown JSON fields are ignored, and a new wallet starts at zero.
 */
package com.squareoffnow.wallet.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A player's balance: coins and diamonds.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Wallet {

    private int coins;
    private int diamonds;

    public Wallet() {
    }

    public int getCoins() {
        return coins;
    }

    /**
     * No range check is done here; WalletManager clamps coins at zero.
     */
    public void setCoins(int coins) {
        this.coins = coins;
    }

    public int getDiamonds() {
        return diamonds;
    }

    public void setDiamonds(int diamonds) {
        this.diamonds = diamonds;
    }
}
