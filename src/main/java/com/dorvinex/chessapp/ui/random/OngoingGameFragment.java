/*
 * Builds the online-games screen in code: rows for challenges awaiting the user's answer, then a
 * title and the games being played. An OngoingGameHelper made in onCreate does the database work.
 * The fragment starts the helper in onStart, stops it in onStop and releases it in onDestroy, and
 * draws rows from its callbacks. Accepting a challenge, or learning that the user's own challenge
 * was accepted, opens the game through openGame. openGame first prepares a connected board when
 * that board needs it.
 */
package com.dorvinex.chessapp.ui.random;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.valledor.chess.R;
import com.dorvinex.chessapp.ble.dfu.BleDeviceManager;
import com.dorvinex.chessapp.ble.dfu.BoardUtil;
import com.dorvinex.chessapp.helper.ChallengeHelper;
import com.dorvinex.chessapp.ui.MainActivity;
import com.dorvinex.chessapp.util.ChallengeNavigator;
import com.selmetec.ble.commands.BoardCommand;
import com.selmetec.boardview.ActualBoardSetupScreen;
import com.dorvinex.chessapp.ui.ongoing.OngoingGameHelper;
import com.dorvinex.chessapp.ui.ongoing.OngoingGameInfo;
import com.dorvinex.chessapp.util.AppUtils;
import com.dorvinex.chessmoves.model.Challenge;
import com.dorvinex.chessmoves.model.Player;

import java.util.ArrayList;

import no.nordicsemi.android.support.v18.scanner.ScanResult;
import java.util.List;

/**
 * The user's online games: the challenges sent to the user and still waiting (accept or decline)
 * and the games being played, kept up to date by OngoingGameHelper while the screen is started.
 */
public class OngoingGameFragment extends Fragment implements OngoingGameHelper.OngoingGameListener {

    private OngoingGameHelper helper;
    private Player player;
    private LinearLayout received;
    private LinearLayout ongoing;
    /**
     * Challenges sent to the user that still await an answer. The list outlives the views, so
     * onCreateView can redraw the rows after the view is recreated.
     */
    private final List<Challenge> waiting = new ArrayList<>();

