/*
 * Checks Glicko2.updateRating against the worked example in the Glicko-2 paper, where one rating
 * period has a win followed by two losses. The player object is changed in place, so the test
 * reads its new rating, deviation and volatility after the call.
 */
package com.dorvinex.chessapp.engine;

import org.junit.Test;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;

public class Glicko2Test {

    /** The worked example of the Glicko-2 paper: 1500/200/0.06 beats 1400/30, loses to 1550/100 and 1700/300. */
    @Test
    public void updatesRatingDeviationAndVolatilityAfterARatingPeriod() {
        Glicko2.Rating player = new Glicko2.Rating("1500", "200", "0.06");
        // The results list lines up with the opponents by index: 1.0 is the win over the 1400
        // player, and the two 0.0 values are the losses to the 1550 and 1700 players.
        Glicko2.updateRating(player, Arrays.asList(new Glicko2.Rating("1400", "30", "0.06"),
                new Glicko2.Rating("1550", "100", "0.06"), new Glicko2.Rating("1700", "300", "0.06")),
                Arrays.asList(1.0, 0.0, 0.0));
        // The tolerances follow the precision of the published figures: 0.01 for rating and
        // deviation, and 1e-7 for volatility, whose expected change is only about 0.000004.
        assertEquals(1464.05, player.getRating(), 0.01);
        assertEquals(151.52, player.getDeviation(), 0.01);
        assertEquals(0.059996, player.getVolatility(), 1e-7);
    }
}
