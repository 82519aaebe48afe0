/*
 * Robolectric tests that drive the home screen's side screens by tapping. One test imports a PGN
 * file into the imported-games list and checks the toast for a malformed pasted PGN. The same test
 * then streams the game to the phone board and opens it for analysis from a second list in
 * analysis mode. Another test opens each screen reachable from the profile and returns with back.
 * The main looper is idled after taps so fragment transactions and dialogs settle before they are
 * checked, and ScreenHost.waitFor covers loading that takes longer.
 */
package com.selmetec.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.dorvinex.chessapp.ui.GameStartFragment;
import com.dorvinex.chessapp.util.AppUtils;
import com.dorvinex.chessmoves.model.Player;
import com.google.firebase.auth.FirebaseAuth;
import com.selmetec.analysis.ThreatAndHintService;
import com.selmetec.profile.ProfileFragment;
import com.selmetec.analysispro.ui.AnalysisFragment;
import com.selmetec.streamgame.ImportedGamesFragment;
import com.valledor.chess.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.time.Duration;


import standin.ScreenHost;
import standin.StandInServer;

/** More side screens of the home screen: imported games, the screens home and profile open. */
@RunWith(RobolectricTestRunner.class)
public class HomeMoreJobsTest {

    /**
     * A four-move game with headers that ends in mate, which the import must list as a single row.
     */
    private static final String PGN = "[Event \"Club\"]\n[White \"Ann\"]\n[Black \"Bob\"]\n[Result \"1-0\"]\n\n"
            + "1. e4 e5 2. Qh5 Nc6 3. Bc4 Nf6 4. Qxf7# 1-0\n";

    @Test
    public void importedGameIsListedAndStreamsToTheBoard() throws Exception {
        // a signed-in player, and the analysis service that the board screen binds, as Android would bind it
        AppUtils.setPlayer(RuntimeEnvironment.getApplication(), new Player().setPlayerId("ann").setDisplayName("Ann"));
        // Later bindService calls for ThreatAndHintService receive this binder directly, so no
        // service has to be started by the system.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), ThreatAndHintService.class),
                Robolectric.buildService(ThreatAndHintService.class).create().get().onBind(null));
        ImportedGamesFragment games = new ImportedGamesFragment();
        ScreenHost host = ScreenHost.show(games);
        // "+" opens the import sheet; the user picks a PGN file (the picker's reply comes back as request 0)
        host.findViewById(R.id.addicon).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The sheet is looked up now and reused further down for the paste check.
        DialogFragment sheet = (DialogFragment) games.getChildFragmentManager().findFragmentByTag("dialog");
        Uri file = Uri.parse("content://files/club.pgn");
        // The content resolver returns these bytes when the picked URI is opened.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(file,
                new ByteArrayInputStream(PGN.getBytes()));
        // Calls onActivityResult directly, because no picker activity runs here.
        games.onActivityResult(0, Activity.RESULT_OK, new Intent().setData(file));
        RecyclerView list = host.findViewById(R.id.recyclerview);
        // One imported game must give exactly one row.
        ScreenHost.waitFor(() -> list.getAdapter() != null && list.getChildCount() == 1);

        // a bad pasted PGN shows its message
        ViewGroup root = (ViewGroup) sheet.getView();
        ((EditText) root.getChildAt(3)).setText("1. e4 xx9 garbage");
        // By position in the sheet's root, child 3 is the paste field and child 4 the control that
        // submits it.
        root.getChildAt(4).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(host.getString(R.string.incorrect_pgn_fen), ShadowToast.getTextOfLatestToast());

        // tap the game, choose the phone in the stream dialog, play: the game screen opens
        list.getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The stream dialog is found by the tag it was shown under.
        DialogFragment stream = (DialogFragment) games.getChildFragmentManager().findFragmentByTag("StreamGameDialog");
        stream.getView().findViewById(R.id.mobile).performClick();
        stream.getView().findViewById(R.id.play_now).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(host.getSupportFragmentManager().findFragmentById(R.id.content_main) instanceof GameStartFragment);
        // then the game's board screen, with its menu (resign, ...) and its moves
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        View board = host.getSupportFragmentManager().findFragmentById(R.id.content_main).getView();
        assertTrue(board.findViewById(R.id.powerbtn).isShown() && board.findViewById(R.id.recyclerview).isShown());

        // the analysis tab's list opens the same game for analysis
        ScreenHost analysis = ScreenHost.show(ImportedGamesFragment.Companion.newInstance(false));
        RecyclerView analysed = analysis.findViewById(R.id.recyclerview);
        ScreenHost.waitFor(() -> analysed.getChildCount() == 1);
        analysed.getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(analysis.getSupportFragmentManager().findFragmentById(R.id.content_main) instanceof AnalysisFragment);
    }

    @Test
    public void profileOpensFriendsLeaderboardEditAndStore() throws Exception {
        StandInServer.start();
        // A signed-in Firebase account whose uid becomes the app's player id.
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("side@home.test", "secret1");
        AppUtils.setPlayer(RuntimeEnvironment.getApplication(), new Player().setPlayerId(
                FirebaseAuth.getInstance().getCurrentUser().getUid()).setDisplayName("Side"));
        ProfileFragment profile = new ProfileFragment();
        ScreenHost host = ScreenHost.show(profile);
        // 0 marks the store, which is opened by calling onShopClick instead of tapping a view id.
        int[] buttons = {R.id.friendsbtn, R.id.leaderboardtbtn, R.id.edit, 0};
        // Expected simple class names, matched by index to buttons.
        String[] opens = {"FriendMapper", "LeaderboardFragment", "EditProfileFragment", "StoreFragment"};
        for (int i = 0; i < buttons.length; i++) {
            if (buttons[i] != 0) host.findViewById(buttons[i]).performClick();
            else profile.onShopClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(opens[i], host.getSupportFragmentManager().findFragmentById(R.id.content_main).getClass().getSimpleName());
            // Back pops the opened screen, so the next button is tapped on the profile again.
            host.onBackPressed();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
