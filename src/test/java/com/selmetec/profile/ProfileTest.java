/*
 * Drives MainActivity under Robolectric to check the profile tab end to end. Each test starts a
 * StandInServer, resets the database and the LocalBroadcastManager singleton, signs up a Firebase
 * user and stores a Player through AppUtils before building the activity, because the screens read
 * that state as they start. The first test seeds a photo, a rating, games and friends, checks what
 * the profile shows, opens each menu row and logs out. The second links a lichess token and checks
 * that only a confirmed sign-out removes it.
 */
package com.selmetec.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dorvinex.chessapp.history.GameHistoryFragment;
import com.dorvinex.chessapp.pojo.User;
import com.dorvinex.chessapp.signup.SignupActivity;
import com.dorvinex.chessapp.ui.MainActivity;
import com.dorvinex.chessapp.util.AppUtils;
import com.dorvinex.chessmoves.model.Player;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;
import com.google.gson.JsonParser;
import com.selmetec.lichess.LichessUtil;
import com.selmetec.setting.AppSettingFragment;
import com.selmetec.setting.BoardSettingsFragment2;
import com.selmetec.home.UserConfigManager;
import com.valledor.chess.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Base64;
import java.util.Map;

import standin.ScreenHost;
import standin.StandInServer;

/** The profile screen, opened from the home screen's profile tab. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private StandInServer server;

    /**
     * Runs after each test: stops the server that test started and clears UserConfigManager's
     * static instance, so the next test's home screen builds its config afresh.
     */
    @After
    public void release() {
        server.stop();
        // the home screen's user config is kept for the process
        ReflectionHelpers.setStaticField(UserConfigManager.class, "instance", null);
    }

    /**
     * Runs every task queued on the main looper, so work posted by a click (fragment transactions,
     * dialogs) has finished before the next lookup or assertion.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void profileShowsThePlayerOpensItsRowsAndLogsOut() throws Exception {
        server = StandInServer.start();
        FirebaseDatabase.resetForTests();
        // LocalBroadcastManager keeps its singleton in this static field; clearing it makes the
        // next getInstance build one for this test's application.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("ann@profile.test", "secret1");
        // The user is read right after sign-up, so sign-up must have completed by the time it
        // returns; otherwise getCurrentUser() is null here.
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        // the photo the player uploaded before
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // An 8x8 PNG: the photo wait below checks for width 8, which tells the loaded upload apart
        // from any other drawable.
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        // Uploads the PNG's Base64 text as ann.png for this player; the Player's photo URL names
        // the same file under images/, and the 200 check makes a refused upload fail here rather
        // than at the photo wait.
        HttpURLConnection upload = (HttpURLConnection) new URL(server.baseUrl() + "api/imageupload?playerid=" + uid + "&filename=ann.png").openConnection();
        upload.setDoOutput(true);
        upload.getOutputStream().write(Base64.getEncoder().encode(png.toByteArray()));
        assertEquals(200, upload.getResponseCode());
        Player player = new Player().setPlayerId(uid).setDisplayName("Ann Lee").setUserName("ann")
                .setPhotoUrl(server.baseUrl() + "images/ann.png");
        player.setEmail("ann@profile.test");
        AppUtils.setPlayer(app, player);
        User user = new User();
        user.setPlayerinfo(player);
        FirebaseDatabase.getInstance().getReference("users").child(uid).setValue(user);
        server.hold("player", JsonParser.parseString("{playerId:'" + uid + "', elo:1450}").getAsJsonObject());
        // Two games with this player as p1 and isP1White 1, differing only in result (0 and 1);
        // with the held elo of 1450, the profile is expected to show 1450, one win, no loss and
        // one draw.
        server.hold("game", JsonParser.parseString("{gameid:'g1', p1:{playerId:'" + uid + "'}, p2:{playerId:'bob'}, isP1White:1, result:0}").getAsJsonObject());
        server.hold("game", JsonParser.parseString("{gameid:'g2', p1:{playerId:'" + uid + "'}, p2:{playerId:'bob'}, isP1White:1, result:1}").getAsJsonObject());
        // Two friend entries that differ only in friendStatus; the expected friend count of 1
        // means only one of them is counted.
        FirebaseDatabase.getInstance().getReference("friends").child(uid).setValue(Map.of(
                "bob", Map.of("playerId", "bob", "friendStatus", 1), "cy", Map.of("playerId", "cy", "friendStatus", 0)));
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("macid", "C0:FF:EE:00:00:01").commit();

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Calls the hidden ViewRootImpl.dispatchAppVisibility(true) through reflection to mark the
        // activity's window visible, as a shown window would be.
        ReflectionHelpers.callInstanceMethod(main.getWindow().getDecorView().getViewRootImpl(), "dispatchAppVisibility",
                ReflectionHelpers.ClassParameter.from(boolean.class, true));
        // the home screen loads the stats the profile shows
        ScreenHost.waitFor(() -> AppUtils.getGameCount(app).playedCnt == 2);
        main.findViewById(R.id.bottomprofile).performClick();
        idle();
        View profile = main.getSupportFragmentManager().findFragmentById(R.id.content_main).getView();
        assertEquals("Ann Lee", text(profile, R.id.displayname));
        ImageView photo = profile.findViewById(R.id.userimage);
        // The photo arrives asynchronously, so the test polls until the drawable holds the
        // 8-pixel-wide uploaded bitmap.
        ScreenHost.waitFor(() -> ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth() == 8);
        assertEquals("@ann", text(profile, R.id.username));
        assertEquals("1450 1 0 1", text(profile, R.id.elorating) + " " + text(profile, R.id.woncount) + " "
                + text(profile, R.id.lostcount) + " " + text(profile, R.id.drawncount));
        assertEquals("1", text(profile, R.id.friendcount));
        assertEquals(app.getString(R.string.not_linked), text(profile, R.id.lichesslogintext));

        // the menu rows: board center, history, support, settings, terms, privacy
        Object[] opens = {BoardSettingsFragment2.class, GameHistoryFragment.class, Intent.ACTION_CHOOSER, AppSettingFragment.class,
                Intent.ACTION_VIEW, Intent.ACTION_VIEW};
        for (int row = 0; row < opens.length; row++) {
            // Looked up on each pass: after going back, the profile fragment's view is rebuilt, so
            // a RecyclerView held from an earlier pass would be detached.
            RecyclerView rows = main.findViewById(R.id.recyclerview);
            // findViewHolderForAdapterPosition returns null for a row that is not laid out, so all
            // six rows must be on screen.
            rows.findViewHolderForAdapterPosition(row).itemView.performClick();
            idle();
            if (opens[row] instanceof Class) {
                Fragment screen = main.getSupportFragmentManager().findFragmentById(R.id.content_main);
                assertEquals(opens[row], screen.getClass());
                main.onBackPressed();
                idle();
            } else {
                // getNextStartedActivity removes the intent it returns, so each pass sees only the
                // activity its own row started.
                assertEquals(opens[row], shadowOf(main).getNextStartedActivity().getAction());
            }
        }

        main.findViewById(R.id.logout).performClick();
        idle();
        ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("logout")).getDialog().findViewById(R.id.accept_btn).performClick();
        idle();
        // A confirmed logout clears the stored player, signs out of Firebase, starts
        // SignupActivity and finishes MainActivity.
        assertNull(AppUtils.getPlayer(app));
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertEquals(SignupActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());
    }

    @Test
    public void cancellingTheLichessSignOutKeepsTheAccountLinked() throws Exception {
        server = StandInServer.start();
        FirebaseDatabase.resetForTests();
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("g5a@m51.test", "secret1");
        Player player = new Player().setPlayerId(FirebaseAuth.getInstance().getCurrentUser().getUid())
                .setDisplayName("Gus Hale").setUserName("gus");
        player.setEmail("g5a@m51.test");
        AppUtils.setPlayer(app, player);
        // the lichess account was linked before (PKCE sign-in on the stand-in's lichess page)
        ScreenHost.lichessToken(app, "gus");

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ReflectionHelpers.callInstanceMethod(main.getWindow().getDecorView().getViewRootImpl(), "dispatchAppVisibility",
                ReflectionHelpers.ClassParameter.from(boolean.class, true));
        ScreenHost.waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("HomeScreen") != null);
        main.findViewById(R.id.bottomprofile).performClick();
        idle();
        Fragment profile = main.getSupportFragmentManager().findFragmentById(R.id.content_main);
        assertEquals("Linked", text(profile.getView(), R.id.lichesslogintext));

        // sign out of lichess, then cancel: the account stays linked
        profile.getView().findViewById(R.id.lichessbtn).performClick();
        idle();
        // The sign-out dialog lives in the profile's child fragment manager, not the activity's,
        // under the tag ChessComSignOutDialog.
        DialogFragment ask = (DialogFragment) profile.getChildFragmentManager().findFragmentByTag("ChessComSignOutDialog");
        ((AlertDialog) ask.getDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        // Cancelling leaves both the saved token and the Linked label unchanged.
        assertNotNull(LichessUtil.getAccessTokenFromPreference(app));
        assertEquals("Linked", text(profile.getView(), R.id.lichesslogintext));

        // sign out again and confirm
        profile.getView().findViewById(R.id.lichessbtn).performClick();
        idle();
        ask = (DialogFragment) profile.getChildFragmentManager().findFragmentByTag("ChessComSignOutDialog");
        ((AlertDialog) ask.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Confirming deletes the saved token, and the label switches to the not_linked string.
        assertNull(LichessUtil.getAccessTokenFromPreference(app));
        assertEquals(app.getString(R.string.not_linked), text(profile.getView(), R.id.lichesslogintext));
    }
}
