package com.dorvinex.chessapp.helper;

/**
 * Coins a game wins or loses: the stake for a win, minus the stake for a loss, nothing for a draw
 * or an unfinished game.
 */
public class CoinCalculator {

    /**
     * userResult: 1 win, -1 loss, 0 draw, other values unfinished.
     */
    public int calculate(int bet, int userResult, int mode, int plies) {
        if (userResult == 1) {
            return bet;
        } else if (userResult == -1) {
            return -bet;
        }
        return 0;
    }
}
