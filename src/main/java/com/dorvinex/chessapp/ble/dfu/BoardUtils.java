/*
 * Maps a Bluetooth scan result to a display name, a numeric type and a short code by testing
 * BoardUtil predicates in a fixed order. It also turns free-text names into one canonical label
 * and checks the location mode and fine-location permission. It keeps a list of boards already
 * connected, stored as a JSON array of names under "lastconnectedboard" in the default
 * SharedPreferences. saveConnectedBoard and removeConnectedBoard rewrite that list, and
 * shouldShowProductIntro reads it before recording the name it is asked about.
 */
package com.dorvinex.chessapp.ble.dfu;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;

import androidx.core.content.ContextCompat;

import java.util.regex.Pattern;

import no.nordicsemi.android.support.v18.scanner.ScanResult;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * util for getting board names
 */
public class BoardUtils {

    public static final String TAG = "d";

    /**
     * Tests isSelmeTecPro first, then isSwapBoard, then isNeoBoard, and a result for which two of
     * them hold takes the earlier one. Every other result gets the fallback name, whatever isGksx
     * returns.
     */
    public static String getBoardName(ScanResult msg) {
        String name = "Miko Chess";
        if (BoardUtil.isSelmeTecPro(msg)) {
            return "Selmetec Pro";
        } else if (BoardUtil.isSwapBoard(msg)) {
            name = "Miko Chess";
        } else if (BoardUtil.isNeoBoard(msg)) {
            name = "Miko Chess Neo";
        } else {
            BoardUtil.isGksx(msg);
            name = "Miko Chess Grand";
        }
        return name;
    }

    /**
     * Checks in a different order from getBoardName, with isNeoBoard ahead of isSwapBoard and
     * isSelmeTecPro. A result matching both isNeoBoard and isSelmeTecPro therefore gives 1 here
     * but the pro name there. 0 covers everything else.
     */
    public static int getBoardType(ScanResult msg) {
        if (BoardUtil.isNeoBoard(msg)) {
            return 1;
        }
        if (BoardUtil.isSwapBoard(msg)) {
            return 2;
        }
        if (BoardUtil.isSelmeTecPro(msg)) {
            return 3;
        }
        return 0;
    }

    /**
     * Uses the same order as getBoardName, but here isGksx decides the last branch. A result
     * matching none of the four predicates keeps the initial code.
     */
    public static String getBoardCode(ScanResult msg) {
        String name = "GKS";
        if (BoardUtil.isSelmeTecPro(msg)) {
            return "pro";
        } else if (BoardUtil.isSwapBoard(msg)) {
            name = "swap";
        } else if (BoardUtil.isNeoBoard(msg)) {
            name = "neo";
        } else if (BoardUtil.isGksx(msg)) {
            name = "gksx";
        }
        return name;

    }

    /**
     * The code of a board the app knows by its name, or null for other devices.
     */
    public static String getBoardTypeByAddress(ScanResult msg) {
        return BoardUtil.isSupportedBoard(msg) ? getBoardCode(msg) : null;
    }

    /**
     * Reads a flag from the default SharedPreferences and gives false when the key was never
     * stored.
     */
    public static boolean hasRegisteredBoard(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("isboardregistered", false);
    }

    /**
     * normalize board names a single structure
     */
    public static String normalizeBoardName(String providedName) {
        //make name lowercase
        if (null != providedName) {
            // A null name gives NONE. Lowercasing makes the match case-insensitive, and the first
            // match wins: "neo pro" gives SelmeTec Pro.
            String name = providedName.toLowerCase();
            // Check for "pro" using regex
            if (containsWord(name, "pro")) return "SelmeTec Pro";

            // Check for "neoz" using regex
            if (containsWord(name, "neoz")) return "SelmeTec NeoZ";

            // Check for "neo" using regex
            if (containsWord(name, "neo")) return "SelmeTec Neo";

            // Check for "swap" using regex
            if (containsWord(name, "swap")) return "SelmeTec SWAP";

            //match simple
            if (name.contains("gks")) return "GKS";
            //match kds
            if (containsWord(name, "kds")) return "KDS";

            // Check for "gksx" using regex
            if (containsWord(name, "gksx")) return "GKS";
        }

        // Reached for null and for names with no keyword. "kdsx" gives NONE because containsWord
        // needs a word boundary after "kds", yet the plain contains test for "gks" still accepts
        // "agks1".
        return "NONE";
    }

