/*
 * Holds string constants only: nine patterns from "0#1*" to "0#9*", fifteen from "0#11*" to
 * "0#25*", a "sqf" tag, and sixteen product names built from four prefixes each joined to the same
 * four suffixes. nameFilters alone is not final, so the whole array can be replaced. The elements
 * of every array remain writable.
 */
package com.dorvinex.chessapp.ble.dfu;

public class DfuNameFilters {

    public static String[] nameFilters = new String[]{
            "0#1*",
            "0#2*",
            "0#3*",
            "0#4*",
            "0#5*",
            "0#6*",
            "0#7*",
            "0#8*",
            "0#9*"
    };

    public static final String[] extendedNameFilters = new String[]{
            "0#11*",
            "0#12*",
            "0#13*",
            "0#14*",
            "0#15*",
            "0#16*",
            "0#17*",
            "0#18*",
            "0#19*",
            "0#20*",
            "0#21*",
            "0#22*",
            "0#23*",
            "0#24*",
            "0#25*"
    };

    public static final CharSequence sqfTag = "sqf";

    public static final String[] productNames = new String[]{
            "SQFAST",
            "SQFCBT",
            "SQFTST",
            "SQFSL",

            "NeoAST",
            "NeoCBT",
            "NeoTST",
            "NeoSL",

            "SWAPAST",
            "SWAPCBT",
            "SWAPTST",
            "SWAPSL",


            "NBAST",
            "NBCBT",
            "NBTST",
            "NBSL"
    };

}
