/*
 * Runs the online challenge flows on Robolectric against a Firebase database that is reset before
 * each test, then checks what was written under paths such as challenges and lobby. A challenge
 * can be sent from GameSettingDialog through the Offer fragment and OngoingGameHelper, then
 * withdrawn from ChallengeSentDialog. A challenge can be received through the ChallengeManager
 * singleton and declined from OngoingGameFragment. ChallengeRepository lists other players' open
 * lobby challenges. The last test goes through MainActivity to the lobby tab. Both the send and
 * the decline paths are expected to leave gameState status 9 on the challenge.
 */
package com.dorvinex.chessapp.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.dorvinex.chessapp.ui.GameSettingDialog;
import com.dorvinex.chessapp.ui.MainActivity;
import com.dorvinex.chessapp.ui.aftergame.ChallengeSentDialog;
import com.dorvinex.chessapp.ui.lobby.ChallengeRepository;
import com.dorvinex.chessapp.ui.ongoing.OngoingGameHelper;
import com.dorvinex.chessapp.ui.random.OngoingGameFragment;
import com.dorvinex.chessapp.util.AppUtils;
import com.dorvinex.chessapp.util.ChallengeCreateListener;
import com.dorvinex.chessapp.util.ChallengeNavigator;
import com.dorvinex.chessmoves.model.Challenge;
import com.dorvinex.chessmoves.model.Player;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.FirebaseDatabase;
import com.selmetec.challenge.ChallengeListener;
import com.selmetec.challenge.ChallengeManager;
import com.valledor.chess.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import standin.ScreenHost;
import standin.StandInServer;

/** Online play: a challenge sent from the game settings dialog and withdrawn, one received and declined, the lobby. */
@RunWith(RobolectricTestRunner.class)
public class OnlineChallengeTest {
    /**
     * The application context is shared with AppUtils, so the player stored here is the one every
     * screen and helper reads as the signed-in user.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * JUnit builds a new test object for each test, so these two Player objects start fresh each
     * time. For example, the userType set on ann in one test does not carry into another test.
     */
    private final Player me = new Player().setPlayerId("me").setDisplayName("Me");
    private final Player ann = new Player().setPlayerId("ann").setDisplayName("Ann");

    /** A screen offering a game, as the after-game screen does: it sends through OngoingGameHelper, cancel withdraws. */
    public static class Offer extends Fragment implements ChallengeCreateListener {
        /**
         * This field is created in onCreate, so onCreateChallenge and onActivityResult depend on
         * the fragment having been created first. ScreenHost.show does that in send.
         */
        OngoingGameHelper helper;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // requireContext throws if the fragment is not attached. The player comes from
            // AppUtils, so the player must be set, as signIn does, before the fragment is shown.
            helper = new OngoingGameHelper(requireContext(), getActivity(), AppUtils.getPlayer(requireContext()), null);
        }

