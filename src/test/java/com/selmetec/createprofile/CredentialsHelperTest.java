/*
 * Checks that CredentialsHelper.hasChessComCredentials, reading the default shared preferences,
 * becomes true only once both "chesscomusername" and "chesscompass" hold values, and not after the
 * username alone.
 */
package com.selmetec.createprofile;

import android.content.Context;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CredentialsHelperTest {

    @Test
    public void trueOnlyWhenUsernameAndPasswordAreStored() {
        Context context = RuntimeEnvironment.getApplication();
        assertFalse(CredentialsHelper.hasChessComCredentials(context));
        // commit() writes synchronously, so the next check already sees the value.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("chesscomusername", "ann").commit();
        assertFalse(CredentialsHelper.hasChessComCredentials(context));
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("chesscompass", "secret").commit();
        assertTrue(CredentialsHelper.hasChessComCredentials(context));
    }
}
