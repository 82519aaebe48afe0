/*
 * Static helpers with no instance state. The shared state is the default SharedPreferences file:
 * the signed-in player as Gson JSON under "player", statistics under "gamecount", and the flags
 * and strings written by the pref methods. Many public methods are aliases that forward unchanged
 * to one implementation (log, logEvent, logScreenView, getPlayer, formatName, dpToPx, putBoolean),
 * so changing the implementation changes every alias. Analytics calls build a Bundle and pass it
 * to FirebaseAnalytics.
 */
package com.dorvinex.chessapp.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.TypedValue;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.dorvinex.chessapp.MyApplication;
import com.dorvinex.chessapp.helper.ApiKeyProvider;
import com.dorvinex.chessapp.pojo.GameCount;
import com.dorvinex.chessmoves.model.Player;
import com.dorvinex.common.CommonUtils;
import com.dorvinex.common.util.CrashLogger;
import com.dorvinex.common.util.PermissionUtils;
import com.dorvinex.fed.FedVO;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.FirebaseAuth;
import com.google.gson.Gson;
import com.selmetec.ble.commands.ProCommandSender;
import com.selmetec.ble.message.ErrorLogger;
import com.selmetec.pojo.GameInfoBase;
import com.squareoffnow.selmetec.model.AuthRequest;
import com.valledor.chess.R;

import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;

/**
 * App-wide helpers: logging, analytics events, the signed-in player kept in the default
 * preferences, preferences, network state and small conversions.
 */
public class AppUtils {
    private static final String TAG = "AppUtils";

    /** Receives the signed-in user's credentials once a fresh ID token is ready. */
    public interface AuthCallback {
        void onAuthRequest(AuthRequest request);
    }

    // Logging: Logcat plus the crash log breadcrumbs.
    public static void log(String message) {
        Log.d(TAG, message);
        // Every message goes to both sinks: Logcat under the AppUtils tag and the crash log
        // breadcrumbs.
        CrashLogger.getInstance().log(message);
    }

    public static void logDebug(String message) { log(message); }

    public static void logBreadcrumb(String message) { log(message); }

    /** Re-arms the error log file flush, which stays off once the log has been read for upload. */
    public static void initLog() {
        ErrorLogger.getInstance().setWriting(false);
    }