        @Override
        public void onCreateChallenge(Player player, int color, int time, int increment, boolean perMove, boolean timed,
                                      boolean rated, int userType, Integer minRating, Integer maxRating) {
            // Passes the dialog's choices through unchanged and adds the challenger details built
            // by ChallengeHelper.prepareP1Info. The cast assumes the host activity is an
            // AppCompatActivity.
            helper.createChallenge(ChallengeHelper.prepareP1Info(getContext()), player, color, time, increment, perMove, timed,
                    rated, userType, minRating, maxRating, (AppCompatActivity) getActivity(), getContext());
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            // Only request code 0 with RESULT_OK withdraws the challenge. The challenge is rebuilt
            // from the challengeobj extra and declined with status 9, which the first test reads
            // back from the database.
            if (requestCode == 0 && resultCode == Activity.RESULT_OK)
                helper.declineChallenge(ChallengeNavigator.toChallenge(data.getParcelableExtra("challengeobj")),
                        (AppCompatActivity) getActivity(), 9);
        }
    }

    @Before
    public void signIn() {
        // Clearing the database makes sure that the first child under challenges, read in the
        // first test, is the one that test wrote.
        FirebaseDatabase.resetForTests();
        AppUtils.setPlayer(context, me);
    }

    private static void idle() {
        // Runs every task queued on the main looper, such as fragment transactions and database
        // callbacks, so the test can check their effects right away.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the game settings dialog for the opponent on an Offer screen, picks 20 minutes and black, and sends. */
    private Offer send(Player opponent) {
        Offer offer = new Offer();
        ScreenHost.show(offer);
        // The dialog is a child of the Offer fragment. After sending, the dialog calls back to
        // that fragment's onCreateChallenge.
        GameSettingDialog.newInstance(opponent, "Game settings", "Let's play", false).show(offer.getChildFragmentManager(), "dialog");
        idle();
        // Reaching the Dialog requires a prior idle(), because the dialog fragment is only added
        // and its dialog only created once the queued transaction has run.
        Dialog dialog = ((DialogFragment) offer.getChildFragmentManager().findFragmentByTag("dialog")).getDialog();
        // The javadoc says box2 picks the 20 minute clock. The first test checks this as a base
        // time of 1200000 ms, which is 20 × 60 × 1000.
        dialog.findViewById(R.id.box2).performClick();
        dialog.findViewById(R.id.select_black).performClick();
        dialog.findViewById(R.id.send_challenge).performClick();
        idle();
        return offer;
    }

    @Test
    public void sendsTheChallengeAndCancelWithdrawsIt() {
        ann.setUserType(1);
        Offer offer = send(ann);
        // Reads the first stored challenge. This is only meaningful because signIn has emptied the
        // database, so this send wrote the only challenge.
        DataSnapshot node = ScreenHost.read("challenges").getChildren().iterator().next();
        Challenge sent = node.getValue(Challenge.class);
        // The key of the database node must equal the challengeId stored inside the challenge. The
        // later read of challenges/<id> depends on this.
        assertEquals(node.getKey(), sent.getChallengeId());
        // All checks are folded into one string, so a single failure shows every field at once.
        // The expected values are: challenger "me", opponent "ann", black "me" from select_black,
        // base time 1200000 ms for 20 minutes, and status 1.
        assertEquals("me ann black=me 1200000 waiting=1", sent.getP1().getPlayerId() + " " + sent.getP2().getPlayerId() + " black="
                + sent.getBlack().getPlayerId() + " " + sent.getClock().getBasetime() + " waiting=" + sent.getGameState().getStatus());
        // A successful send dismisses the settings dialog, so its tag is no longer found.
        assertNull(offer.getChildFragmentManager().findFragmentByTag("dialog"));

        // Builds the "challenge sent" screen from the stored challenge. Its reject button then
        // withdraws that same challenge, by its id.
        ChallengeSentDialog.newInstance(ChallengeHelper.createLocalChallenge(sent), false).show(offer.getChildFragmentManager(), "sent");
        idle();
        ((DialogFragment) offer.getChildFragmentManager().findFragmentByTag("sent")).getView().findViewById(R.id.reject_btn).performClick();
        idle();
        // The database keeps whole numbers as Long, so the expected value is written as 9L for
        // assertEquals to match.
        assertEquals(9L, ScreenHost.read("challenges/" + sent.getChallengeId() + "/gameState/status").getValue());
    }

    @Test
    public void receivedChallengeIsReportedAndDeclineTellsTheChallenger() {
        // Here ann is the challenger and me the opponent, so the challenge appears as one received
        // by "me". Handler 2 is created without any screen.
        Challenge sent = ChallengeFactory.getChallengeHandler(2, context)
                .createChallenge(ann, me, null, 0, 10, 0, false, true, false, 0, null, null);
        List<List<Challenge>> reports = new ArrayList<>();
        ChallengeManager.getInstance().setListening(true); // a game-over screen of another test turns it off
        // The listener keeps every received list in reports. The test always looks at the last
        // entry, since that is the state after all callbacks have run.
        ChallengeManager.getInstance().startListening("me", context, new ChallengeListener() {
            @Override
            public void onOnlineChallenges(List<Challenge> challenges) {
            }

            @Override
            public void onChallengesReceived(List<Challenge> challenges) {
                reports.add(challenges);
            }
        });
        idle();
        // After idling, the newest report's first entry must be the challenge ann just created.
        assertEquals(sent.getChallengeId(), reports.get(reports.size() - 1).get(0).getChallengeId());

        // This screen, created with a null argument, shows the received challenge. The test finds
        // its decline control by its visible text, not by an id.
        ScreenHost host = ScreenHost.show(OngoingGameFragment.newInstance(null));
        ArrayList<View> decline = new ArrayList<>();
        host.findViewById(R.id.content_main).findViewsWithText(decline, context.getString(R.string.decline), View.FIND_VIEWS_WITH_TEXT);
        decline.get(0).performClick();
        idle();
        assertEquals(9L, ScreenHost.read("challenges/" + sent.getChallengeId() + "/gameState/status").getValue());
        // Once declined, the challenge drops out of the received list. The listener then reports
        // an empty list, and the manager has no active challenge.
        assertTrue(reports.get(reports.size() - 1).isEmpty());
        assertFalse(ChallengeManager.getInstance().hasActiveChallenge());
        // ChallengeManager is a singleton from getInstance, so the listening is stopped here to
        // keep it from reaching later tests.
        ChallengeManager.getInstance().stopListening();
    }

    @Test
    public void lobbyListsTheOpenChallengesOfOthers() {
        // Switching the signed-in player to ann makes buildChallenge create a challenge owned by
        // ann. That lets the listener, started as "me", see it as a challenge from someone else.
        AppUtils.setPlayer(context, ann);
        ChallengeRepository repository = new ChallengeRepository();
        // The third argument, 10, is the clock. The test later expects a base time of 600000 ms,
        // which is 10 × 60 × 1000, and the same value for both players' clocks.
        repository.createChallenge(ChallengeRepository.buildChallenge(context, 0, 10, 0, false, true), context);
        List<Challenge> open = new ArrayList<>();
        // The callback may run more than once. addAll gathers every delivery, so the size check of
        // 1 also fails if the same challenge is delivered twice.
        repository.startListening((challenges, ids) -> open.addAll(challenges), "me");
        idle();
        assertEquals(1, open.size());
        assertEquals("ann 600000 [600000, 600000]", open.get(0).getP1().getPlayerId() + " " + open.get(0).getClock().getBasetime()
                + " " + open.get(0).getGameState().getClocks());
    }

    // ---- faults ----

    /** Players stored without a user type (Player.userType is an Integer) must not crash the send. */
    @Test
    public void sendingToAPlayerWithoutAUserTypeCompletes() {
        // ann has no userType in this test, because the Player object is new for each test. The
        // send must still complete and close the dialog.
        Offer offer = send(ann);
        assertNull(offer.getChildFragmentManager().findFragmentByTag("dialog"));
    }

    /** From home's online entry, the lobby tab's new challenge with a custom 25 minutes + 5 seconds keeps that clock. */
    @Test
    public void lobbyChallengeWithACustomTimeKeepsItsMinutes() throws Exception {
        StandInServer server = StandInServer.start();
        me.setEmail("me@example.com");
        AppUtils.setPlayer(context, me);
        // setup() takes MainActivity through create, start and resume. Home loads on its own time,
        // so the test waits for the HomeScreen fragment before clicking anything.
        ActivityController<MainActivity> started = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = started.get();
        ScreenHost.waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("HomeScreen") != null);
        main.findViewById(R.id.playonline).performClick();
        idle();
        ArrayList<View> tab = new ArrayList<>();
        main.findViewById(R.id.content_main).findViewsWithText(tab, context.getString(R.string.open_challenge), View.FIND_VIEWS_WITH_TEXT);
        ((View) tab.get(0).getParent()).performClick();
        idle();
        main.findViewById(R.id.subcreateChallengeBtn).performClick();
        idle();
        // The new challenge dialog is a plain Dialog, not a fragment found by tag, so the most
        // recently shown dialog is used.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.custommin)).setText("25");
        ((EditText) dialog.findViewById(R.id.customsec)).setText("5");
        dialog.findViewById(R.id.send_challenge).performClick();
        idle();
        DataSnapshot sent = ScreenHost.read("lobby").getChildren().iterator().next();
        // 25 minutes is stored as 1500000 ms (25 × 60000), and 5 seconds of increment as 5000 ms.
        assertEquals("1500000 5000", sent.child("clock/basetime").getValue() + " " + sent.child("clock/increment").getValue());
        // Taking the activity down to destroyed and stopping the server ends this test's screens
        // and server before the next test begins.
        started.pause().stop().destroy();
        server.stop();
    }
}