    /**
     * Wraps word in \b boundaries, so a keyword next to a letter, digit or underscore does not
     * count: "neo2" fails for "neo", but "neo-2" and "neo 2" match. word goes into the regex
     * unescaped, so callers pass plain letters. The pattern is compiled again on every call.
     */
    private static boolean containsWord(String input, String word) {
        // Build a regex pattern for whole word matching
        String regex = "\\b" + word + "\\b";
        Pattern pattern = Pattern.compile(regex);

        // Match the pattern against the input string
        return pattern.matcher(input).find();
    }

    /**
     * Gives false for a null context and when the LOCATION_MODE setting cannot be read. Any mode
     * other than off, such as battery saving, counts as enabled.
     */
    public static boolean isLocationEnabled(Context context) {
        if (context == null) return false;
        try {
            // Get the location mode using LOCATION_MODE setting
            int locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);

            // If the location mode is not LOCATION_MODE_OFF, location is enabled
            return locationMode != Settings.Secure.LOCATION_MODE_OFF;
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Only the fine permission counts, so a grant of coarse location alone yields false.
     */
    public static boolean hasLocationPermission(Context context) {
        if (context == null) return false;
        return ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED;
    }


    /**
     * Loads the stored name list, or an empty one when absent, and finds the last index whose
     * entry equals name. Only that entry is dropped, and the list is written back even when
     * nothing changed. name must be non-null once the list has entries. Stored text that is not a
     * JSON array throws JSONException, which is printed and leaves the preference untouched.
     */
    public static void removeConnectedBoard(String name, Context context) {
        SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(context);
        String boards = preferences.getString("lastconnectedboard", null);
        try {
            JSONArray arr = null;
            if (boards == null) {
                arr = new JSONArray();
            } else {
                arr = new JSONArray(boards);
            }
            Log.d(TAG, "saveConnectedBoard: = " + arr);
            int pos = -1;
            if (arr.length() > 0) {
                for (int i = 0; i < arr.length(); i++) {
                    if (name.equals((String) arr.get(i))) {
                        pos = i;
                    }
                }
            }

            if (pos >= 0) {
                arr.remove(pos);
            }
            SharedPreferences.Editor editor = PreferenceManager
                    .getDefaultSharedPreferences(context)
                    .edit();
            editor.putString("lastconnectedboard", arr.toString());
            editor.apply();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Appends name only when no entry equals it, so the list keeps first-connection order without
     * duplicates. Stored ["A"] plus "B" becomes ["A","B"], and saving "A" again rewrites ["A","B"]
     * unchanged. As in removeConnectedBoard, a parse failure is printed and nothing is written.
     */
    public static void saveConnectedBoard(Context context, String name) {
        SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(context);
        String boards = preferences.getString("lastconnectedboard", null);
        try {
            JSONArray arr = null;
            if (boards == null) {
                arr = new JSONArray();
            } else {
                arr = new JSONArray(boards);
            }
            Log.d(TAG, "saveConnectedBoard: = " + arr);
            boolean add = true;
            if (arr.length() > 0) {
                for (int i = 0; i < arr.length(); i++) {
                    if (name.equals((String) arr.get(i))) {
                        add = false;
                    }
                }
            }

            if (add) {
                arr.put(name);
            }
            SharedPreferences.Editor editor = PreferenceManager
                    .getDefaultSharedPreferences(context)
                    .edit();
            editor.putString("lastconnectedboard", arr.toString());
            editor.apply();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Decides from the list as it was before this call, then records name, so a second call for
     * the same name returns false. A null name returns true and saves nothing. With no stored list
     * the result is false. A list without name gives true, a list containing name gives false, and
     * unparsable text leaves true.
     */
    public static boolean shouldShowProductIntro(Context context, String name) {
        SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(context);
        String boards = preferences.getString("lastconnectedboard", null);
        boolean doShow = true;

        if (name != null) {
            try {
                if (boards != null) {
                    Log.d(TAG, "shouldShowProductIntro: = " + boards);
                    JSONArray arr = new JSONArray(boards);
                    Log.d(TAG, "shouldShowProductIntro: " + arr);
                    for (int i = 0; i < arr.length(); i++) {
                        if (name.equals((String) arr.get(i))) {
                            doShow = false;
                        }
                    }
                } else {
                    doShow = false;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            Log.d(TAG, "shouldShowProductIntro:  = " + doShow);
        }
        if (name != null) {
            saveConnectedBoard(context, name);
        }
        return doShow;
    }
}
