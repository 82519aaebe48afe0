package com.dorvinex.common.play;

public class RangeLookup {
    /**
     *
     * Takes a sorted array of integers for the top value for each range
     *  and returns the index of element that value belongs to
     *
     * @param input the value to look up
     * @param sortedBenchmarks the sorted top values of the ranges
     * @return one more than the highest index whose value is below the input, or 1 if there is none
     */
    public static int lookup(int input, int[] sortedBenchmarks) {
        // Scans from the top, so the first match is the highest index below the input. With {10,
        // 20, 30}: 25 gives 2, 31 gives 3, 5 gives 1. An empty array also gives 1.
        int i = sortedBenchmarks.length -1;
        while (i >=0 ) {
            if (input > sortedBenchmarks[i]) {
                return i+1;
            }
            i--;
        }
        return 1;
    }
}
