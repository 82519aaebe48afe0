/*
 * Shows the open-challenge lobby screen and acts as the view for OpenChallengePresenter. The
 * presenter starts in onStart and stops in onStop, and pushes player lists, others' challenges and
 * the player's own challenges into two RecyclerViews. It also reports the open count to a parent
 * tab fragment. Creating, accepting and joining a challenge can pass through a physical board
 * setup dialog first, depending on what the connected device supports. The challengeAccepted flag
 * makes sure a created challenge starts a game at most once.
 */
package com.dorvinex.chessapp.ui.lobby;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.valledor.chess.R;
import com.dorvinex.chessapp.ble.dfu.BoardUtil;
import com.dorvinex.chessapp.ble.dfu.BleDeviceManager;
import com.dorvinex.chessapp.helper.PushRegistrar;
import com.dorvinex.chessapp.pojo.EngineGamePlay;
import com.dorvinex.chessapp.ui.MainActivity;
import com.dorvinex.chessapp.ui.GameSettingDialog;
import com.dorvinex.chessapp.ui.random.RandomTabsFragment;
import com.dorvinex.chessapp.util.AppUtils;
import com.dorvinex.chessapp.util.ChallengeCreateListener;
import com.dorvinex.chessapp.util.ChallengeNavigator;
import com.dorvinex.chessmoves.model.Challenge;
import com.dorvinex.chessmoves.model.Player;
import com.selmetec.ble.commands.BoardCommand;
import com.selmetec.boardview.ActualBoardSetupScreen;
import com.selmetec.ScreenName;
import com.selmetec.challenge.ChallengeManager;
import com.selmetec.positionsetup.SetUpPositionOnBoard;
import com.selmetec.squareoffpro.FenCommandBuilder;

import java.util.HashMap;
import java.util.List;

