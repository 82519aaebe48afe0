/*
 * Shows AppSettingFragment in a ScreenHost and checks two switches: the sound switch writes the
 * issoundenable preference, and the history-privacy switch reads and writes the player's
 * gamesPrivacy node in the database.
 */
package com.selmetec.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.preference.PreferenceManager;
import android.widget.Checkable;

import com.dorvinex.chessapp.util.AppUtils;
import com.dorvinex.chessmoves.model.Player;
import com.google.firebase.database.FirebaseDatabase;
import com.valledor.chess.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.ScreenHost;

@RunWith(RobolectricTestRunner.class)
public class AppSettingFragmentTest {

    @Test
    public void savesTheSoundSwitchAndKeepsHistoryPrivacyInTheDatabase() {
        Context context = RuntimeEnvironment.getApplication();
        // The player id set1 is the id in the users/set1/settings path that the fragment reads and
        // writes.
        AppUtils.setPlayer(context, new Player().setPlayerId("set1").setDisplayName("Set One"));
        FirebaseDatabase.resetForTests();
        // Written before the fragment is shown, so the history switch starts out checked from the
        // stored 1.
        FirebaseDatabase.getInstance().getReference("users/set1/settings/gamesPrivacy").setValue(1);
        ScreenHost host = ScreenHost.show(new AppSettingFragment());
        Checkable history = host.findViewById(R.id.historyprivacyswitch);
        assertTrue(history.isChecked());

        host.findViewById(R.id.soundswitch).performClick();
        // The preference defaults to true here, so false can only come from the click.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("issoundenable", true));

        host.findViewById(R.id.historyprivacyswitch).performClick();
        // The database returns whole numbers as Long, hence 0L.
        assertEquals(0L, ScreenHost.read("users/set1/settings/gamesPrivacy").getValue());
        assertFalse(history.isChecked());
    }
}