    /** The callers' position argument is not used by this screen. */
    public static OngoingGameFragment newInstance(String fen) {
        return new OngoingGameFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read once and handed to the helper, which matches challenges against this player's id.
        player = AppUtils.getCurrentPlayer(getContext());
        helper = new OngoingGameHelper(requireContext(), getActivity(), player, this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout root = new LinearLayout(getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        received = new LinearLayout(getContext());
        received.setOrientation(LinearLayout.VERTICAL);
        ongoing = new LinearLayout(getContext());
        ongoing.setOrientation(LinearLayout.VERTICAL);
        TextView title = new TextView(getContext());
        title.setText(R.string.ongoing_games);
        root.addView(received);
        root.addView(title);
        root.addView(ongoing);
        // Redraws any waiting challenges collected before this view existed.
        showWaiting();
        ScrollView scroll = new ScrollView(getContext());
        scroll.setBackgroundColor(android.graphics.Color.WHITE);
        // A clickable scroll view takes the touches, so they don't reach views behind this screen.
        scroll.setClickable(true);
        scroll.addView(root);
        return scroll;
    }

    @Override
    public void onStart() {
        super.onStart();
        helper.onStart(getActivity());
        // The lasting listener also delivers a first snapshot. This extra single read refreshes
        // the lists each time the screen returns.
        helper.refreshChallenges();
    }

    @Override
    public void onStop() {
        super.onStop();
        helper.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        helper.onDestroy(getActivity());
    }

    private static String name(Player p) {
        // Prefers the display name and falls back to the user name; a missing player gives an
        // empty string.
        return p == null ? "" : p.getDisplayName() != null ? p.getDisplayName() : p.getUserName();
    }

    @Override
    public void onChallengesUpdated(List<OngoingGameInfo> ongoingGameInfos) {
        // Before onCreateView the container is null and the update is dropped. The next snapshot
        // or refresh draws it.
        if (ongoing == null) return;
        // Rows are rebuilt on every snapshot, so the list follows the latest set of status-2
        // games.
        ongoing.removeAllViews();
        if (ongoingGameInfos.isEmpty()) {
            TextView none = new TextView(getContext());
            none.setText(R.string.no_ongoing_games);
            ongoing.addView(none);
        }
        for (OngoingGameInfo info : ongoingGameInfos) {
            TextView row = new TextView(getContext());
            row.setText(name(info.opponent));
            // Tapping a game row opens it the same way an accepted challenge is opened.
            row.setOnClickListener(v -> openGame(info.challenge));
            ongoing.addView(row);
        }
    }

    /** New waiting challenges: those sent to the user get accept and decline buttons. */
    @Override
    public void handleChallenges(List<Challenge> challenges) {
        for (Challenge challenge : challenges) {
            // Only challenges where the user is p2 get buttons; the user's own waiting challenges
            // (p1) are left out. The helper reports each id once, so it adds no duplicates here.
            if (challenge.getP2() != null && player.getPlayerId().equals(challenge.getP2().getPlayerId())) {
                waiting.add(challenge);
            }
        }
        showWaiting();
    }

    private void showWaiting() {
        if (received == null) return;
        // Clears and rebuilds every row from waiting, which makes this the one place the list is
        // drawn.
        received.removeAllViews();
        for (final Challenge challenge : waiting) {
            LinearLayout row = new LinearLayout(getContext());
            TextView from = new TextView(getContext());
            from.setText(name(challenge.getP1()));
            Button accept = new Button(getContext());
            accept.setText(R.string.accept);
            // The activity is read when the button is clicked, not when the row is built.
            accept.setOnClickListener(v -> helper.acceptChallenge(challenge, (AppCompatActivity) getActivity()));
            Button decline = new Button(getContext());
            decline.setText(R.string.decline);
            // 9 marks the challenge declined
            decline.setOnClickListener(v -> helper.declineChallenge(challenge, (AppCompatActivity) getActivity(), 9));
            row.addView(from);
            row.addView(accept);
            row.addView(decline);
            received.addView(row);
        }
    }

    @Override
    public void onChallengeAccepted(Challenge challenge) {
        // The callback receives the same object the row was built from, so remove finds it in
        // waiting.
        waiting.remove(challenge);
        showWaiting();
        openGame(challenge);
    }

    /**
     * Opens the game, as the home screen starts a challenge: a board that needs it sets up the
     * game's position first (14#2* unless it is the start position), boards that only need the
     * start command get it.
     */
    private void openGame(Challenge challenge) {
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        ScanResult board = BleDeviceManager.getInstance().connectedDevice;
        // A game state without a FEN is treated as the start position.
        String position = challenge.getGameState().getFen() != null ? challenge.getGameState().getFen() : ChallengeHelper.START_FEN;
        // Boards that need neither setup nor the start command get no command.
        if (BoardUtil.needsBoardSetup(board) || BoardUtil.needsStartCommand(board)) {
            // For example, a board that needs only the start command always gets 14#1*. A setup
            // board gets 14#1* only when the position equals START_FEN.
            boolean start = !BoardUtil.needsBoardSetup(board) || position.equals(ChallengeHelper.START_FEN);
            BoardCommand.getInstance(MainActivity.defaultLabel).sendCommand(start ? "14#1*" : "14#2*");
        }
        if (BoardUtil.needsBoardSetup(board)) {
            // The game starts only from the setup screen's callback, once the board has been set
            // up.
            ActualBoardSetupScreen.newInstance(position, (play, fen) -> ChallengeNavigator.startGame(challenge, player, activity))
                    .show(getChildFragmentManager(), "dialog");
        } else {
            ChallengeNavigator.startGame(challenge, player, activity);
        }
    }

    @Override
    public void onChallengeDeclined(Challenge challenge) {
        // The row disappears as soon as the helper has sent the answer, without waiting for the
        // next snapshot.
        waiting.remove(challenge);
        showWaiting();
    }

    @Override
    public void showMessage(String message) {
        // Skipped when detached, since a toast needs a context.
        if (getContext() != null) Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onChallengeSent(Challenge challenge, boolean error) {
    }

    /**
     * Only the first accepted challenge of a snapshot is opened. The helper calls this only with a
     * non-empty list.
     */
    @Override
    public void onChallengesReceived(List<Challenge> challenges) {
        // the user's own challenge was accepted: its game opens here too
        openGame(challenges.get(0));
    }

    @Override
    public void restartPendingGame() {
    }

    @Override
    public void onIdle() {
    }

    @Override
    public void onDismissed() {
    }

    @Override
    public void onAnswered(int position, String title) {
    }
}
