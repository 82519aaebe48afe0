package com.selmetec.setting;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The store items the player owns ("purchasedskus", comma separated, written by the purchase
 * flow) and the piece theme chosen among them ("selectedtheme").
 */
public class ProductSkuStore {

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
