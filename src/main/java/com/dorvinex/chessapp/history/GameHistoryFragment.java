/*
 * Shows a player's past games in a paged list and lets the user open one for analysis or start it
 * as a new game on a connected board. newInstance packs the arguments and onCreate reads them
 * back; onCreateView binds the views. onActivityCreated then sets up the list and starts the first
 * background load with timestamp 0. GameHistoryTask calls back onGamesLoaded, which builds the
 * adapter and a scroll listener that asks the adapter for later pages. Choosing a game goes
 * through selectGame to a board setup dialog or StreamGameDialog, and, for request code 1, through
 * onActivityResult into routeToNewBoard, which swaps in GameStartFragment. Analytics values
 * gathered by logEvent are sent as one event from onDestroy.
 */
package com.dorvinex.chessapp.history;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import chesspresso.game.Game;
import chesspresso.pgn.PGNSyntaxError;

import com.valledor.chess.R;
import com.dorvinex.chessapp.MyApplication;
import com.dorvinex.chessapp.async.GameHistoryTask;
import com.dorvinex.chessapp.ble.dfu.BleDeviceManager;
import com.dorvinex.chessapp.ble.dfu.BoardUtil;
import com.dorvinex.chessapp.pojo.EngineGamePlay;
import com.dorvinex.chessapp.pojo.GameOverPojo;
import com.dorvinex.chessapp.pojo.GamePlay;
import com.dorvinex.chessapp.pojo.User;
import com.dorvinex.chessapp.ui.GameStartFragment;
import com.dorvinex.chessapp.ui.MainActivity;
import com.dorvinex.chessapp.ui.StreamGameDialog;
import com.dorvinex.chessapp.util.AppUtils;
import com.dorvinex.chessmoves.model.Player;
import com.dorvinex.common.controller.PgnParser;
import com.selmetec.ScreenName;
import com.selmetec.analysis.AnalysisHelper;
import com.selmetec.analysis.AnalysisObj;
import com.selmetec.analysis.ThreatAndHintService;
import com.selmetec.analysispro.ui.AnalysisFragment;
import com.selmetec.ble.commands.BoardCommand;
import com.selmetec.boardview.ActualBoardSetupScreen;
import com.selmetec.positionsetup.SetUpPositionOnBoard;
import com.selmetec.proto.AnalysisList;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Acts as the history task's callback, as the click listener for the back button, and as the
 * completion callback of the board setup dialog opened from showBoardSetup.
 */
