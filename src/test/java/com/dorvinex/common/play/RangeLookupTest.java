/*
 * Checks RangeLookup.lookup with tops 10, 20 and 30 at three values: one inside the ranges, one
 * above the last top and one below the first.
 */
package com.dorvinex.common.play;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class RangeLookupTest {

    @Test
    public void givesTheRangeOfTheCommentsExamples() {
        int[] tops = {10, 20, 30};
        assertEquals(2, RangeLookup.lookup(25, tops));
        assertEquals(3, RangeLookup.lookup(31, tops));
        assertEquals(1, RangeLookup.lookup(5, tops));
    }
}