public class OpenChallengeFragment extends Fragment implements View.OnClickListener,
        OpenChallengePresenter.ChallengeView, ChallengeCreateListener {

    private RecyclerView recyclerView;
    private RecyclerView selfChallengeList;
    private Button createButton;
    private RelativeLayout selfChallengeContainer;
    private ProgressBar progressBar;
    private RelativeLayout noChallengeView;
    private OpenChallengePresenter presenter;
    private Player currentPlayer;
    /**
     * Taken from onPlayersLoaded. Each adapter gets the list held when it is built, so player
     * status reaches the open list only when the next update builds a new adapter.
     */
    private List<Player> players;
    private SelfChallengeAdapter selfChallengeAdapter;
    /**
     * True while the player's own challenge is on screen; it stops onEmptyChallenges from hiding
     * that section behind the empty view.
     */
    private boolean selfChallengeShown;
    /**
     * Reset in onCreateChallenge and set on the first game start in onChallengeReady, so later
     * ready callbacks or setup confirmations do nothing.
     */
    private boolean challengeAccepted;
    private ChallengeAdapter challengeAdapter;

    /**
     * Does nothing unless this fragment sits inside RandomTabsFragment.
     */
    private void notifyParentFragment(int count) {
        Fragment parent = getParentFragment();
        if (parent instanceof RandomTabsFragment) {
            RandomTabsFragment tabLayoutFragment = (RandomTabsFragment) parent;
            tabLayoutFragment.setOpenChallengeCount(count);
        }
    }


    public static final void trackChallengeAction(Context context, String gameid,String action,long timesStamp) {
        // Duration is in whole seconds since the timestamp: a value 90500 ms in the past gives 90.
        int gameTime = (int)((System.currentTimeMillis()-timesStamp)/1000);
        HashMap<String, Object> paramsMap = new HashMap<>();
        paramsMap.put("game_id", gameid);
        paramsMap.put("Uiaction", action);
        paramsMap.put("duration", gameTime);
        AppUtils.logAnalyticsEvent(context, "openchalscreen", paramsMap);
    }
    public static void trackScreenEvent(Context context, String action) {
        AppUtils.logEvent(context, "openchalscreen", action);
    }


    private void showGameSettingsDialog() {
        gameSettingsShown = true;
        // Shown in the child fragment manager, so it is tied to this fragment's lifecycle.
        GameSettingDialog.newInstance(null, getResources().getString(R.string.game_settings), getResources().getString(R.string.lets_play), false)
                .show(getChildFragmentManager(), "dialog");
    }

    public void logDebug(String msg) {
        AppUtils.log("OPCF " + msg);
    }



    @Override
    public void onPlayersLoaded(List<Player> players) {
        this.players = players;
        // The self-challenge adapter may not exist yet; it is only built in
        // onSelfChallengesLoaded.
        if(selfChallengeAdapter != null) {
            selfChallengeAdapter.notifyDataSetChanged();
        }

    }

    @Override
    public void onEmptyChallenges() {
        recyclerView.setVisibility(View.GONE);
        notifyParentFragment(0);
        // If the player has a challenge of their own, only the open list is hidden and that
        // section stays visible.
        if(!selfChallengeShown) {
            showEmptyState();
        }
    }

    @Override
    public void onChallengesLoaded(List<Challenge> challenges, List<String> challengeIds) {
        notifyParentFragment(challenges.size());
        progressBar.setVisibility(View.GONE);
        noChallengeView.setVisibility(View.GONE);
        recyclerView.setVisibility(View.VISIBLE);
        // A new adapter is built for every update instead of refreshing the old one. The presenter
        // is passed as the accept/delete listener.
        challengeAdapter = new ChallengeAdapter(challenges,challengeIds,players, getContext(), currentPlayer, presenter);
        recyclerView.setAdapter(challengeAdapter);
    }

    @Override
    public void onChallengeAccepted(final Challenge cl, final String pid) {
        // On boards that support position setup, acceptance waits until the user confirms the
        // setup dialog. The dialog can be cancelled, and cancelling leaves the challenge
        // unaccepted. Other boards accept at once.
        if(BoardUtil.supportsPositionSetup(BleDeviceManager.getInstance().connectedDevice)) {
            BoardCommand.getInstance(MainActivity.defaultLabel).send("14#1*");
            String fenString = cl.getGameState().getFen();
            if(fenString == null) {
                // Standard chess starting position in FEN, used when the challenge stores no
                // position.
                fenString = "rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1";
            }


            DialogFragment dialog = ActualBoardSetupScreen.newInstance(fenString, new SetUpPositionOnBoard.IGamesettingDone() {
                @Override
                public void onStartGame(EngineGamePlay engineGamePlay, String s) {
                    BoardCommand.getInstance(MainActivity.defaultLabel).send("14#1*");
                    presenter.acceptChallenge(cl, pid);
                }
            });
            dialog.setCancelable(true);
            dialog.show(getChildFragmentManager(), "dialog");
        } else {
            presenter.acceptChallenge(cl, pid);
        }
    }

    @Override
    public void onSelfChallengesLoaded(List<Challenge> challenges) {
        // Setting this keeps onEmptyChallenges from replacing the own-challenge section with the
        // empty view.
        selfChallengeShown = true;
        selfChallengeContainer.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
        noChallengeView.setVisibility(View.GONE);
        PushRegistrar.getInstance().register(2, currentPlayer.getPlayerId());
        selfChallengeAdapter = new SelfChallengeAdapter(challenges, players, getContext(), presenter, this);
        selfChallengeList.setVisibility(View.VISIBLE);
        selfChallengeList.setAdapter(selfChallengeAdapter);
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Views are assigned in onCreateView, which runs before this, so both lists exist here.
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        selfChallengeList.setLayoutManager(new LinearLayoutManager(getContext()));
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.back) {
            trackScreenEvent(getContext(), "back");
            getActivity().onBackPressed();
        } else if(v.getId() == R.id.subcreateChallengeBtn) {
            trackScreenEvent(getContext(),"createnewchal");
            // A new challenge may only be created when the manager reports no active one;
            // otherwise a toast is shown.
            if(!ChallengeManager.getInstance().hasActiveChallenge()) {
                logDebug("show gamesetting dlg");
                // Boards that need setup first go through a setup dialog with the starting
                // position, and the settings dialog opens only after that is confirmed.
                if(!BoardUtil.requiresBoardSetup(BleDeviceManager.getInstance().connectedDevice)
                    && !BoardUtil.requiresManualSetup(BleDeviceManager.getInstance().connectedDevice)) {
                    showGameSettingsDialog();
                } else {
                    DialogFragment boardSetupDialog = ActualBoardSetupScreen.newInstance("rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1", new SetUpPositionOnBoard.IGamesettingDone() {
                        @Override
                        public void onStartGame(EngineGamePlay engineGamePlay, String s) {
                            showGameSettingsDialog();
                        }
                    });
                    boardSetupDialog.show(getChildFragmentManager(), "dialog");
                }
            } else {

                Toast.makeText(getContext(), R.string.active_challenge_found, Toast.LENGTH_SHORT).show();
            }
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The presenter is created once per fragment instance, before any views exist. Its
        // callbacks come only after startListening in onStart, by which time onCreateView has
        // assigned the views they touch.
        presenter = new OpenChallengePresenter(getContext(), (AppCompatActivity) getActivity(), this);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_open_challenge, container, false);
        AppUtils.logScreenView(getActivity(), ScreenName.open_challenges.name(), "OpenChallengeFragment");
        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerview);
        selfChallengeList = (RecyclerView) view.findViewById(R.id.selfopenchallengeview);
        createButton = (Button) view.findViewById(R.id.subcreateChallengeBtn);
        selfChallengeContainer = (RelativeLayout) view.findViewById(R.id.selfopenchallenge);
        ImageView backImage = (ImageView) view.findViewById(R.id.back);
        noChallengeView = (RelativeLayout) view.findViewById(R.id.nochllengeView);
        progressBar = (ProgressBar) view.findViewById(R.id.progressbar);
        backImage.setOnClickListener(this);
        createButton.setOnClickListener(this);
        logDebug("onCreate");
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
        logDebug("onStart");
        // Read again on each start, before listening begins, because the adapters and game starts
        // compare against this player.
        currentPlayer = AppUtils.getCurrentPlayer(getContext());
        presenter.startListening();
    }

    @Override
    public void onStop() {
        super.onStop();
        logDebug("onStop");
        presenter.stopListening();

    }

    @Override
    public void onJoinChallenge(final Challenge cl) {
        // The challenge type is changed before any game starts, so both branches pass the updated
        // type to startGame.
        cl.setChallengeType(14);
        if(BoardUtil.supportsPositionSetup(BleDeviceManager.getInstance().connectedDevice)) {
            // The starting position gets a fixed board command, while any other position is
            // encoded by FenCommandBuilder.
            String fen = cl.getGameState().getFen() != null ? cl.getGameState().getFen() : "rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1";
            if(fen.equals("rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1")) {
                BoardCommand.getInstance(MainActivity.defaultLabel).send("14#1*");
            } else {
                String command = FenCommandBuilder.getInstance().buildCommand(fen);
                BoardCommand.getInstance(MainActivity.defaultLabel).send(command);
            }
            DialogFragment dialog = ActualBoardSetupScreen.newInstance(fen, new SetUpPositionOnBoard.IGamesettingDone() {
                @Override
                public void onStartGame(EngineGamePlay engineGamePlay, String s) {
                    ChallengeNavigator.startGame(cl, currentPlayer, (AppCompatActivity) getActivity());
                    progressBar.setVisibility(View.VISIBLE);
                }
            });
            // This setup dialog cannot be dismissed; the game starts only through its start
            // callback.
            dialog.setCancelable(false);
            dialog.show(getChildFragmentManager(), "dialog");
        } else {
            // Without position setup, the fixed command is sent only to boards that support game
            // commands, and the game then starts at once.
            if(BoardUtil.supportsGameCommands(BleDeviceManager.getInstance().connectedDevice)) {
                BoardCommand.getInstance(MainActivity.defaultLabel).send("14#1*");
            }
            ChallengeNavigator.startGame(cl, currentPlayer, (AppCompatActivity) getActivity());
        }
    }

    @Override
    public void onSelfChallengeCleared() {
        selfChallengeShown = false;
        // The own-challenge container stays visible so its create button can be used again; only
        // the list inside it is hidden.
        selfChallengeContainer.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
        selfChallengeList.setVisibility(View.GONE);
        createButton.setVisibility(View.VISIBLE);
    }

    @Override
    public void onCreateChallenge(Player player, int color, int clockType, int time, boolean isRandom, boolean rated, boolean isFav, int selectedColor, Integer minRange, Integer maxRange) {
        // Cleared before the request so the challenge coming back through onChallengeReady may
        // start one game.
        challengeAccepted = false;
        presenter.createChallenge(player, color, clockType, time, isRandom, rated);
    }

    /**
     * Public flag set to true each time the game settings dialog is opened.
     */
    public boolean gameSettingsShown = false;
    @Override
    public void onChallengeReady(final Challenge cha) {
       if(BoardUtil.supportsPositionSetup(BleDeviceManager.getInstance().connectedDevice)) {
           // Unlike onJoinChallenge, a non-start position sends a second fixed command instead of
           // a FEN-built one.
           String fen = cha.getGameState().getFen() != null ? cha.getGameState().getFen() : "rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1";
           if(fen.equals("rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1")) {
               BoardCommand.getInstance(MainActivity.defaultLabel).send("14#1*");
           } else {
               BoardCommand.getInstance(MainActivity.defaultLabel).send("14#2*");
           }
           DialogFragment dialog = ActualBoardSetupScreen.newInstance(fen, new SetUpPositionOnBoard.IGamesettingDone() {
                @Override
                public void onStartGame(EngineGamePlay engineGamePlay, String s) {
                    // Guards against a second confirmation. If the callback fires twice, only the
                    // first starts a game until onCreateChallenge clears the flag.
                    if (!challengeAccepted) {
                        challengeAccepted = true;
                        ChallengeNavigator.startGame(cha, currentPlayer, (AppCompatActivity) getActivity());
                    }
                }
            });

            dialog.setCancelable(true);
            dialog.show(getChildFragmentManager(), "dialog");
        } else {
           if(BoardUtil.supportsGameCommands(BleDeviceManager.getInstance().connectedDevice)) {
               BoardCommand.getInstance(MainActivity.defaultLabel).send("14#1*");
           }
           // Same once-only guard as the dialog path, for boards without position setup.
           if (!challengeAccepted) {
                challengeAccepted = true;
                ChallengeNavigator.startGame(cha, currentPlayer, (AppCompatActivity) getActivity());
            }
       }
    }
    /**
     * Hides every list, including the own-challenge section, and reports a count of zero to the
     * parent tab.
     */
    public void showEmptyState() {
        notifyParentFragment(0);
        selfChallengeContainer.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        noChallengeView.setVisibility(View.VISIBLE);
        selfChallengeList.setVisibility(View.GONE);
        recyclerView.setVisibility(View.GONE);
    }

}
