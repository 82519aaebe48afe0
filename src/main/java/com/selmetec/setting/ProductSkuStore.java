package com.selmetec.setting;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The store items the player owns ("purchasedskus", comma separated, written by the purchase
 * flow) and the piece theme chosen among them ("selectedtheme").
 */
public class ProductSkuStore {

    /** Fill of the white and of the black pieces, by theme (PlayerSession order). */
    private static final String[][] PIECE_COLOURS = {
            {"#FFFFFF", "#202020"}, {"#F5E6C8", "#5A3A1E"}, {"#C0C0C0", "#000000"},
            {"#E8C872", "#7A1F1F"}, {"#FFB347", "#8B1A00"}};

    /** The piece fills of the selected theme: white's, then black's. */
    public static int[] getColors(Context context) {
        String[] colours = PIECE_COLOURS[PlayerSession.valueOf(getSelectedTheme(context)).ordinal()];
        return new int[]{Color.parseColor(colours[0]), Color.parseColor(colours[1])};
    }

    public static String getSelectedTheme(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("selectedtheme", PlayerSession.MODERN.name());
    }

    public static void setSelectedTheme(Context context, String theme) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("selectedtheme", theme).apply();
    }

    public List<String> getPurchasedSkus(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String skus = prefs.getString("purchasedskus", "");
        return skus.isEmpty() ? new ArrayList<String>() : new ArrayList<>(Arrays.asList(skus.split(",")));
    }
}
