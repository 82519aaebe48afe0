/*
 * Robolectric tests for the settings screen, which the tests drive the way a user does: by
 * clicking list rows found through the preference screen's root adapter. Results are checked in
 * the default shared preferences, in the next activity started, and in the latest dialog.
 */
package com.dorvinex.chessapp.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ScrollView;

import com.dorvinex.common.ui.BoardThemeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The settings screen: preferences saved under their keys, the board theme chooser, the engine check. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    private static SettingsActivity start() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Idling lets the work posted during setup finish before any row is tapped.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Taps the preference's row in the list, as the user does. */
    private static void tap(SettingsActivity activity, String key) {
        // Each row is matched against findPreference by identity. If the key is missing, no row is
        // clicked, and the caller's assertion fails instead.
        ListAdapter adapter = activity.getPreferenceScreen().getRootAdapter();
        for (int i = 0; i < adapter.getCount(); i++)
            if (adapter.getItem(i) == activity.findPreference(key)) activity.getListView().performItemClick(null, i, i);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void savesAPreferenceAndTheChosenBoardTheme() {
        SettingsActivity activity = start();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        tap(activity, "key_coordinates");
        // The default passed to getBoolean is true, so this assertion only passes if the tap
        // stored false.
        assertFalse(prefs.getBoolean("key_coordinates", true));

        tap(activity, "key_color_chooser");
        // The theme row starts BoardThemeActivity, and the recorded intent is then used to build
        // that activity.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(BoardThemeActivity.class.getName(), intent.getComponent().getClassName());
        BoardThemeActivity themes = Robolectric.buildActivity(BoardThemeActivity.class, intent).setup().get();
        ScrollView scroll = (ScrollView) ((ViewGroup) themes.findViewById(android.R.id.content)).getChildAt(0);
        // the current scheme (2) comes first; the next one is scheme 0
        ((ViewGroup) scroll.getChildAt(0)).getChildAt(1).performClick();
        // Picking the second entry stores scheme 0 under "key_color". The chooser then finishes
        // itself.
        assertEquals(0, prefs.getInt("key_color", -1));
        assertTrue(themes.isFinishing());
    }

    @Test
    public void enablingTheEngineWithoutOneAsksToInstallIt() {
        SettingsActivity activity = start();
        tap(activity, "key_engine");
        // The box ends up on after two toggles, so this first tap turned it off, and no dialog
        // appeared.
        assertNull(ShadowDialog.getLatestDialog());
        tap(activity, "key_engine");
        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("key_engine", false));
        // Only turning the engine on, with no engine present, shows the dialog that asks the user
        // to install one.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