public class GameHistoryFragment extends Fragment implements View.OnClickListener,
        GameHistoryTask.HistoryCallback, SetUpPositionOnBoard.IGamesettingDone {

    private static final String TAG = "c";
    /**
     * Set only by serviceConnection, and serviceBound tracks whether that connection is live.
     */
    private ThreatAndHintService threatService;
    private boolean serviceBound;
    private boolean isRefreshEnabled = false;
    /**
     * True from onStart until onStop; onGamesLoaded discards a result that arrives while it is
     * false.
     */
    private boolean isResumed;
    private AnalysisHelper analysisHelper = AnalysisHelper.getInstance();
    private Map<String, User> users;
    private Player player;
    private String playerId;
    /**
     * possessivePrefix is assigned only in onCreate when playerId is non-null: the localized
     * "your" for the signed-in player, or an empty string for anyone else.
     */
    private String opponentName, possessivePrefix;
    /**
     * Starts as the argument value, and onCreate replaces it with the stored local count when the
     * history belongs to the signed-in player.
     */
    private long gamesPlayed;
    private RecyclerView historyList;
    private ImageView backButton;
    /**
     * Raised by loadGames and cleared by onGamesLoaded, so it is true only while a page request is
     * outstanding.
     */
    private boolean isLoading = false;
    private LinearLayoutManager layoutManager;
    private ProgressBar progressBar;
    private TextView noResultText;
    private TextView gameCountText;
    private GameHistoryAdapter adapter;
    /**
     * Holds one value per key, so a later logEvent with the same key replaces the earlier value;
     * only the final values reach sendEvent.
     */
    private HashMap<String, Object> eventParams = new HashMap<>();
    /**
     * Set by selectGame and read by routeToNewBoard, whose first step reads challengeId, so a game
     * must be selected before a route is taken.
     */
    private EngineGamePlay selectedGame;
    private boolean showTitle;
    private boolean stream;
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {

            // The binder is cast straight to the service's own binder type, so this connection
            // only works for ThreatAndHintService. init runs before serviceBound is raised.
            ThreatAndHintService.ServiceBinder binder = (ThreatAndHintService.ServiceBinder) service;
            threatService = binder.getService();
            threatService.init();
            serviceBound = true;
            Log.d(TAG, "onServiceConnected:");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * lastTimestamp is the paging cursor; onActivityCreated passes 0 for the first page. The
     * thread-pool executor lets this task run alongside other AsyncTasks instead of waiting in the
     * default serial queue.
     */
    private void loadGames(long lastTimestamp) {
        isLoading = true;
        GameHistoryTask task = new GameHistoryTask(this, playerId, lastTimestamp,
                getContext());
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Copies the history record into the form AnalysisFragment takes. The only derived field is
     * userResult, and isCompleted is always true.
     */
    private GameOverPojo buildGameOverPojo(EngineGamePlay engineGamePlay) {
        GameOverPojo gameOverPojo = new GameOverPojo();

        gameOverPojo.challengeId = engineGamePlay.challengeId;
        gameOverPojo.result = engineGamePlay.result;
        gameOverPojo.userResult = translateResult(gameOverPojo.result, engineGamePlay);
        gameOverPojo.mode = engineGamePlay.mode;
        gameOverPojo.pgn = engineGamePlay.pgn;
        gameOverPojo.isFromP1 = engineGamePlay.isUserP1;
        gameOverPojo.isUserWhite = engineGamePlay.isUserWhite;
        gameOverPojo.whitePlayer = engineGamePlay.white;
        gameOverPojo.blackPlayer = engineGamePlay.black;
        gameOverPojo.gametype = engineGamePlay.gametype;
        gameOverPojo.gamesubType = engineGamePlay.challengesubtype;
        gameOverPojo.isCompleted = true;
        return gameOverPojo;
    }

    /**
     * The win and loss tests run first, so results 0 and 2 never reach the later branches. Because
     * && binds tighter than ||, each side of || is a full side-and-result pair; for example, a
     * black user with result 2 gets 1.
     */
    private int translateResult(int result, GamePlay gamePlay) {
        // Maps the result to the user's side: 1 user win, -1 user loss,
        // 0 for result 1, 99 kept as is, anything else 3
        if (gamePlay.isUserWhite && result == 0 || !gamePlay.isUserWhite && result == 2)
            return 1;
        else if (gamePlay.isUserWhite && result == 2 || !gamePlay.isUserWhite && result == 0)
            return -1;
        else if (result == 99)
            return 99;
        else if (result == 1)
            return 0;
        else
            return 3;
    }

    /**
     * Logs straight away as its own event instead of going into eventParams.
     */
    private void saveSource(String newSource) {
        AppUtils.logEvent(getContext(),
                "history", newSource);
    }

    /**
     * The keys written here are the ones onCreate reads back. The defaults there apply only when a
     * key is missing, which never happens for fragments built through this method.
     */
    public static GameHistoryFragment newInstance(long gamePlayed, String playerId,
                                                  String hisUsername, boolean title, boolean stream) {
        GameHistoryFragment fragment = new GameHistoryFragment();
        Bundle args = new Bundle();
        args.putLong("gameplayed", gamePlayed);
        args.putString("playerid", playerId);
        args.putString("hisusername", hisUsername);
        args.putBoolean("title", title);
        args.putBoolean("stream", stream);
        fragment.setArguments(args);
        return fragment;
    }

    private void showBoardSetup(EngineGamePlay engineGamePlay, String source) {
        try {
            // The FEN comes from the parsed game's current position, and the same Game and FEN are
            // handed to analysisHelper after the dialog is shown.
            Game mGame = PgnParser.parseGame(engineGamePlay.pgn);
            String fenString = mGame.getPosition().getFEN();


            // Passing this as the callback means that finishing the setup calls onStartGame below.
            DialogFragment dialog = ActualBoardSetupScreen.newInstance(fenString, this);
            dialog.show(getChildFragmentManager(), "dialog");
            analysisHelper.loadGame(mGame, mGame.getPosition().getFEN());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private void routeToNewBoard(boolean withBoard) {
        HashMap<String, Object> events = new HashMap<String, Object>();
        // The selected game's id is logged at once as a separate event, before any branch is
        // taken.
        events.put("game_id", selectedGame.challengeId);
        AppUtils.logEventParams(getContext(),
                "history", events);
        logEvent("action", "submit");
        // Every branch ends by replacing the content with GameStartFragment on a back stack entry
        // named "HomeScreen", so Back returns here. In the board case on the first device kind,
        // that replacement waits for the setup dialog's callback.
        if (withBoard) {
            if (BoardUtil.isSwapNeoOrSelmeTecPro(BleDeviceManager.getInstance().connectedDevice)) {
                BoardCommand.selectCommandForVersion(MainActivity.defaultLabel).sendCommand("14#1*");
                DialogFragment dialog =
                        ActualBoardSetupScreen.newInstance("rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1",
                                new SetUpPositionOnBoard.IGamesettingDone() {

                                    @Override
                                    public void onStartGame(EngineGamePlay newGame, String source) {
                                        if (selectedGame != null && (getActivity() != null)) {
                                            GameStartFragment fragment = GameStartFragment.newInstance(selectedGame,
                                                    (int) gamesPlayed);
                                            getActivity().getSupportFragmentManager().beginTransaction().addToBackStack("HomeScreen")
                                                    .replace(R.id.content_main, fragment, "NewBoardFragment")
                                                    .commit();
                                        }
                                    }
                                });
                // Not cancelable, so the user must complete the setup before the new game screen
                // can open.
                dialog.setCancelable(false);
                dialog.show(getChildFragmentManager(), "dialog");
            } else {
                if (BoardUtil.isGksx(BleDeviceManager.getInstance().connectedDevice))
                    BoardCommand.selectCommandForVersion(MainActivity.defaultLabel).sendLedCommand(BoardCommand.LedCommand.startgame);

                if (selectedGame != null && (getActivity() != null)) {
                    GameStartFragment fragment = GameStartFragment.newInstance(selectedGame,
                            (int) gamesPlayed);
                    getActivity().getSupportFragmentManager().beginTransaction().addToBackStack("HomeScreen")
                            .replace(R.id.content_main, fragment, "NewBoardFragment")
                            .commit();
                }
            }
        } else {
            // The same board command as the setup branch is sent here, but only for the other
            // device kind, when the user chose to play in the app.
            if (BoardUtil.isGksx(BleDeviceManager.getInstance().connectedDevice))
                BoardCommand.selectCommandForVersion(MainActivity.defaultLabel).sendCommand("14#1*");

            if (selectedGame != null && (getActivity() != null)) {
                GameStartFragment fragment = GameStartFragment.newInstance(selectedGame,
                        (int) gamesPlayed);
                getActivity().getSupportFragmentManager().beginTransaction().addToBackStack("HomeScreen")
                        .replace(R.id.content_main, fragment, "NewBoardFragment")
                        .commit();
            }
        }
    }

    /**
     * Posts the work to the UI thread, so callers may be on any thread, but getActivity must be
     * non-null both now and when the Runnable runs.
     */
    public void analyzeGame(EngineGamePlay engineGamePlay) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Passed empty, so no analysis entries are marked as disabled.
                ArrayList<AnalysisObj> disabledAnalysisList = new ArrayList<>();
                GameOverPojo pojo = buildGameOverPojo(engineGamePlay);
                try {
                    logEvent("action", "submit");
                    // The PGN is parsed again only to count plies; a game with zero moves gets the
                    // same error toast as a syntax error.
                    if (PgnParser.parseGame(pojo.pgn).getTotalNumOfPlies() > 0) {
                        getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.content_main,
                                AnalysisFragment.newInstance(disabledAnalysisList, pojo, false),
                                "analysisfrag").addToBackStack(null).commit();
                    } else {
                        logEvent("disappointment", "incorrectfen_pgn");
                        Toast.makeText(getContext(), R.string.error_pgn, Toast.LENGTH_LONG).show();
                    }
                } catch (PGNSyntaxError e) {
                    logEvent("disappointment", "incorrectfen_pgn");
                    Toast.makeText(getContext(), R.string.error_pgn, Toast.LENGTH_LONG).show();

                    e.printStackTrace();
                } catch (IOException e) {
                    logEvent("disappointment", "error_while_analyze");

                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * New games on the first device kind go to the board setup dialog; every other case, replays
     * included, opens StreamGameDialog. The source argument is not used here.
     */
    public void selectGame(EngineGamePlay game, boolean newGame, String source) {

        selectedGame = game;
        if (newGame) {
            if (BoardUtil.isSwapNeoOrSelmeTecPro(BleDeviceManager.getInstance().connectedDevice))
                showBoardSetup(game, source);
            else
                StreamGameDialog.newInstance().show(getChildFragmentManager(), "StreamGameDialog");
        } else
            StreamGameDialog.newInstance().show(getChildFragmentManager(), "StreamGameDialog");

    }

    @Override
    public void onGamesLoaded(AnalysisList response) {

        isLoading = false;
        // A null response, an empty page, or a callback after onStop all lead to the no-result
        // text. The progress bar is hidden and the screen-open value is recorded in every case.
        if (isResumed && response != null && response.getGamesCount() > 0) {
            ArrayList<GameHistory> moves = GameHistoryAdapter.toGameRecords(response);
            ArrayList<EngineGamePlay> newPlays = new ArrayList<>();
            // Each call builds a fresh adapter and adds another scroll listener.
            adapter = new GameHistoryAdapter((AppCompatActivity) getActivity(),
                    this, moves, users, playerId, opponentName,
                    player.getPlayerId(), stream);
            historyList.setAdapter(adapter);
            historyList.scheduleLayoutAnimation();
            historyList.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                    // Loads the next page once the last item is reached
                    if (layoutManager.findLastVisibleItemPosition() == moves.size() - 1) {
                        GameHistory game = adapter.games.get(adapter.games.size() - 1);
                        adapter.loadMore(game.timestamp, playerId);
                    }
                }
            });
        } else {
            logEvent("disappointment", "No_result");
            noResultText.setVisibility(View.VISIBLE);
        }
        progressBar.setVisibility(View.GONE);
        logEvent("screen_status", "open");
    }

    /**
     * Only records the value; nothing is sent until sendEvent runs from onDestroy.
     */
    void logEvent(String key, String value) {
        eventParams.put(key, value);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onCreateView, so historyList is already bound. The layout manager must be in
        // place before loadGames starts the first page.
        layoutManager = new LinearLayoutManager(getContext());
        LayoutAnimationController controller = AnimationUtils.loadLayoutAnimation(getContext(),
                R.anim.layout_aniamtion_fall_down);
        historyList.setLayoutAnimation(controller);
        historyList.setLayoutManager(layoutManager);
        loadGames(0);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // data is read only for request code 1 with RESULT_OK. The "is_onboard" extra picks both
        // the logged source and whether routeToNewBoard takes the board path.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 1) {
                boolean onboard = data.getBooleanExtra("is_onboard", false);
                if (onboard) {
                    saveSource("board");
                } else {
                    saveSource("app");
                }
                routeToNewBoard(onboard);
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.back)
            getActivity().onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        playerId = getArguments().getString("playerid");
        gamesPlayed = getArguments().getLong("gameplayed", 0);
        opponentName = getArguments().getString("hisusername");
        showTitle = getArguments().getBoolean("title", true);
        stream = getArguments().getBoolean("stream", true);
        // The signed-in player must be available, because both the id comparison and the adapter
        // later call getPlayerId on it.
        player = AppUtils.getPlayer(getContext());
        if (playerId != null) {
            // Viewing one's own history swaps in the local game count and the localized "you" and
            // "your" strings.
            if (playerId.equals(player.getPlayerId())) {
                playerId = player.getPlayerId();
                gamesPlayed = AppUtils.getGameCount(getContext()).playedCnt;
                opponentName = getString(R.string.you);
                possessivePrefix = getString(R.string.your);
            } else {
                possessivePrefix = "";
            }
        }

        AppUtils.logScreenView(getActivity(),
                ScreenName.history_games.name(), "GameHistoryListFragment");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_game_history, container, false);
        historyList = (RecyclerView) view.findViewById(R.id.gamehistory);
        backButton = (ImageView) view.findViewById(R.id.back);
        progressBar = (ProgressBar) view.findViewById(R.id.progressbar);
        gameCountText = (TextView) view.findViewById(R.id.gamecounttext);

        noResultText = (TextView) view.findViewById(R.id.no_result);
        noResultText.setVisibility(View.GONE);

        // gamesPlayed is final by now, since onCreate runs before this method.
        gameCountText.setText(getString(R.string.total_games_played, gamesPlayed));
        TextView title = (TextView) view.findViewById(R.id.title);
        backButton.setOnClickListener(this);


        RelativeLayout topbar = (RelativeLayout) view.findViewById(R.id.topbar);
        if (showTitle) {
            topbar.setVisibility(View.VISIBLE);
            // The title is filled from possessivePrefix, which onCreate set, or left null when no
            // player id was passed.
            title.setText(getString(R.string.your_game_history, possessivePrefix));
        } else {
            topbar.setVisibility(View.GONE);
        }

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Sends the values collected in eventParams once, when the fragment is destroyed.
        sendEvent();

    }

    @Override
    public void onStart() {
        super.onStart();
        ((MyApplication) (getActivity().getApplication())).onFragmentStarted();
        // Marks the fragment as visible, so history results that arrive from now on are shown.
        isResumed = true;
    }

    /**
     * Called when the board setup dialog opened in showBoardSetup completes. Both arguments are
     * ignored, and the game then continues through StreamGameDialog.
     */
    @Override
    public void onStartGame(EngineGamePlay
                                    newGame, String newSource) {
        StreamGameDialog.newInstance().show(getChildFragmentManager(), "StreamGameDialog");
    }

    @Override
    public void onStop() {
        super.onStop();
        isResumed = false;
    }

    /**
     * Sends every key in eventParams as a single event, each with its most recent value.
     */
    void sendEvent() {
        AppUtils.logEventParams(getContext(),
                "gamehistory_plus", eventParams);
    }


}