    /**
     * Sends an analytics event. params may be a map (each entry becomes a parameter), a single
     * value (sent as "value") or null.
     */
    public static void logEvent(Context context, String event, Object params) {
        Bundle bundle = new Bundle();
        // A map of any key and value types is accepted. String.valueOf turns a null key or value
        // into the text "null", and every value is sent as a string, so numbers reach analytics as
        // text.
        if (params instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) params).entrySet()) {
                bundle.putString(String.valueOf(entry.getKey()), String.valueOf(entry.getValue()));
            }
        } else if (params != null) {
            // Any other non-null object, for example the Integer 42, becomes the single parameter
            // value = "42". With null params the event goes out with an empty bundle.
            bundle.putString("value", String.valueOf(params));
        }
        FirebaseAnalytics.getInstance(context).logEvent(event, bundle);
    }

    public static void trackEvent(Context context, String event, Object params) { logEvent(context, event, params); }

    public static void logEventMap(Context context, String event, Object params) { logEvent(context, event, params); }

    public static void logAnalyticsEvent(Context context, String event, Object params) { logEvent(context, event, params); }

    public static void logEventWithProperties(Context context, String event, Object params) { logEvent(context, event, params); }

    public static void logEventParams(Context context, String event, Object params) { logEvent(context, event, params); }

    public static void logUserProperty(Context context, String name, String value) {
        FirebaseAnalytics.getInstance(context).setUserProperty(name, value);
    }

    public static void logScreenView(Context context, String screen, String screenClass) {
        Bundle bundle = new Bundle();
        // screen_name and screen_class are the standard Firebase parameter names for the
        // screen_view event.
        bundle.putString("screen_name", screen);
        bundle.putString("screen_class", screenClass);
        FirebaseAnalytics.getInstance(context).logEvent("screen_view", bundle);
    }

    public static void logScreen(Context context, String screen, String screenClass) { logScreenView(context, screen, screenClass); }

    public static void trackScreen(Context context, String screen, String screenClass) { logScreenView(context, screen, screenClass); }

    // The signed-in player, stored as JSON; null when nobody has signed in.
    public static Player getPlayer(Context context) {
        // Gson returns null for a null string, so a missing key gives null. The stored JSON must
        // match Player's fields as setPlayer wrote them.
        return new Gson().fromJson(prefs(context).getString("player", null), Player.class);
    }

    public static Player getCurrentPlayer(Context context) { return getPlayer(context); }

    /**
     * Uses the application instance as the context, so it works outside any activity.
     * MyApplication.instance must already be set.
     */
    public static Player getLocalPlayer() {
        return getPlayer(MyApplication.instance);
    }

    public static void setPlayer(Context context, Player player) {
        // apply() writes to disk in the background, but a getPlayer right after it sees the new
        // value. A null player is stored as the text "null", which getPlayer reads back as null.
        prefs(context).edit().putString("player", new Gson().toJson(player)).apply();
    }

    /** The player's game statistics kept under "gamecount"; all zero when none are stored. */
    public static GameCount getGameCount(Context context) {
        // The "{}" default makes Gson build a GameCount with default field values, so this never
        // returns null for a missing key.
        return new Gson().fromJson(prefs(context).getString("gamecount", "{}"), GameCount.class);
    }

    /** Nothing is delivered when no user is signed in or the token request fails. */
    public static void getAuthRequest(final AuthCallback callback) {
        final FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (user != null) {
            // getIdToken(true) forces a fresh token from the server instead of reusing a cached
            // one. The completion listener runs on the main thread.
            user.getIdToken(true).addOnCompleteListener(task -> {
                if (task.isSuccessful()) {
                    AuthRequest request = new AuthRequest();
                    request.setAuthToken(task.getResult().getToken());
                    request.setUid(user.getUid());
                    callback.onAuthRequest(request);
                }
            });
        }
    }

    public static void handleBoardTurnedOff(Context context, String playerId) {
        // Because this goes through logEvent, the player id travels as the single "value"
        // parameter. A null id sends the event without it.
        logEvent(context, "boardturnedoff", playerId);
    }

    public static void onBoardDisconnected(Context context, GameInfoBase gameInfo) {
        // A null gameInfo gives null params, so the event is sent with no value.
        logEvent(context, "boarddisconnected", gameInfo != null ? gameInfo.gameId : null);
    }

    /** Trims the name; shorten keeps only its first word, for the small board labels. */
    public static String formatName(String name, boolean shorten) {
        if (name == null)
            return "";
        name = name.trim();
        int space = name.indexOf(' ');
        // The name is trimmed first, so indexOf never finds a space at 0. For example, "  Anna
        // Maria " with shorten gives "Anna", and without shorten gives "Anna Maria". A one-word
        // name is returned whole.
        return shorten && space > 0 ? name.substring(0, space) : name;
    }

    public static String formatDisplayName(String name, boolean shorten) { return formatName(name, shorten); }

    public static float dpToPx(float dp, Context context) {
        // applyDimension multiplies by the screen density: 16 dp on a density-2.0 screen gives 32
        // px.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    public static float dpToPixels(float dp, Context context) { return dpToPx(dp, context); }

    public static int toSeconds(int minutes) {
        // For example, 5 minutes gives 300 seconds.
        return minutes * 60;
    }

    /** Result codes: 0 white wins, 1 draw, 2 black wins, 3 live game; others send nothing. */
    public static ProCommandSender.GameEvent toGameEvent(int result) {
        switch (result) {
            case 0: return ProCommandSender.GameEvent.white_win;
            case 1: return ProCommandSender.GameEvent.draw;
            case 2: return ProCommandSender.GameEvent.black_win;
            case 3: return ProCommandSender.GameEvent.liveGame;
            default: return null;
        }
    }

    // Preferences: the app's default shared preferences.
    private static SharedPreferences prefs(Context context) {
        // All pref helpers and the player and statistics storage share this one file and one key
        // namespace. A pref set under "player" or "gamecount" would replace the stored player or
        // statistics.
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static boolean getBooleanPref(Context context, String key, boolean def) {
        // SharedPreferences throws ClassCastException when the key holds a value that is not a
        // boolean.
        return prefs(context).getBoolean(key, def);
    }

    public static void putBoolean(String key, boolean value, Context context) {
        prefs(context).edit().putBoolean(key, value).apply();
    }

    public static void saveBoolean(String key, boolean value, Context context) { putBoolean(key, value, context); }

    /**
     * Only ever writes true. Use updateState or putBoolean to clear the flag.
     */
    public static void setFlag(Context context, String key) { putBoolean(key, true, context); }

    public static void updateState(Context context, String key, boolean state) { putBoolean(key, state, context); }

    public static String getPref(String key, Context context) {
        // Returns null when the key is absent.
        return prefs(context).getString(key, null);
    }

    public static void setPref(String key, String value, Context context) {
        prefs(context).edit().putString(key, value).apply();
    }

    public static void removePreference(String key, Context context) {
        prefs(context).edit().remove(key).apply();
    }

    public static int getInt(String key, Context context, int def) {
        // def is returned only when the key is absent.
        return prefs(context).getInt(key, def);
    }

    /** 0 when offline, 1 on Wi-Fi, 2 on any other network. */
    public static int getNetworkType(Context context) {
        // getActiveNetworkInfo is null when there is no default network. A network that exists but
        // is not yet connected also counts as offline.
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        if (info == null || !info.isConnected())
            return 0;
        // Any network type other than Wi-Fi, such as mobile data, gives 2.
        return info.getType() == ConnectivityManager.TYPE_WIFI ? 1 : 2;
    }

    public static boolean isNetworkAvailable(Context context) {
        return getNetworkType(context) != 0;
    }

    /** "1" beta, "2" test, anything else the main server. */
    public static String getServerMode(Context context) {
        // The value comes from ApiKeyProvider's "server.mode" setting, with "0" as the fallback.
        return ApiKeyProvider.getString("server.mode", "0");
    }

    public static String getLanguage(Context context) {
        // Takes the first locale of the resource configuration, for example "en".
        // Configuration.getLocales needs API 24.
        return context.getResources().getConfiguration().getLocales().get(0).getLanguage();
    }

    /**
     * From Android 12 on, missing Bluetooth and location permissions are requested with code 100
     * (answered in MainActivity.onRequestPermissionsResult) and false is returned.
     */
    public static boolean checkBlePermissions(Context context, AppCompatActivity activity) {
        // Before Android 12 (API 31) the Bluetooth scan and connect runtime permissions do not
        // exist, so nothing is requested.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S)
            return true;
        // Only the permissions not yet granted are requested. An empty result means all three are
        // held.
        String[] missing = PermissionUtils.filterUngranted(context, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION);
        if (missing.length == 0)
            return true;
        // The request is asynchronous. A false return means the caller should wait for the
        // permission result before using Bluetooth.
        ActivityCompat.requestPermissions(activity, missing, 100);
        return false;
    }

    public static int getBatteryIcon(Integer percent) {
        // percent is unboxed, so it must not be null. Values 20 and below show low, 21 to 60 show
        // half, and anything higher shows full. For example, 45 shows the half icon.
        return percent <= 20 ? R.drawable.battery_low : percent <= 60 ? R.drawable.battery_half : R.drawable.battery_full;
    }

    /** Play time left, estimated from a full charge lasting about ten hours. */
    public static String getRemainingTime(int percent) {
        int minutes = percent * 6;
        // Six minutes per percent. For example, 5 gives "30 min", 50 gives 300 minutes, shown as
        // "5 h 0 min", and 100 gives "10 h 0 min".
        return minutes < 60 ? minutes + " min" : minutes / 60 + " h " + minutes % 60 + " min";
    }

    public static void openLink(Activity activity, String url) {
        // startActivity throws ActivityNotFoundException when no installed app can open the URL.
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    public static void openInAppStore(Context context) { CommonUtils.openPlayStore(context); }

    /** Every ISO 3166 country, keyed by its English name. */
    public static Hashtable<String, FedVO> loadFedTable(Context context) {
        Hashtable<String, FedVO> table = new Hashtable<>();
        // getISOCountries gives two-letter codes. A code whose English name matches an earlier one
        // replaces that earlier entry in the table.
        for (String code : Locale.getISOCountries()) {
            FedVO fed = new FedVO();
            fed.ISO2 = code;
            fed.countryName = new Locale("", code).getDisplayCountry(Locale.ENGLISH);
            table.put(fed.countryName, fed);
        }
        return table;
    }
}
