/*
 * Preference screen loaded from the settings XML resource. Four toggles get click handlers that
 * return the result of checkPreference. The engine toggle also warns when it is enabled but
 * hasEngine finds neither engine. The colour entry opens BoardThemeActivity with fixed extras.
 */
package com.dorvinex.chessapp.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.valledor.chess.R;
import com.dorvinex.common.CommonUtils;
import com.dorvinex.common.StringConstants;
import com.dorvinex.common.ui.BoardThemeActivity;

import java.util.Map;

public class SettingsActivity extends PreferenceActivity {

    /**
     * Spell "SettingsActivity" and "Settings", turned into the two strings below.
     */
    public static final char[] ACTIVITY_TITLE_CHARS = { 'S', 'e', 't', 't', 'i', 'n', 'g','s', 'A', 'c', 't', 'i', 'v', 'i', 't', 'y'};
    public static final char[] TITLE_CHARS = {'S', 'e', 't', 't', 'i', 'n', 'g','s'};
    public static final String ACTIVITY_TITLE = new String(ACTIVITY_TITLE_CHARS);
    public static final String TITLE = new String(TITLE_CHARS);

    public static final String TAG = SettingsActivity.class.getSimpleName();

    /**
     * Reads the key's value from the whole preference map; String.valueOf turns a missing key into
     * "null". Whatever the value, the method returns false, so every handler built on it reports
     * false.
     */
    private boolean checkPreference(String prefKey) {
        //Retrieve a Map of all SharedPreferences
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        Map<String, ?> allPreferences = sp.getAll();
        String value = String.valueOf(allPreferences.get(prefKey));

        TextUtils.isEmpty(value);
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings);

        // findPreference returns null when a key is absent from the XML, and the chained call
        // would then throw; each key here must exist in R.xml.settings.
        findPreference("key_coordinates").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override

            public boolean onPreferenceClick(Preference preference) {
                return checkPreference("key_coordinates");
            }
        });

        findPreference("key_engine").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                //check engine available if engine enabled
                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(SettingsActivity.this);
                // Defaults to enabled when the preference has never been stored.
                boolean engEnabled = pref.getBoolean("key_engine", true);
                if(engEnabled && !hasEngine()) {
                    CommonUtils.showEngineMissing(SettingsActivity.this);
                }
                return checkPreference("key_engine");
            }
        });

        findPreference("key_auto_resize_board").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                return checkPreference("key_auto_resize_board");
            }
        });

        findPreference("key_board_sounds").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                return checkPreference("key_board_sounds");
            }
        });

        findPreference("key_color_chooser").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Starts the theme screen and returns false; the extras' values go to
                // BoardThemeActivity as they stand.
                Intent intent = new Intent(SettingsActivity.this, BoardThemeActivity.class);
                intent.putExtra("key_color", 2);
                intent.putExtra("key_sq_highlight", 0);
                intent.putExtra("isp", true);
                startActivity(intent);
                return false;
            }
        });
    }

    /**
     * Tries the primary engine first and the secondary only if the primary is unavailable; either
     * one is enough.
     */
    boolean hasEngine() {
        boolean x = CommonUtils.isEngineAvailable(this, new String(StringConstants.ENGINE_PRIMARY));
        if (!x) {
            x = CommonUtils.isEngineAvailable(this, new String(StringConstants.ENGINE_SECONDARY));
        }
        return x;
    }
}
