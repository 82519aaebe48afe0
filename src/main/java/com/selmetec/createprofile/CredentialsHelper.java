/*
 * Tells whether both the "chesscomusername" and "chesscompass" values are stored in the app's
 * default shared preferences.
 */
package com.selmetec.createprofile;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class CredentialsHelper {
    public static boolean hasChessComCredentials(Context context){
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String username = preferences.getString("chesscomusername",null);
        String password = preferences.getString("chesscompass", null);

        // An absent key reads as null and makes the result false; only when both are present is it
        // true.
        return !(username == null || password == null);
    }
}
