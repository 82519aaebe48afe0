/*
 * Runs the home screen: it inflates the home layout, sends each tap to another screen by replacing
 * the content_main container, and keeps the board icon and face-to-face card in step with the
 * Bluetooth board. Board news arrives two ways: through the BoardConnectionFragment callbacks
 * (onBoardConnected, onBoardInfoReceived, onBoardDisconnected) and through the local broadcasts
 * handled by bleReceiver. Both paths save versions, update the icon and start at most one version
 * check, which the boardInfoPending flag guards. onCreate builds the helpers and the Volley queue,
 * onCreateView binds views and hands bleReceiver to PlayDefaults, and onStart and onStop toggle
 * isStarted, which gates most dialogs and screens. Tap actions collect in analyticsParams and are
 * sent once from onDestroy.
 */
package com.selmetec.home;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.valledor.chess.R;
import com.dorvinex.chessapp.MyApplication;
import com.dorvinex.chessapp.async.AppVersionTask;
import com.dorvinex.chessapp.async.LoadPlayerTask;
import com.dorvinex.chessapp.ble.dfu.BleDeviceManager;
import com.dorvinex.chessapp.ble.dfu.BoardUtil;
import com.dorvinex.chessapp.ble.dfu.BoardUtils;
import com.dorvinex.chessapp.ble.dfu.DfuNameFilters;
import com.dorvinex.chessapp.helper.BatteryHelper;
import com.dorvinex.chessapp.helper.ApiKeyProvider;
import com.dorvinex.chessapp.helper.ChallengeFactory;
import com.dorvinex.chessapp.helper.ChallengeHelper;
import com.dorvinex.chessapp.helper.PlayHelper;
import com.dorvinex.chessapp.history.GameHistoryFragment;
import com.dorvinex.chessapp.pojo.EngineGamePlay;
import com.dorvinex.chessapp.pojo.GameCount;
import com.dorvinex.chessapp.ui.AppDialogFragment;
import com.dorvinex.chessapp.ui.BoardConnectionFragment;
import com.dorvinex.chessapp.ui.MainActivity;
import com.dorvinex.chessapp.ui.GameStartFragment;
import com.dorvinex.chessapp.ui.UpdateFragment;
import com.dorvinex.chessapp.ui.WarningCustomDialog;
import com.dorvinex.chessapp.ui.conversation.ConversationListFragment;
import com.dorvinex.chessapp.ui.facetoface.FaceToFaceDialog;
import com.dorvinex.chessapp.ui.facetoface.FacetoFaceGameSetting;
import com.dorvinex.chessapp.ui.facetoface.FaceToFaceStartDialog;
import com.dorvinex.chessapp.ui.promotiondlg.PromotionDialog;
import com.dorvinex.chessapp.ui.random.RandomGameFragment;
import com.dorvinex.chessapp.util.AppUtils;
import com.dorvinex.chessapp.util.ChallengeConstants;
import com.dorvinex.chessapp.util.ChallengeNavigator;
import com.dorvinex.chessapp.util.F2FChallengeListener;
import com.dorvinex.chessapp.util.TermsTextBuilder;
import com.dorvinex.chessmoves.model.Challenge;
import com.dorvinex.chessmoves.model.Player;
import com.dorvinex.common.controller.PgnParser;
import com.dorvinex.common.ui.DialogListener;
import com.selmetec.ScreenName;
import com.selmetec.analytics.AnalyticsParam;
import com.selmetec.ble.commands.BoardCommand;
import com.selmetec.boardview.ActualBoardSetupScreen;
import com.selmetec.challenge.ChallengeManager;
import com.selmetec.dialogs.FirmwareUpdateDialog;
import com.selmetec.event.ChatWebFragment;
import com.selmetec.event.PuzzleWebFragment;
import com.selmetec.friend.FriendMapper;
import com.selmetec.gamesetting.EngineGameSettingFragment;
import com.selmetec.gamesetting.PlayWithAiDialog;
import com.selmetec.intro.BoardIntroFragment;
import com.selmetec.intro.productintro.ProductListFragment;
import com.selmetec.intro.productstatus.ConfigResponse;
import com.selmetec.lichess.LichessLoginView;
import com.selmetec.lichess.LichessManager;
import com.selmetec.lichess.LichessUtil;
import com.selmetec.lichess.lichessui.BotItem;
import com.selmetec.lichess.lichessui.LichessBotListScreen;
import com.selmetec.liveevent.AnalyzeGamesFragment;
import com.selmetec.positionsetup.ChoosePosObject;
import com.selmetec.positionsetup.ChoosePositionViewPager;
import com.selmetec.positionsetup.EndingPositionFragment;
import com.selmetec.positionsetup.MiddelPositionFragment;
import com.selmetec.positionsetup.OpeningPositionScreen;
import com.selmetec.positionsetup.SetUpPositionOnBoard;
import com.selmetec.profile.ProfileFragment;
import com.selmetec.profile.ProfileHelper;
import com.selmetec.setting.BoardSettingsFragment2;
import com.selmetec.setting.BoardVersionDialog;
import com.selmetec.squareoffpro.FenCommandBuilder;
import com.selmetec.squareoffpro.ProUpdate;
import com.selmetec.squareoffpro.ProUpdateWifiFragment;
import com.selmetec.streamgame.StreamGameFragment;
import com.selmetec.wifisetup.WifiSetupFragment;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import no.nordicsemi.android.support.v18.scanner.ScanResult;

import org.json.JSONObject;

/**
 * Home screen of the app.
 */
public class HomeFragment extends BoardConnectionFragment implements View.OnClickListener,
        BatteryHelper.BatteryListener, PlayHelper.PlayListener,
        DialogListener, EngineGameSettingFragment.PositionListener, PlayDefaults.HomeListener,
        View.OnTouchListener, F2FChallengeListener, ProfileHelper.BoardUpdateListener,
        AppVersionTask.ServerCallback, UserConfigManager.ConfigListener, HomeAdapter.HomeItemListener, BotListListener {
    /**
     * Used as the tag of the Log.d calls in loadBoardPreferences and in the boardversion branch of
     * bleReceiver.
     */
    private static final String TAG = "t";


    /**
     * Created in onCreate, passed to UserConfigManager.fetchConfig by submitPlayerInfo, and
     * stopped in onDestroy, so config requests belong to this fragment's lifetime.
     */
    com.android.volley.RequestQueue requestQueue;

    private View rootView;
    LinearLayout playWithAiButton;
    LinearLayout playOnlineButton;
    private LinearLayout streamGameButton;

    private ImageView connectButton;

    private LinearLayout faceToFaceLayout;
    /**
     * True only between onStart and onStop. Setup, version, firmware and battery dialogs, intros,
     * the bot list and checkBoardVersion all check it, so nothing is shown or requested while home
     * is stopped.
     */
    private boolean isStarted;

    private RelativeLayout bottomProfileLayout;
    private RelativeLayout bottomPlayLayout;
    private RelativeLayout bottomMessageLayout;

    private ImageView bottomHighlight1;
    private ImageView bottomHighlight2;
    private ImageView bottomHighlight3;
    private LinearLayout botLayout;

    private AudioManager audioManager;
    private SoundPool soundPool;
    private int messageSoundId;
    /**
     * Set false in onResume and true in onPause; onOpenChallengeAccepted skips its prompt while
     * this is true.
     */
    private boolean isPaused;
    /**
     * The signed-in player loaded in onCreate. It identifies the user for challenges, game
     * history, puzzle links and version checks, so onCreate must run before any of those.
     */
    private Player player2;

    /**
     * Filled by logEvent and sent as one "home_plus" event in onDestroy, then cleared. Every
     * logEvent call in this class uses the key "action", and a HashMap keeps one value per key, so
     * only the last tap survives. Tapping playwithai and then streamgame leaves action =
     * "strem_game_plus".
     */
    private HashMap<String, Object> analyticsParams = new HashMap<>();


    /**
     * The last face-to-face challenge built by onFaceToFaceGameSetup. onChallengeSent and
     * onActivityResult with request code 11 start this same object, so it must be set before
     * either runs.
     */
    private Challenge challenge;
    private RecyclerView puzzleRecyclerView;
    private RecyclerView botRecyclerView;


    private TextView displayNameText;
    private ImageView boardStatusIcon;


    private boolean isRunning;
    private ProgressBar progressBar;

    /**
     * Once true, onPercentChanged still plays the warning sound on low readings but shows the
     * low-battery dialog no more for this fragment instance.
     */
    private boolean batteryWarningShown = false;
    private RelativeLayout bannerLayout;
    /**
     * bannerId comes from the latest onHomeBanner and is what the closebanner tap marks as
     * dismissed and tracks.
     */
    private String bannerId, bannerLink;
    private TextView bannerMessage;
    private int notificationSoundId;
    private TextView bannerTimer;
    /**
     * Reset to -1 for each banner and replaced only when the banner JSON has a countdown time; the
     * timer runs only for values above zero.
     */
    private long bannerEndTime;
    private TextView bannerTitle;
    private PlayHelper playHelper;
    private PlayDefaults playDefaults;
    private MyApplication app;
    private ProfileHelper profileHelper;
    private HomeScreenHelper homeScreenHelper;
    HomeHandler handler;

    /**
     * Read from the "swapneointro" preference in loadBoardPreferences; while true, showNeoIntro
     * and showSwapIntro do nothing.
     */
    private boolean swapNeoIntroSeen;

    /**
     * Read from the arguments in onCreate, handed to PlayDefaults once in onCreateView and then
     * set to null, so a later onCreateView on the same instance does not handle the same link
     * again.
     */
    private String deepLink;

    @Override
    public void onBoardConnecting() {
        // Only logs and refreshes; onRefresh has an empty body in this class, and the getActivity
        // check skips it when the fragment is detached.
        playDefaults.log("A", "__", "connecting ");

        if (getActivity() != null) {

            onRefresh();
        }
    }


    /**
     * The connection dialog opened from the connect button. onBoardConnected,
     * onBoardConnectionFailed and the boardversion broadcast forward results to it while it
     * exists; the last two also require it to be visible.
     */
    private ConnectionDialog connectFragment;


    /**
     * Delegates sign-in to PlayHelper; onStart calls it with null.
     */
    private void logInFirebase(String email) {

        playHelper.logIn(email);

    }


    /**
     * Replaces each null argument with an empty string before the config fetch. This fragment is
     * passed as the listener, so results come back through the ConfigListener methods here, such
     * as onConfigSuccess.
     */
    private void submitPlayerInfo(String boardversion, String hwversion,
                                  String macid) {
        if (macid == null) macid = "";
        if (boardversion == null) boardversion = "";
        if (hwversion == null) hwversion = "";

        UserConfigManager.getOrCreateInstance().fetchConfig(boardversion, hwversion,
                macid, player2, requestQueue, this, getContext());
    }


    private void loadPlayerProfile() {
        Player player = AppUtils.getPlayer(getContext());
        // executeOnExecutor with THREAD_POOL_EXECUTOR lets this task run alongside other
        // AsyncTasks instead of waiting in the default serial queue.
        new LoadPlayerTask(getContext(), player.getPlayerId()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Does nothing without a pending ProUpdate. If ProfileHelper reports a Wi-Fi status and a live
     * Wi-Fi link, the update screen opens at once with a toast. Otherwise Wi-Fi setup opens first
     * under the back-stack name "wifiscreen".
     */
    private void openProUpdate() {
        ProUpdate proUpdate = profileHelper.getProUpdate();

        if (proUpdate != null) {
            if (profileHelper.wifiStatus != null && getActivity() != null && profileHelper.wifiConnected) {

                Toast.makeText(getContext(), "Update started", Toast.LENGTH_LONG).show();
                ProUpdateWifiFragment f = ProUpdateWifiFragment.newInstance(proUpdate, false);
                getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.content_main, f,
                        "proupdateinfo").addToBackStack(null).commit();
            } else {
                WifiSetupFragment wifiSetupFragment = WifiSetupFragment.newInstance(profileHelper.getProUpdate());
                getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.content_main, wifiSetupFragment)
                        .addToBackStack("wifiscreen").commit();
            }
        }
    }

    /**
     * Must run before anything reads the view fields; onCreateView calls it straight after
     * inflating. setupPositionList inside it reads playDefaults, so onCreate must have run first.
     */
    private void bindViews(View view) {

        playWithAiButton = view.findViewById(R.id.playwithai);
        playOnlineButton = view.findViewById(R.id.playonline);
        streamGameButton = view.findViewById(R.id.streamgame);
        connectButton = view.findViewById(R.id.connectbutton);
        bottomPlayLayout = view.findViewById(R.id.bottomplay);
        bottomMessageLayout = view.findViewById(R.id.bottommessage);
        bottomProfileLayout = view.findViewById(R.id.bottomprofile);
        bottomHighlight1 = view.findViewById(R.id.bottomhighlight1);
        bottomHighlight2 = view.findViewById(R.id.bottomhighlight2);
        bottomHighlight3 = view.findViewById(R.id.bottomhighlight3);
        displayNameText = view.findViewById(R.id.displayname);
        boardStatusIcon = view.findViewById(R.id.boardstatusicon);
        botLayout = view.findViewById(R.id.botlayout);
        faceToFaceLayout = view.findViewById(R.id.facetofacelayout);
        progressBar = view.findViewById(R.id.progressbar);
        bannerLayout = view.findViewById(R.id.bannerlayout);
        bannerTitle = view.findViewById(R.id.bannertitle);
        bannerMessage = view.findViewById(R.id.bannermessage);
        bannerTimer = view.findViewById(R.id.bannertimer);
        view.findViewById(R.id.closebanner).setOnClickListener(this);
        Button exploreAnalysisButton = view.findViewById(R.id.exploreanalysis);
        exploreAnalysisButton.setOnClickListener(this);
        puzzleRecyclerView = view.findViewById(R.id.puzzleview);
        botRecyclerView = view.findViewById(R.id.botview);
        RecyclerView positionRecyclerView = view.findViewById(R.id.customposview);
        View customPosrow = view.findViewById(R.id.customposrow);
        View botrow = view.findViewById(R.id.challengebotrow);
        customPosrow.setOnClickListener(this);
        botrow.setOnClickListener(this);
        setupPositionList(positionRecyclerView);


        // Marks the Play tab as selected, since home is the Play tab.
        highlightBottomTab(1);

        bottomPlayLayout.setOnClickListener(this);
        bottomMessageLayout.setOnClickListener(this);
        bottomProfileLayout.setOnClickListener(this);
        connectButton.setOnClickListener(this);
        playWithAiButton.setOnClickListener(this);
        playOnlineButton.setOnClickListener(this);
        streamGameButton.setOnClickListener(this);
        faceToFaceLayout.setOnClickListener(this);
        // Touch listeners only swap pressed backgrounds; onTouch returns false, so the click
        // listeners set above still fire.
        playOnlineButton.setOnTouchListener(this);
        playWithAiButton.setOnTouchListener(this);
        streamGameButton.setOnTouchListener(this);
        faceToFaceLayout.setOnTouchListener(this);


    }


    /**
     * Registers this fragment with BatteryHelper so battery readings arrive in onPercentChanged.
     * It is called after each board version report, and onStart and boardtyperesponse also
     * register directly.
     */
    private void registerBoardListener() {

        BatteryHelper.getInstance().register(this, getContext());

    }


    /**
     * Reads the ReviewInfo or the exception from the early review request without acting on
     * either; the review UI is launched only through startReviewFlow and launchReviewFlow.
     */
    private static void onReviewTaskComplete(Task<ReviewInfo> task) {
        if (task.isSuccessful()) {
            // We can get the ReviewInfo object
            ReviewInfo reviewInfo = task.getResult();
        } else {
            // There was some problem, continue regardless of the result.
            task.getException();
        }
    }

    private void launchReviewFlow(com.google.android.play.core.review.ReviewManager manager,
                                  Task<ReviewInfo> request) {
        // A failed request is dropped without a message; only a successful one launches the flow,
        // and its completion goes to ReviewCompleteListener.
        if (request.isSuccessful()) {
            // We got the ReviewInfo object
            ReviewInfo reviewInfo = request.getResult();
            Task<Void> flow = manager.launchReviewFlow(getActivity(), reviewInfo);
            flow.addOnCompleteListener(new ReviewCompleteListener(HomeFragment.this));
        }
    }


    /**
     * Does nothing before onActivityCreated sets audioManager. Sound plays only in normal ringer
     * mode, so silent and vibrate stay quiet. The play arguments are full left and right volume,
     * priority 0, no loop and normal rate.
     */
    private void playSound(int soundPlay) {
        if (audioManager != null) {
            if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
                soundPool.play(soundPlay, 1, 1, 0, 0, 1);
            }
        }
    }



    /**
     * onCreate reads the "deeplink" argument with getArguments(), so the fragment should be built
     * here rather than with a bare constructor.
     */
    public static HomeFragment newInstance(boolean showBotList, String deeplinkUrl) {

        HomeFragment fragment = new HomeFragment();

        Bundle args = new Bundle();

        args.putBoolean("shouldshowhl", showBotList);
        args.putString("deeplink", deeplinkUrl);

        fragment.setArguments(args);

        return fragment;
    }

    /**
     * One-shot guard: the first version report, from the boardversion broadcast, boardtyperesponse
     * or onBoardInfoReceived, starts checkBoardVersion, and later reports only save or show data.
     * Nothing here sets it back to true, so it holds for this fragment instance; onActivityResult
     * with code -2 calls checkBoardVersion without it.
     */
    private boolean boardInfoPending = true;

    private void hideBoardStatus() {
        // Despite the name it does not hide the status icon; it only refreshes the face-to-face
        // card for the connected state.
        updateBoardViews(true);
    }

    /**
     * Runs on the UI thread through updateBoardType. When connected, it picks the connect icon by
     * a case-insensitive board type: "swap", "pro", or the default board image. When disconnected,
     * the type is ignored, the face-to-face card is hidden and disabled, and the connect icon and
     * status icon are shown.
     */
    private void setBoardImage(String boardType, boolean isConnected) {
        if (isConnected) {
            if (boardType != null && boardType.equalsIgnoreCase("swap")) {
                connectButton.
                        setImageResource(R.drawable.applayout);
            } else if (boardType.equalsIgnoreCase("pro")) {
                connectButton.
                        setImageResource(R.drawable.proboard_new);
            } else {
                connectButton.setImageResource(R.drawable.board);
            }
        } else {
            faceToFaceLayout.setVisibility(View.GONE);
            faceToFaceLayout.setEnabled(false);
            boardStatusIcon.setVisibility(View.VISIBLE);
            connectButton.setImageResource(R.drawable.connect_new_icon);
        }
    }

    /**
     * Reads the saved board state and refreshes the icon. With connected true, the status icon
     * shows OK only when the board is registered and no update is flagged; for example, registered
     * with hasboardupdate true shows the alert. A null context skips everything.
     */
    private void loadBoardPreferences(Context context, boolean connected) {
        if (context != null) {
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            String boardType = sharedPreferences.getString("boardtype", null);
            String version = sharedPreferences.getString("version", null);
            String hwversion = sharedPreferences.getString("hwversion", null);
            boolean isregistered = sharedPreferences.getBoolean("isboardregistered", false);
            boolean isUpdate = sharedPreferences.getBoolean("hasboardupdate", false);
            swapNeoIntroSeen = sharedPreferences.getBoolean("swapneointro", false);
            // MainActivity.defaultLabel is a shared static, and every BoardCommand.getInstance
            // call in this class passes it, so the saved version must be loaded here before board
            // commands go out. It is null when no version has been saved.
            MainActivity.defaultLabel = version;

            updateBoardType(boardType, connected);

            Log.d(TAG, "setBoardImage:  isregistered= "
                    + isregistered + " isUpdate available = " + isUpdate);
            if (connected) {
                if (isregistered && !isUpdate) {

                    boardStatusIcon.setImageResource(R.drawable.chessbaord_status_ok);
                    boardStatusIcon.setVisibility(View.VISIBLE);
                } else {
                    boardStatusIcon.setImageResource(R.drawable.alert_status);
                    boardStatusIcon.setVisibility(View.VISIBLE);
                }
            }
        }

    }


    /**
     * Posted with runOnUiThread because BLE callbacks and broadcasts may call it off the main
     * thread. The card shows when the board is connected and its label supports face-to-face, or
     * whenever the connected device needs a board setup or a start command, even with isConnected
     * false. Example: isConnected false but needsBoardSetup true gives a visible card.
     */
    private void updateConnectionViews(final boolean isConnected) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if ((isConnected && (BoardCommand.supportsFaceToFace(MainActivity.defaultLabel))
                            || BoardUtil.needsBoardSetup(BleDeviceManager.getInstance().connectedDevice)
                            || BoardUtil.needsStartCommand(BleDeviceManager.getInstance().connectedDevice))) {
                        faceToFaceLayout.setVisibility(View.VISIBLE);
                        faceToFaceLayout.setEnabled(true);
                    } else {
                        faceToFaceLayout.setVisibility(View.GONE);
                        faceToFaceLayout.setEnabled(false);
                    }
                }
            });
        }
    }

    private void setupBotList(RecyclerView botRecyclerView) {
        // The bot row stays hidden until onLichessBotReceived fills it. Without a stored Lichess
        // access token no list is requested at all.
        botLayout.setVisibility(View.GONE);
        botRecyclerView.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false));

        if (LichessUtil.getAccessTokenFromPreference(getContext()) == null) {

            botLayout.setVisibility(View.GONE);
        } else {
            homeScreenHelper.getBotList();
        }
    }

    /**
     * Shows the board version dialog, but only while started.
     */
    private void showSetupDialog() {
        if (isStarted) {

            DialogFragment fragment = new BoardVersionDialog();

            fragment.show(getChildFragmentManager(), "dialog");
        }

    }

    /**
     * Handles the local broadcasts that PlayDefaults registers in onCreateView; it is unregistered
     * in onStop and in onDestroyView. Each case is chosen by the intent's action string.
     */
    BroadcastReceiver bleReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            String version;

            switch (action) {
                case "com.nordicsemi.nrfUART.ACTION_GATT_DISCONNECTED":
                    // Disconnection runs the same view reset as the onBoardDisconnected callback.
                    onBoardConnectionChanged(false);

                    break;

                case "com.nordicsemi.nrfUART.ACTION_DATA_AVAILABLE":

                    final String record =
                            intent.getStringExtra("com.nordicsemi.nrfUART.EXTRA_DATA");
                    if (record != null) {

                        // Report board error codes to analytics
                        for (int i = 0; i < DfuNameFilters.extendedNameFilters.length; i++) {
                            if (record.equals(DfuNameFilters.extendedNameFilters[i])
                            ) {
                                AppUtils.logUserProperty(requireContext(), "board_error", record);
                            }
                        }
                    }

                    break;

                case "com.nordicsemi.nrfUART.DESCRIPTOR_WRITEN":
                    // This broadcast counts as a completed connection, so the views switch to
                    // connected before the stoppreading action and the playledoff LED command go
                    // to the board.
                    onBoardConnectionChanged(true);
                    BoardCommand.getInstance(MainActivity.defaultLabel).sendAction(BoardCommand.BoardAction.stoppreading);
                    BoardCommand.getInstance(MainActivity.defaultLabel).sendLedCommand(BoardCommand.LedCommand.playledoff);
                    break;

                case "com.nordicsemi.nrfUART.BLE_TERN_OFF":
                    // Refreshes only the face-to-face card for a disconnected state; the connect
                    // icon and preferences are left as they are.
                    updateBoardViews(false);
                    break;

                case "com.selmetec.boardversion":

                    byte[] verionArray = intent.getByteArrayExtra("com.nordicsemi.nrfUART.EXTRA_DATA");
                    Log.d(TAG, "onReceive: verionArray = " + Arrays.toString(verionArray));
                    AppUtils.log("board version = " + Arrays.toString(verionArray));
                    // The board type is read before the length check, so the connection dialog and
                    // icon still update when the version array is empty.
                    String boardType = BoardUtils.getBoardCode(BleDeviceManager.getInstance().connectedDevice);

                    if (verionArray.length > 0) {
                        // Bytes 0 and 1 form the hardware version and bytes 2 to 4 the firmware
                        // version. For {1, 2, 3, 4, 5} this gives hwversion "1.2" and version
                        // "3.4.5".
                        String hwversion =
                                verionArray[0] + "." + verionArray[1];

                        version = verionArray[2]
                                + "."
                                + verionArray[3]
                                + "." + verionArray[4];

                        AppUtils.log("board version = " + version);
                        String defaultfw = BoardCommand.getInstance(MainActivity.defaultLabel).getDefaultFirmware();

                        // Saved before the check so preferences hold the new versions even when
                        // boardInfoPending has already cleared and no check runs.
                        saveBoardVersion(version, hwversion);

                        if (boardInfoPending) {
                            boardInfoPending = false;
                            checkBoardVersion(version, hwversion, defaultfw);
                        }

                    }

                    if (connectFragment != null && connectFragment.isVisible()) {
                        connectFragment.connectBoard(boardType);
                    }
                    updateBoardType(boardType, true);


                    registerBoardListener();

                    break;

                case "boardtyperesponse":

                    // A type derived from the device address wins; the "boardtype" extra is used
                    // only when none is found. Unlike the boardversion case, these versions are
                    // not saved to preferences.
                    String boardtypemac1 = BoardUtils.getBoardTypeByAddress(BleDeviceManager.getInstance().connectedDevice);


                    version = intent.getStringExtra("version");
                    if (boardtypemac1 == null) {
                        boardtypemac1 = intent.getStringExtra("boardtype");
                    }
                    String hwversion = intent.getStringExtra("hwversion");
                    String defaultfw1 = BoardCommand.getInstance(MainActivity.defaultLabel).getDefaultFirmware();
                    AppUtils.log("board version = " + version + " hw = " + hwversion);

                    if (boardInfoPending) {
                        boardInfoPending = false;
                        checkBoardVersion(version, hwversion, defaultfw1);
                    }


                    if (boardtypemac1 != null) {
                        updateBoardType(boardtypemac1, true);
                    }

                    // Same registration as registerBoardListener, so battery updates start once
                    // the board type is known.
                    BatteryHelper.getInstance().register(HomeFragment.this, getContext());


                    break;
            }
        }
    };


    /**
     * HomeAdapter gets this fragment as its listener plus a mode number. This class uses 1 for
     * home items, 2 for bots and 3 for positions; mode 3 lists the position items from
     * PlayDefaults in a horizontal row.
     */
    private void setupPositionList(RecyclerView positionRecyclerView) {
        positionRecyclerView.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false));
        List<ChoosePosObject> posList = playDefaults.getPositionItems();
        HomeAdapter positionadapter = new HomeAdapter(posList, requireContext(), this, 3);
        positionRecyclerView.setAdapter(positionadapter);
    }

    private void loadGameSetup() {

        playDefaults.loadSetup(getContext());

    }

    /**
     * Fills the horizontal row with PlayDefaults' home items; onCreateView always passes true for
     * shouldShowhl.
     */
    private void setupOngoingList(RecyclerView puzzleRecyclerView, boolean shouldShowhl) {
        puzzleRecyclerView.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false));

        List<HomeItem> puzzleObjects = playDefaults.getHomeItems(shouldShowhl);
        HomeAdapter puzzleadapter = new HomeAdapter(puzzleObjects, requireContext(), this, 1);
        puzzleRecyclerView.setAdapter(puzzleadapter);

    }


    /**
     * Finds the position to set up on the board. A null PGN, or one that fails to parse, leaves
     * the standard start FEN. Otherwise the game is run to the end of its main line and that
     * position's FEN is used.
     */
    private void openGameFromPgn(EngineGamePlay engineGamePlay) {
        String pgn = engineGamePlay.pgn;
        String fen = "rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1";
        if (pgn != null) {
            chesspresso.game.Game game = null;
            try {
                game = PgnParser.parse(pgn);
                game.gotoEndOfLine();
                fen = game.getPosition().getFEN();
            } catch (chesspresso.pgn.PGNSyntaxError e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

        }
        openBoardSetup(fen);
    }

    private void openBoardSetup(String fen) {
        // The standard start position sends no command; any other FEN is turned into a board
        // command by FenCommandBuilder and sent before the setup dialog appears.
        if (!fen.equals("rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1")) {
            String pro = FenCommandBuilder.getInstance().buildCommand(fen);
            BoardCommand.getInstance(MainActivity.defaultLabel).sendCommand(pro);
        }

        // The setup dialog cannot be cancelled, so the user must finish placing pieces. Its
        // onStartGame ignores its own arguments and opens GameStartFragment with
        // playDefaults.gamePlay.
        DialogFragment dlg = ActualBoardSetupScreen.newInstance(fen, new SetUpPositionOnBoard.IGamesettingDone() {
            @Override
            public void onStartGame(EngineGamePlay engineGamePlay, String fen) {
                GameStartFragment newBoardFragment = GameStartFragment.newInstance(playDefaults.gamePlay, 0);
                getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.content_main, newBoardFragment,
                        "NewBoardFragment").commit();
            }
        });

        dlg.setCancelable(false);
        dlg.show(getChildFragmentManager(), "dialog");
    }

    private void startGameFromId(String gameId) {
        System.out.println("game id = " + gameId);
        // Reads "broadcast/<gameId>" from Firebase once. A missing node or a challenge
        // ChallengeManager does not call watchable shows the "does not exist" toast; a watchable
        // one is retyped to 15 and started. A cancelled read does nothing.
        com.google.firebase.database.FirebaseDatabase.getInstance().getReference().child("broadcast").child(gameId)
                .addListenerForSingleValueEvent(new com.google.firebase.database.ValueEventListener() {
                    @Override
                    public void onCancelled(com.google.firebase.database.DatabaseError error) {

                    }

                    @Override
                    public void onDataChange(com.google.firebase.database.DataSnapshot dataSnapshot) {
                        if (dataSnapshot.getValue() != null) {
                            Challenge challenge = dataSnapshot.getValue(Challenge.class);
                            if (ChallengeManager.isWatchable(challenge)) {
                                challenge.setChallengeType(15);
                                ChallengeNavigator.startGame(challenge, player2, (AppCompatActivity) getActivity());
                            } else {
                                Toast.makeText(getContext(), HomeFragment.this.getString(R.string.this_game_dose_not_exist), Toast.LENGTH_LONG).show();
                            }

                        } else {
                            Toast.makeText(getContext(), HomeFragment.this.getString(R.string.this_game_dose_not_exist), Toast.LENGTH_LONG).show();
                        }
                    }
                });
    }


    /**
     * 1 selects Play, 2 Messages and 3 Profile. The selected tab gets full alpha and the blue
     * underline; the other two drop to 0.5 alpha with no background. Any other value changes
     * nothing.
     */
    private void highlightBottomTab(int i) {
        switch (i) {
            case 1:
                bottomProfileLayout.setAlpha(
                        (float) 0.5);
                bottomPlayLayout.setAlpha(
                        (float) 1);

                bottomMessageLayout.setAlpha(
                        (float) 0.5);
                bottomHighlight1.setBackgroundResource(R.drawable.blueline);
                bottomHighlight2.setBackgroundResource(0);
                bottomHighlight3.setBackgroundResource(0);

                break;
            case 2:
                bottomProfileLayout.setAlpha(
                        (float) 0.5);
                bottomPlayLayout.setAlpha(
                        (float) 0.5);

                bottomMessageLayout.setAlpha(
                        (float) 1);
                bottomHighlight2.setBackgroundResource(R.drawable.blueline);
                bottomHighlight1.setBackgroundResource(0);
                bottomHighlight3.setBackgroundResource(0);
                break;

            case 3:
                bottomProfileLayout.setAlpha(
                        (float) 1);
                bottomPlayLayout.setAlpha(
                        (float) 0.5);

                bottomMessageLayout.setAlpha(
                        (float) 0.5);

                bottomHighlight3.setBackgroundResource(R.drawable.blueline);
                bottomHighlight2.setBackgroundResource(0);
                bottomHighlight1.setBackgroundResource(0);
                break;
        }

    }

    /**
     * When connected, a pro board takes its type straight from the device and skips the saved
     * preferences, so its status icon is not refreshed here; other boards go through
     * loadBoardPreferences. When disconnected, both branches reset the views and reload
     * preferences for the disconnected state.
     */
    private void onBoardConnectionChanged(boolean isConnected) {
        if (isConnected) {

            updateBoardViews(true);

            updateConnectionViews(true);
            if (BoardUtil.isProBoard(BleDeviceManager.getInstance().connectedDevice)) {
                updateBoardType(BoardUtils.getBoardCode(BleDeviceManager.getInstance().connectedDevice), true);
            } else {
                loadBoardPreferences(getContext(), true);
            }
        } else {
            updateBoardViews(false);

            updateConnectionViews(false);
            loadBoardPreferences(getContext(), false);
        }
    }


    @Override
    public void onBoardClicked(int position) {
        // The progress bar stays visible until onResume hides it when the user returns to home.
        progressBar.setVisibility(View.VISIBLE);
        AppUtils.logScreen(getActivity(), ScreenName.custom_position.name(), "ChoosePositionViewPager");
        // Position 0 opens openings and 1 middle games; every other value, including negatives,
        // opens endings.
        if (position == 0) {
            Fragment fragment = OpeningPositionScreen.newInstance(null, getString(R.string.opening));
            requireActivity().getSupportFragmentManager().beginTransaction().replace(R.id.content_main, fragment).addToBackStack(null).commit();
        } else if (position == 1) {
            Fragment fragment = MiddelPositionFragment.newInstance(null, getString(R.string.middle));
            requireActivity()
                    .getSupportFragmentManager().beginTransaction().replace(R.id.content_main, fragment).addToBackStack(null).commit();
        } else {
            Fragment fragment = EndingPositionFragment.newInstance(null, getString(R.string.ending));
            requireActivity()
                    .getSupportFragmentManager().beginTransaction()
                    .replace(R.id.content_main, fragment).addToBackStack(null).commit();
        }

    }

    @Override
    public void onChoosePosition(String id, String uid) {
        // The uid parameter is not used; only the position id goes to ChoosePositionViewPager.
        getActivity().getSupportFragmentManager().beginTransaction()
                .replace(R.id.content_main, ChoosePositionViewPager.newInstance(id, null)).addToBackStack(null).commit();
    }


    /**
     * Does anything only when the connected board needs a setup; otherwise it returns without
     * sending. A null FEN counts as the start position, and that position gets a different setup
     * command from any other FEN.
     */
    public void sendChallengeToBoard(Challenge challenge, List<String> msgList, Player p2) {
        String fen;
        if (challenge.getGameState().getFen() != null) {
            fen = challenge.getGameState().getFen();
        } else {
            fen = "rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1";
        }
        if (BoardUtil.needsBoardSetup(BleDeviceManager.getInstance().connectedDevice)) {
            if (fen.equals("rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1")) {
                BoardCommand.getInstance(MainActivity.defaultLabel)
                        .sendCommand("14#1*");
            } else {
                BoardCommand.getInstance(MainActivity.defaultLabel)
                        .sendCommand("14#2*");
            }

            DialogFragment dlg = ActualBoardSetupScreen.newInstance(fen, new SetUpPositionOnBoard.IGamesettingDone() {
                @Override
                public void onStartGame(EngineGamePlay engineGamePlay, String fen) {
                    // Once the user confirms the setup, a progress dialog covers the send.
                    // onChallengeSent and onChallengeSendFailed both dismiss it.
                    showProgressDialog(getString(R.string.please_wait), true);
                    playDefaults.sendBoardMessages(msgList, p2.getDisplayName(), challenge.getChallengeId());
                }
            });

            dlg.setCancelable(false);
            dlg.show(getChildFragmentManager(), "dialog");

        }
    }


    @Override
    public void onMembershipResult(int membership) {
    }

    @Override
    public void onMemberActivationDone(JSONObject response, JSONObject error, String uid) {
    }

    /**
     * At most one dialog at a time: showProgressDialog does nothing while this is non-null, and
     * dismissProgressDialog sets it back to null.
     */
    ProgressDialog progressDialog;


    /**
     * Dismisses the progress dialog, if one is showing.
     */
    public void dismissProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    @Override
    public void onRegistrationDone() {

    }

    @Override
    public void onProfileUpdated() {

    }

    @Override
    public void onChallengeSendFailed() {
        // Posted to the UI thread because the failure may be reported off the main thread. It
        // needs the fragment to be attached.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dismissProgressDialog();
                Toast.makeText(getContext(), R.string.error, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Used when the board needs registration or an update: it forces the alert icon to show.
     */
    public void showBoardAlert() {
        boardStatusIcon.setVisibility(View.VISIBLE);
        boardStatusIcon.setImageResource(R.drawable.alert_status);
    }


    @Override
    public void startChallenge(Challenge challenge) {
        // Same FEN rule as sendChallengeToBoard: a null FEN becomes the start position.
        String fen;
        if (challenge.getGameState().getFen() != null) {
            fen = challenge.getGameState().getFen();
        } else {
            fen = "rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1";
        }
        // Three cases. A board that needs setup gets a setup command and a non-cancelable setup
        // dialog, and the game starts from its onStartGame. A board that needs only a start
        // command gets that command and the game starts at once. Any other board starts the game
        // directly.
        if (BoardUtil.needsBoardSetup(BleDeviceManager.getInstance().connectedDevice)) {
            if (fen.equals("rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1")) {
                BoardCommand.getInstance(MainActivity.defaultLabel)
                        .sendCommand("14#1*");
            } else {
                BoardCommand.getInstance(MainActivity.defaultLabel)
                        .sendCommand("14#2*");
            }

            DialogFragment dlg = ActualBoardSetupScreen.newInstance(fen, new SetUpPositionOnBoard.IGamesettingDone() {
                @Override
                public void onStartGame(EngineGamePlay engineGamePlay, String fen) {


                    ChallengeNavigator.startGame(challenge, player2, (AppCompatActivity) getActivity());


                }
            });

            dlg.setCancelable(false);
            dlg.show(getChildFragmentManager(), "dialog");

        } else {
            if (BoardUtil.needsStartCommand(BleDeviceManager.getInstance().connectedDevice)) {
                BoardCommand.getInstance(MainActivity.defaultLabel)
                        .sendCommand("14#1*");
            }
            ChallengeNavigator.startGame(challenge, player2, (AppCompatActivity) getActivity());
        }


    }

    @Override
    public void onBotClicked(BotItem botItem, int position) {
        // Opens the bot detail dialog with the tapped bot's id, name, description and list
        // position.
        DialogFragment dialogFragment = LichessBotListScreen.newInstance(botItem.getBotid(), botItem.getBotname(), botItem.getBotdescription(), position);
        dialogFragment.show(getChildFragmentManager(), "dialog");
    }

    @Override
    public void onBoardUpdateAvailable(String boardversionversion, String hwversion) {
        // Sets "hasboardupdate" so the next loadBoardPreferences shows the alert. The dialog's
        // versions come from ProfileHelper's ProUpdate, not from this method's arguments. Nothing
        // happens while stopped.
        if (isStarted) {
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getContext())
                    .edit();
            editor.putBoolean("hasboardupdate", true);
            editor.apply();
            boardStatusIcon.setVisibility(View.VISIBLE);
            boardStatusIcon.setImageResource(R.drawable.alert_status);

            ProUpdate proUpdate = profileHelper.getProUpdate();
            DialogFragment fragment = null;


            fragment = FirmwareUpdateDialog.newInstance(proUpdate.version, proUpdate.hardwareVersion);
            fragment.setCancelable(false);
            fragment.show(getChildFragmentManager(), "dialog");
        }

    }

    @Override
    public void onBoardUpToDate(String boardversion, String hwversion) {
        // Clears the update flag first, so later icon refreshes show OK for a registered board.
        if (getContext() != null) {
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getContext())
                    .edit();
            editor.putBoolean("hasboardupdate", false);
            editor.apply();
        }
        String boardName = BleDeviceManager.getInstance().connectedBoardName;
        // The intro is chosen by the exact, case-sensitive connected board name: "neo" or "swap".
        // Other names get no intro.
        if (boardName != null) {
            if (boardName.equals("neo")) {
                showNeoIntro();
            } else if (boardName.equals("swap")) {
                showSwapIntro();
            }
        }
    }

    @Override
    public void onScanFinished() {

        // The scan result is handled by the parent class first; this only refreshes when attached.
        super.onScanFinished();

        if (getActivity() != null) {

            onRefresh();
        }
    }

    @Override
    public void onTimerTick(String timeLeft) {

        // Updates the banner countdown started by onHomeBanner through
        // playDefaults.startBannerTimer.
        bannerTimer.setText(TermsTextBuilder.build(getContext(), timeLeft));
    }

    @Override
    public void hideBanner() {
        bannerLayout.setVisibility(View.GONE);
    }

    @Override
    public void onDeviceFound(ScanResult device) {
        playDefaults.log("A", "__", "connected ");
    }

    @Override
    public void onBoardConnected(ScanResult device) {
        playDefaults.log("A", "__", "connected ");
        // Order matters: the parent class records the connection first, then the views refresh,
        // PlayDefaults is told about the device, and the connection dialog gets the board type if
        // it is open.
        super.onBoardConnected(device);
        hideBoardStatus();
        playDefaults.onDeviceConnected(app, device);
        if (connectFragment != null) {
            connectFragment.connectBoard(BoardUtils.getBoardCode(device));
        }
    }

    @Override
    public void onBoardConnectionFailed(boolean deviceConnected, String connectedDeviceName) {
        // The failure is shown in the connection dialog only while it is visible; the parent class
        // handles the rest.
        super.onBoardConnectionFailed(deviceConnected, connectedDeviceName);
        if (connectFragment != null && connectFragment.isVisible()) {
            connectFragment.showFailure();
        }
    }


    public void showProgressDialog(String title, boolean cancelable) {
        // If a dialog is already showing, the new title and cancelable flag are ignored.
        if (progressDialog == null) {

            progressDialog = new ProgressDialog(getContext(), R.style.AlertDialogStyle);

            progressDialog.setMessage(title);
            progressDialog.setCancelable(cancelable);


            progressDialog.show();
        }
    }

    @Override
    public void onChallengeSent() {
        // Starts the challenge field, which onFaceToFaceGameSetup set, after the board messages
        // have been sent.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dismissProgressDialog();
                ChallengeNavigator.startGame(challenge, player2, (AppCompatActivity) getActivity());
            }
        });
    }

    @Override
    public void onFaceToFaceGameSetup(Player player, int gameType, int timeControl, int maincontrol, boolean changeColor, boolean isTimedMove
            , boolean isRated, int color, Integer time, Integer skill, boolean openingPosition, String fen, List<String> msgList) {

        // Builds a type 11 challenge between the local player and the chosen opponent. The FEN is
        // stored in the challenge id field, and an opening position also gets the position subtype
        // and an invitation.
        Player player1 = AppUtils.getPlayer(getContext());

        Integer challengeType = 11;
        ChallengeHelper helper = ChallengeFactory.getChallengeHandler(challengeType, getContext());
        challenge = helper.createChallenge(player1, player, (AppCompatActivity) getActivity(),
                gameType, timeControl, maincontrol, changeColor, isTimedMove, isRated, 0, time, skill);
        challenge.setChallengeType(challengeType);
        challenge.setChallengeId(fen);
        if (openingPosition) {
            challenge.setChallengeSubType(ChallengeConstants.POSITION_SUBTYPE);

            helper.handleChallengeInvitation(challenge, 1, (AppCompatActivity) getActivity());
        }

        // A board that needs no setup gets the face-to-face start dialog. Otherwise a start
        // command goes out if required, and the game continues through sendChallengeToBoard when
        // an opening position has messages, or through startChallenge otherwise. Both of those
        // show the setup dialog because the board needs setup.
        if (!BoardUtil.needsBoardSetup(BleDeviceManager.getInstance().connectedDevice)) {
            DialogFragment dlg1 = new FaceToFaceStartDialog();
            dlg1.show(getChildFragmentManager(), "dialog");

        } else {
            if (BoardUtil.needsStartCommand(BleDeviceManager.getInstance().connectedDevice)) {
                BoardCommand.getInstance(MainActivity.defaultLabel)
                        .sendCommand("14#1*");
            }
            if (openingPosition && msgList.size() > 0) {
                sendChallengeToBoard(challenge, msgList, player);
            } else {
                startChallenge(challenge);
            }

        }
    }

    @Override
    public void onConnectionStatus(final int message) {
        if (isStarted && getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {

                }
            });


        }

    }

    @Override
    public void onBoardReconnected(ScanResult device) {
        super.onBoardReconnected(device);
    }

    @Override
    public void onTimerFinished() {

    }

    /**
     * Saves "pro" as the board type, so later loadBoardPreferences calls treat the board as pro
     * even before its info arrives.
     */
    @Override
    public void onProBoardFound(final ScanResult device) {
        if (getContext() != null) {
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getContext())
                    .edit();
            editor.putString("boardtype", "pro");
            editor.apply();

        }

    }

    /**
     * A null type is resolved first from the connected device and then from the saved "boardtype"
     * preference, but only while a context exists. If the type is still null, or the fragment is
     * detached, the icon is left alone.
     */
    void updateBoardType(final String boardtype, final boolean isConnected) {
        String boardType = boardtype;
        if (getContext() != null) {
            if (boardtype == null) {
                boardType = BoardUtils.getBoardCode(
                        BleDeviceManager.getInstance().connectedDevice);

                if (boardType == null) {
                    boardType = PreferenceManager.getDefaultSharedPreferences(getContext())
                            .getString("boardtype", null);
                }


            }
        }

        if (getActivity() != null && boardType != null) {
            final String type = boardType;
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setBoardImage(type, isConnected);
                }
            });
        }

    }

    @Override
    public void onBoardInfoReceived(String version, String hwversion, String deviceName, String boardType) {
        super.onBoardInfoReceived(version, hwversion, deviceName, boardType);
        // The connected device must be non-null here, since its name is read below.
        ScanResult device = BleDeviceManager.getInstance().connectedDevice;
        String defaultfw = BoardCommand.getInstance(MainActivity.defaultLabel).getDefaultFirmware();
        if (BoardUtil.isProBoard(device)) {
            // Only pro boards ask ProfileHelper for an update; it compares the board's versions
            // with the default firmware and reports back through the BoardUpdateListener methods.
            AppUtils.log("pro board version = " + version);
            profileHelper.checkProUpdate(defaultfw, version, boardType, hwversion, player2.getPlayerId(), "1.0.12");
        }
        // Saved before the version dialog and the check, so both read the new values from
        // preferences.
        saveBoardVersion(version, hwversion);
        // A device whose name contains "nb", in any case, gets the non-cancelable version dialog
        // once its versions are read and saved, while home is started. A null name skips it.
        if (isStarted && device.getDevice().getName() != null && device.getDevice().getName().toLowerCase().contains("nb")) {
            DialogFragment versionDialog = new BoardVersionDialog();
            versionDialog.setCancelable(false);
            versionDialog.show(getChildFragmentManager(), "dialog");
        }
        if (boardInfoPending) {
            boardInfoPending = false;
            checkBoardVersion(version, hwversion, defaultfw);
        }
        // Afterwards the icon updates, battery updates start, and the slowerstatus and
        // boardrestreason actions are sent to the board.
        updateBoardType(boardType, true);
        registerBoardListener();
        BoardCommand.getInstance(MainActivity.defaultLabel).sendAction(BoardCommand.BoardAction.slowerstatus);
        BoardCommand.getInstance(MainActivity.defaultLabel).sendAction(BoardCommand.BoardAction.boardrestreason);
    }

    @Override
    public void onBoardDisconnected() {
        super.onBoardDisconnected();
        // The parent class clears its state first; then the views and saved preferences switch to
        // disconnected.
        onBoardConnectionChanged(false);
    }

    void updateBoardViews(boolean isConnected) {
        // Only the face-to-face card changes; the connect icon is updated elsewhere.
        updateConnectionViews(isConnected);
    }

    @Override
    public void onStart() {
        super.onStart();
        // isStarted is set before anything else so that the dialogs and checks triggered below may
        // run.
        isStarted = true;
        playDefaults.log("A", "__", "onStart");
        playDefaults.start();
        profileHelper.start();

        // Syncs the views with the current connection, which may have changed while home was
        // stopped.
        onBoardConnectionChanged(BleDeviceManager.getInstance().isConnected());
        logInFirebase(null);
        playDefaults.refresh(getContext());

        loadPlayerProfile();
        loadGameSetup();
        // Registers for battery updates and asks for a fresh level, so onPercentChanged runs soon
        // after start.
        BatteryHelper.getInstance().register(HomeFragment.this, getContext());
        BatteryHelper.getInstance().requestBatteryLevel(getContext());
        // The test account runs the board in a fixed mode
        if (player2.getEmail().equals("tester@mail.example")) {
            BleDeviceManager.getInstance().boardMode = -3;
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Cleared before the helpers stop, so callbacks that arrive during shutdown skip their
        // dialogs.
        isStarted = false;
        playDefaults.log("A", "__", "onStop");
        playDefaults.stop(getContext());
        profileHelper.stop();

        // bleReceiver is registered only in onCreateView, so after this point broadcasts are not
        // handled again until a new view is created.
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(bleReceiver);

        BatteryHelper.getInstance().unregister(getContext());
    }

    @Override
    public void onLichessBotReceived(List<? extends BotItem> botItems) {
        // Replies that arrive while stopped are dropped and the row stays hidden.
        if (isStarted) {
            botLayout.setVisibility(View.VISIBLE);
            HomeAdapter adapter = new HomeAdapter(botItems, requireContext(), this, 2);
            botRecyclerView.setAdapter(adapter);
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request 8 opens face-to-face settings for the local player, 11 starts the stored
        // challenge, -2 re-checks versions from preferences without the boardInfoPending guard, 6
        // opens a Wi-Fi or standard update screen, 13 resumes a pending PlayDefaults action, and
        // LichessBotListScreen.LICHESSBOT opens the bots. Other codes only reset the card
        // background.
        if (requestCode == 8) {

            Player player = AppUtils.getLocalPlayer();
            DialogFragment dlg = FacetoFaceGameSetting.Companion.newInstance(player);
            dlg.setCancelable(false);
            dlg.show(getChildFragmentManager(), "dialog");
        } else if (requestCode == 11) {
            startChallenge(challenge);
        } else if (requestCode == -2) {
            String defaultfw = BoardCommand.getInstance(MainActivity.defaultLabel).getDefaultFirmware();
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
            String version = sharedPreferences.getString("version", null);
            String hwversion = sharedPreferences.getString("hwversion", null);
            checkBoardVersion(version, hwversion, defaultfw);
        } else if (requestCode == 6) {

            // Boards that support Wi-Fi updates open the Wi-Fi update screen only while started
            // and with a ProUpdate present; all other boards get the standard update screen.
            if (BoardUtil.supportsWifiUpdate(BleDeviceManager.getInstance().connectedDevice)) {
                ProUpdate proUpdate = profileHelper.getProUpdate();

                if (isStarted && proUpdate != null) {
                    ProUpdateWifiFragment f = ProUpdateWifiFragment.newInstance(proUpdate, false);
                    getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.content_main, f,
                            "proupdateinfo").addToBackStack(null).commit();
                }
            } else {
                UpdateFragment updateFragment = UpdateFragment.newInstance(false);
                getActivity().getSupportFragmentManager().beginTransaction().addToBackStack(null).replace(R.id.content_main, updateFragment,
                        "updatefragment").commit();
            }
        } else if (requestCode == 13) {
            playDefaults.continuePendingAction(getContext(), getActivity());
        } else if (requestCode != 2 && requestCode == LichessBotListScreen.LICHESSBOT) {
            openLichessBots();

        }
        // Always restores the face-to-face card's resting background, whatever the request code.
        faceToFaceLayout.setBackgroundResource(R.drawable.rounded_rectangle_20);
    }

    @Override
    public void onError() {
        if (getContext() != null) {
            Toast.makeText(getContext(), R.string.error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Starts an engine game, asking for the position to be set up on the board first when the board needs it.
     *
     * @param engineGamePlay
     */
    @Override
    public void onEngineGameStart(EngineGamePlay engineGamePlay) {

        // A board that needs setup goes through openGameFromPgn, and after setup that path starts
        // playDefaults.gamePlay rather than this engineGamePlay. Otherwise a start command goes
        // out if required and this engineGamePlay opens directly.
        if (BleDeviceManager.getInstance() != null && BoardUtil.needsBoardSetup(BleDeviceManager.getInstance()
                .connectedDevice)) {
            openGameFromPgn(engineGamePlay);
        } else {
            if (getActivity() != null) {
                if (BoardUtil.needsStartCommand(BleDeviceManager.getInstance().connectedDevice
                )) {
                    BoardCommand.getInstance(MainActivity.defaultLabel)
                            .sendCommand("14#1*");
                }
                GameStartFragment newBoardFragment = GameStartFragment.newInstance(engineGamePlay, 0);
                getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.content_main, newBoardFragment, "NewBoardFragment").commit();

            }
        }
    }

    @Override
    public void openGameSetting(EngineGamePlay engineGamePlay) {
        // Boards using board or compact settings get the game settings screen without its
        // title; all others with it.
        if (BoardUtil.usesBoardGameSetting(BleDeviceManager.getInstance().connectedDevice) ||
                BoardUtil.usesCompactGameSetting(BleDeviceManager.getInstance().connectedDevice)) {

            // The last argument is false here and true in the other branch; that flag is what
            // differs between the two settings screens.
            EngineGameSettingFragment fragmet = EngineGameSettingFragment.newInstance(HomeFragment.this,
                    false, engineGamePlay, false);
            getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.content_main, fragmet).addToBackStack(null).commit();

        } else {
            Fragment fragment = EngineGameSettingFragment.newInstance(HomeFragment.this,
                    false, engineGamePlay, true);

            getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.content_main, fragment).addToBackStack(null).commit();
        }
    }

    @Override
    public void onShowBoardSetup(String boardName) {
        // The board name is ignored; the setup dialog shows only while started.
        showSetupDialog();
    }

    @Override
    public void showAppUpdateDialog() {
        DialogFragment dialogFragment = new AppUpdateDialog();
        dialogFragment.show(getChildFragmentManager(), "app_update");
    }

    @Override
    public void showUpdateScreen(boolean force) {
        // Boards that skip the update screen, and a detached fragment, get nothing.
        if (!BoardUtil.skipsUpdateScreen(BleDeviceManager.getInstance().connectedDevice) && getActivity() != null) {
            UpdateFragment updateFragment = UpdateFragment.newInstance(force);
            getActivity().getSupportFragmentManager().beginTransaction().addToBackStack(null).replace(R.id.content_main, updateFragment,
                    "updatefragment").commit();
        }
    }

    @Override
    public void openFriendList(String boardVersion, String model) {

        // Opens the friend list with the board version and model, added to the back stack.
        FriendMapper firendListScreen = FriendMapper.newInstance(boardVersion, model);
        getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.content_main, firendListScreen,
                "friendlist").addToBackStack(null).commit();
    }

    @Override
    public void showPromotionDialog(String message) {
        // The promotion dialog cannot be cancelled, so the user must dismiss it from inside the
        // dialog.
        final DialogFragment promotionPieceFragment = PromotionDialog.newInstance(message);

        promotionPieceFragment.setCancelable(false);

        promotionPieceFragment.show(getChildFragmentManager(), "dialog");

    }

    @Override
    public void onAppUpdateAvailable(String message, int gravity) {
        // Request code 101 sends the button answer to onPositiveClick or onNegativeClick. The text
        // is always left-aligned, whatever the gravity argument; a value of 1 only makes the
        // dialog non-cancelable.
        DialogFragment appUpdateFragment = AppDialogFragment.newInstance(this, getString(R.string.new_app_update),
                message, R.string.update, R.string.cancel, 101);

        ((AppDialogFragment) appUpdateFragment).gravity = Gravity.LEFT;
        if (gravity == 1) {
            appUpdateFragment.setCancelable(false);
        }
        appUpdateFragment.show(getChildFragmentManager(), "app_update");
    }

    @Override
    public void onBoardUpdateRequired(int status, String message) {
        // A non-zero status shows a non-cancelable dialog with no negative button (-1) and request
        // code 11; zero opens the update screen directly when attached.
        if (status != 0) {
            AppDialogFragment boardUpdateFragment = AppDialogFragment.newInstance(this,
                    getString(R.string.new_board_update), message, R.string.update, -1, 11);
            boardUpdateFragment.gravity = Gravity.LEFT;
            boardUpdateFragment.setCancelable(false);
            boardUpdateFragment.show(getChildFragmentManager(), "dlg");
        } else if (getActivity() != null) {
            UpdateFragment updateFragment = UpdateFragment.newInstance(false);
            getActivity().getSupportFragmentManager().beginTransaction().addToBackStack(null).replace(R.id.content_main, updateFragment,
                    "updatefragment").commit();
        }
    }

    @Override
    public void onOpenChallengeAccepted(Challenge challenge) {
        // While paused the prompt is not shown. Otherwise it names the opponent and uses request
        // code 12.
        if (!isPaused) {
            DialogFragment openChallengePrompt = AppDialogFragment.newInstance(this,
                    getString(R.string.open_challenge),
                    getString(R.string.has_accepted_open_challenge, challenge.getP2().getDisplayName()),
                    R.string.play,
                    R.string.close,
                    12);

            openChallengePrompt.setCancelable(false);
            openChallengePrompt.show(getChildFragmentManager(), "active");
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        playDefaults.log("A", "__", "onActcrtd");

        // MainActivity's isRunning is copied from this fragment's field before the parent class
        // runs.
        getMainActivity().isRunning = this.isRunning;
        super.onActivityCreated(savedInstanceState);

        Activity activity = getMainActivity();
        audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        // Up to three sounds may play at once. Both sounds load here, so playSound must not run
        // before this point; the bot list is set up here too, once homeScreenHelper and the views
        // exist.
        soundPool = new SoundPool(3, AudioManager.STREAM_MUSIC, 0);
        notificationSoundId = soundPool.load(activity, R.raw.notification_sound, 1);
        messageSoundId = soundPool.load(activity, R.raw.message, 1);
        setupBotList(botRecyclerView);
    }


    @Override
    public void onPositiveClick(int from) {

        // Every positive answer goes to PlayDefaults with the dialog's request code.
        playDefaults.onPositiveClick(from, getContext());
    }

    @Override
    public void onNegativeClick(int from) {
        // Only request 102 handles a negative answer, opening game settings with the default game;
        // other codes do nothing.
        if (from == 102) {
            openGameSetting(PlayDefaults.getDefaultGamePlay());
        }
    }

    @Override
    public void onUrlReceived(String url) {

    }

    @Override
    public void onPercentChanged(int percentage) {
        // A reading counts as low only when it is above 0 and below the threshold. With a
        // threshold of 20, a reading of 15 plays the sound every time and shows the dialog once
        // while started; readings of 0 or 20 do nothing.
        if (ApiKeyProvider.getLowBatteryThreshold() > percentage
                && percentage > 0) {

            playSound(notificationSoundId);
            String waitTime = AppUtils.getRemainingTime(percentage);
            if (!batteryWarningShown) {
                if (getActivity() != null && isStarted) {
                    DialogFragment dialogFragment = WarningCustomDialog.newInstance(R.string.battery_low,
                            2, getString(R.string.battery_low_subtext, waitTime));
                    dialogFragment.show(getActivity().getSupportFragmentManager(), "WarningCustomDialog");
                    batteryWarningShown = true;
                }

            }
        }
        playDefaults.log("A", "__", "battery rsv = " + percentage);

    }

    @Override
    public void onResume() {
        super.onResume();
        // Hides the progress bar that navigation taps show before they leave home.
        progressBar.setVisibility(View.GONE);

        this.isPaused = false;

        playDefaults.log("A", "__", "onResume");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Releases PlayDefaults, stops the Volley queue, then sends the collected tap analytics
        // once and clears them.
        playDefaults.release();
        if (requestQueue != null) {
            requestQueue.stop();
        }
        sendEvent();

        analyticsParams.clear();

        playDefaults.log("A", "__", "onDestroy");
    }

    @Override
    public void onConfigSuccess(ConfigResponse response) {

        if (getContext() != null && response != null) {
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());

            boolean showBoardCentre = sharedPreferences.getBoolean("showBoardCentre", false);

            // The review flow starts only when the server asks for a review and home is started.
            if (response.askForReview && isStarted) {
                startReviewFlow();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        this.isPaused = true;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        playDefaults.log("A", "__", "onDestroyView");
        // Unregistered again here as well as in onStop, so no broadcast reaches a fragment whose
        // view is gone.
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(bleReceiver);
        if (soundPool != null) {
            soundPool.release();
        }
    }

    @Override
    public void goForRegistration() {
        showBoardAlert();
    }

    @Override
    public View getView() {
        return rootView;
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.history:
                // History opens with the saved played-game count and the player's id.
                progressBar.setVisibility(View.VISIBLE);
                playDefaults.logAction("history");
                GameCount count = AppUtils.getGameCount(getContext());
                Fragment fragment = GameHistoryFragment.newInstance(count.playedCnt,
                        player2.getPlayerId(),
                        getString(R.string.you), false, false);

                getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.content_main, fragment).addToBackStack(null).commit();
                break;
            case R.id.playwithai:
                DialogFragment dlg = new PlayWithAiDialog();

                dlg.show(getChildFragmentManager(), "dialog");
                logEvent("action", "play_with_ai_plus");

                break;
            case R.id.notificationlist:
                progressBar.setVisibility(View.VISIBLE);
                logEvent("action", "notification");
                getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.content_main, new NotificationListScreen(), null).addToBackStack(null).commit();
                break;

            case R.id.connectbutton:
                // Connected: board settings. Not connected and no registered board: the product
                // list. Otherwise permissions are checked, which may start a connection, and the
                // connection dialog opens unless one is already visible or home is stopped.
                if (BleDeviceManager.getInstance().isConnected()
                ) {
                    logEvent("action", "boardcenter");
                    getActivity().getSupportFragmentManager().beginTransaction().
                            replace(R.id.content_main, BoardSettingsFragment2.newInstance(), "OngoingScreen").addToBackStack(null).commit();
                } else {
                    playDefaults.logAction("connectnow");
                    if (!BoardUtils.hasRegisteredBoard(getContext())) {
                        ProductListFragment productListFragment = new ProductListFragment();
                        getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.content_main, productListFragment).addToBackStack(null).commit();

                    } else {

                        checkPermissionsAndConnect();
                        // Read as (dialog exists and is visible) or not started; in either case no
                        // second dialog is created.
                        if (connectFragment != null && connectFragment.isVisible() || !isStarted) {
                            return;
                        }
                        logEvent("action", "connect");
                        connectFragment = new ConnectionDialog();
                        connectFragment.setCancelable(false);

                        connectFragment.show(getChildFragmentManager(), "dialog");
                    }
                }
                break;
            case R.id.playonline:
                progressBar.setVisibility(View.VISIBLE);

                AppUtils.logEvent(getContext(), "Playfriends", null);
                startRandomGame(null);
                logEvent("action", "challenge_friend_plus");
                break;
            case R.id.streamgame:
                progressBar.setVisibility(View.VISIBLE);
                getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.content_main, new StreamGameFragment()).addToBackStack(null).commit();
                logEvent("action", "strem_game_plus");
                break;
            case R.id.exploreanalysis:
                progressBar.setVisibility(View.VISIBLE);
                logEvent("action", "analysis_from_home_plus");
                getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.content_main, new AnalyzeGamesFragment(), null).addToBackStack(null).commit();
                break;
            case R.id.bottomprofile:
                progressBar.setVisibility(View.VISIBLE);
                logEvent("action", "profile");

                highlightBottomTab(3);
                ProfileFragment profileFragment = new ProfileFragment();
                getActivity().getSupportFragmentManager().beginTransaction().addToBackStack(null).replace(R.id.content_main, profileFragment).commit();
                break;
            case R.id.bottommessage:
                progressBar.setVisibility(View.VISIBLE);
                highlightBottomTab(2);
                logEvent("action", "messages");
                getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.content_main, ConversationListFragment.newInstance(null)).addToBackStack(null).commit();
                break;
            case R.id.customposrow:
                progressBar.setVisibility(View.VISIBLE);
                logEvent("action", "customposition_from_home_plus");
                ChoosePositionViewPager choosePositionFragment = ChoosePositionViewPager.newInstance(null, null);
                getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.content_main, choosePositionFragment).addToBackStack(null).commit();
                break;
            case R.id.challengebotrow:
                logEvent("action", "lichessbot_from_home_plus");
                openLichessBots();
                break;
            case R.id.facetofacelayout:
                logEvent("action", "facetoface_from_home_plus");
                DialogFragment faceToFaceDialog = new FaceToFaceDialog();
                faceToFaceDialog.show(getChildFragmentManager(), "dialog");
                break;
            case R.id.exploreevent:
                progressBar.setVisibility(View.VISIBLE);
                requireActivity().getSupportFragmentManager().beginTransaction().replace(R.id.content_main, new ChatWebFragment(), "OngoingScreen").addToBackStack(null).commit();
                break;
            case R.id.closebanner:
                // Marks the current banner as dismissed, tracks the close, and hides the banner.
                UserConfigManager.updateBannerStatus(bannerId, NotificationListScreen.STATUS_DISMISSED, getContext());
                NotificationListScreen.trackEvent(bannerId, "neg_click", "homebanner", getContext());

                bannerLayout.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Without a stored Lichess token, a login listener is set first and the login screen is added
     * on top of home, so home stays below it; only a successful login shows the bot list. With a
     * token, the non-cancelable bot list shows at once.
     */
    void openLichessBots() {
        if (LichessUtil.getAccessTokenFromPreference(getContext()) == null) {
            LichessManager.getInstance().setLoginListener(new LichessLoginView.ILichessLoginListener() {
                @Override
                public void onLichessLoginSuccess(String username) {
                    DialogFragment dialogFragment = new LichessBotListScreen();
                    dialogFragment.setCancelable(false);
                    dialogFragment.show(getChildFragmentManager(), "dialog");
                }

                @Override
                public void onLichessLoginFailed() {

                }
            });
            requireActivity().getSupportFragmentManager()
                    .beginTransaction().add(R.id.content_main, new LichessLoginView()).addToBackStack(null).commit();

        } else {
            DialogFragment dialogFragment = new LichessBotListScreen();
            dialogFragment.setCancelable(false);

            dialogFragment.show(getChildFragmentManager(), "dialog");
        }
    }

    public void checkPermissionsAndConnect() {


        // Only when the BLE permissions are granted does it mark MainActivity as running and start
        // the device scan and connect through initDfu.
        if (AppUtils.checkBlePermissions(getContext(),
                (AppCompatActivity) getActivity())) {
            getMainActivity().isRunning = true;

            initDfu();
        }
    }

    public void showNeoIntro() {
        // Shown only while started and before the intro has been seen.
        if (!swapNeoIntroSeen && isStarted) {
            final BoardIntroFragment fragment = new BoardIntroFragment();


            getActivity().getSupportFragmentManager()
                    .beginTransaction().replace(R.id.content_main, fragment).addToBackStack(null).commit();
        }
    }

    public void showSwapIntro() {
        if (!swapNeoIntroSeen && getActivity() != null && isStarted) {

            final BoardIntroFragment fragment = new BoardIntroFragment();

            getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.content_main, fragment).addToBackStack(null).commit();
        }


    }

    public void startRandomGame(String fen) {


        // Opens the random game screen for the given FEN, which may be null as in the playonline
        // tap.
        getActivity().getSupportFragmentManager().beginTransaction()
                .replace(R.id.content_main,
                        RandomGameFragment.newInstance(fen), "OngoingScreen").addToBackStack(null)
                .commit();
    }


    @Override
    public void onPuzzleClicked(int action, HomeItem item) {
        progressBar.setVisibility(View.VISIBLE);
        String store = null;
        // Action 0 picks difficulty "0", 1 picks "1", and any other value "2", each with its own
        // analytics label.
        if (action == 0) {
            logEvent("action", "puzzlecard1");
            sendHomeTapEvent(getString(R.string.basic_puzzles), AnalyticsParam.puzzle.name());
            store = "0";
        } else if (action == 1) {
            logEvent("action", "puzzlecard2");
            sendHomeTapEvent(getString(R.string.advance_puzzle), AnalyticsParam.puzzle.name());

            store = "1";
        } else {
            logEvent("action", "puzzlecard3");
            sendHomeTapEvent(getString(R.string.master_puzzle), AnalyticsParam.puzzle.name());

            store = "2";
        }

        // The player's uid and email are URL-encoded with Uri.encode before going into the query
        // string.
        String url = String.format("https://puzzles.example/apps/puzzles/puzzle?from=app&uid=%s&email=%s&difficulty=%s",
                Uri.encode(player2.getUid()), Uri.encode(player2.getEmail()), store);
        PuzzleWebFragment event = PuzzleWebFragment.Companion.newInstance(url, false);
        requireActivity().getSupportFragmentManager().beginTransaction().replace(R.id.content_main, event).addToBackStack(null).commit();
    }

    /**
     * Opens the events screen for the tapped home item.
     *
     * @param action
     * @param item
     */
    @Override
    public void onGoClicked(int action, HomeItem item) {
        progressBar.setVisibility(View.VISIBLE);

        // Actions 0 and 1 both open the events web screen; any other action only shows the
        // progress bar.
        if (action == 0) {
            requireActivity().getSupportFragmentManager().beginTransaction().replace(R.id.content_main, new ChatWebFragment(), "OngoingScreen").addToBackStack(null).commit();
        } else if (action == 1) {
            requireActivity().getSupportFragmentManager().beginTransaction().replace(R.id.content_main, new ChatWebFragment(), "OngoingScreen").addToBackStack(null).commit();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

    }

    void logEvent(String key, String value) {
        // Replaces any earlier value for the same key; nothing is sent until onDestroy.
        analyticsParams.put(key, value);
    }


    void sendHomeTapEvent(String tapText, String type) {
        // Uses a local map and logs at once, separate from the analyticsParams field that logEvent
        // fills.
        HashMap<String, Object> analyticsParams = new HashMap<>();
        analyticsParams.put(AnalyticsParam.tap_text.name(), tapText);
        analyticsParams.put(AnalyticsParam.page_title.name(), AnalyticsParam.home.name());
        analyticsParams.put(AnalyticsParam.element_type.name(), type);

        AppUtils.logEvent(requireContext(), AnalyticsParam.on_screen_tap.name(), analyticsParams);
    }

    void sendEvent() {
        AppUtils.logEvent(getContext(), "home_plus", analyticsParams);
    }

    void onRefresh() {
    }

    /**
     * Keeps the board's firmware and hardware versions where loadBoardPreferences, the version
     * check and the version dialog read them, also when a set-up screen has replaced home.
     */
    void saveBoardVersion(String version, String hwversion) {
        // Uses the application context, so it works when the fragment is detached. A null value
        // removes that preference key.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("version", version).putString("hwversion", hwversion).apply();
    }

    /**
     * Reconnects to the board found last, once Bluetooth is back on.
     */
    @Override
    public void connectToDevice(ScanResult device) {
        // Delegates straight to BleDeviceManager with the given scan result.
        BleDeviceManager.getInstance().connectToDevice(device);
    }

    @Override
    protected void onDfuStart() {
    }

    void checkBoardVersion(String version, String hwversion, String defaultfw) {
        // No request while stopped. Null versions become empty strings, and the server's answer
        // comes back through the ServerCallback methods implemented here.
        if (isStarted) {
            if (defaultfw == null) defaultfw = "";
            if (version == null) version = "";
            if (hwversion == null) hwversion = "";

            new AppVersionTask(getContext(), requireActivity(), player2, version, hwversion, defaultfw, this)
                    .execute();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppUtils.logScreen(getActivity(), ScreenName.home.name(), "HomeScreenFragment");
        // getArguments() must be non-null, as newInstance ensures.
        deepLink = getArguments().getString("deeplink");
        player2 = AppUtils.getPlayer(getContext());
        // The helpers get this fragment as their listener, so their callbacks reach the overrides
        // in this class.
        this.playHelper = new PlayHelper(getContext(), this);
        playDefaults = new PlayDefaults(getContext(), this);
        playDefaults.init(getContext());
        homeScreenHelper = new HomeScreenHelper(this);
        profileHelper = new ProfileHelper(getContext(), this);
        handler = new HomeHandler(this);
        app = (MyApplication) getActivity().getApplication();
        app.loadConfig();


        // Clears any earlier callback set on the shared BleDeviceManager.
        BleDeviceManager.getInstance().setCallback(null);

        requestQueue = com.android.volley.toolbox.Volley.newRequestQueue(getContext());
        AppUtils.getGameCount(getContext());
        // Asks for review info early; the result is only read, and startReviewFlow requests again
        // when needed.
        requestReviewInfo();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.layout_new_home_screen, container, false);
        bindViews(rootView);
        displayNameText.setText(player2.getDisplayName() + " \ud83d\udc4b");
        boardStatusIcon.setVisibility(View.GONE);
        ImageView notificationButton = rootView.findViewById(R.id.notificationlist);
        notificationButton.setOnClickListener(this);
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        sharedPreferences.getBoolean("showBoardCentre", false);
        // Sends the saved board versions and MAC id with the player to fetch the user config.
        submitPlayerInfo(sharedPreferences.getString("version", null),
                sharedPreferences.getString("hwversion", null),
                sharedPreferences.getString("macid", null));
        // The status icon was just hidden, and this may show it again from the saved board state.
        loadBoardPreferences(getContext(), BleDeviceManager.getInstance().isConnected());
        playDefaults.loadHomeData(getContext());
        playDefaults.log("A", "__", "onCreateView");
        playDefaults.registerReceiver(getActivity(), bleReceiver);
        playDefaults.handleDeepLink(deepLink);
        deepLink = null;
        setupOngoingList(puzzleRecyclerView, true);
        // A pending check from the application is consumed once and runs with empty versions.
        if (app.checkBoardVersionPending) {
            app.checkBoardVersionPending = false;
            checkBoardVersion(null, null, null);
        }
        return rootView;
    }

    /**
     * Holds only a weak reference so a queued message does not keep the fragment alive. Message 1
     * and 2 each send a raw board command, 3 asks for Wi-Fi credentials, and other values do
     * nothing.
     */
    static class HomeHandler extends Handler {
        WeakReference<HomeFragment> fragment;

        public HomeHandler(HomeFragment fragment) {
            if (fragment != null) this.fragment = new WeakReference<HomeFragment>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            HomeFragment fragment = this.fragment.get();

            if (msg.what == 1) {
                BoardCommand.getInstance(MainActivity.defaultLabel)
                        .sendRawCommand("31#BT*");
            } else if (msg.what == 2) {
                BoardCommand.getInstance(MainActivity.defaultLabel)
                        .sendRawCommand("31#BF*");
            } else if (msg.what == 3) {
                BoardCommand.getInstance(MainActivity.defaultLabel)
                        .sendWifiCommand(BoardCommand.WifiCommand.request_for_wificredential);
            }
        }
    }

    void requestReviewInfo() {
        // Each call creates a new request, so every review launch gets fresh ReviewInfo.
        com.google.android.play.core.review.ReviewManager manager = com.google.android.play.core.review.ReviewManagerFactory.create(getContext());
        Task<ReviewInfo> request = manager.requestReviewFlow();
        request.addOnCompleteListener(task -> onReviewTaskComplete(task));
    }

    void startReviewFlow() {
        com.google.android.play.core.review.ReviewManager manager = com.google.android.play.core.review.ReviewManagerFactory.create(getContext());


        Task<ReviewInfo> request = manager.requestReviewFlow();
        request.addOnCompleteListener(task -> launchReviewFlow(manager, task));
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {

        // Each button gets a pressed background on ACTION_DOWN, restored on UP or CANCEL. The
        // face-to-face card restores on any non-DOWN event, including moves. Returning false lets
        // the click still fire.
        int action = event.getAction();
        switch (v.getId()) {
            case R.id.playwithai:
                if (action == MotionEvent.ACTION_DOWN) {
                    playWithAiButton.setBackgroundResource(R.drawable.rounded_gray_rectangle);

                } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                    playWithAiButton.setBackgroundResource(R.drawable.gray_bubble);
                }
                break;
            case R.id.playonline:
                if (action == MotionEvent.ACTION_DOWN) {
                    playOnlineButton.setBackgroundResource(R.drawable.rounded_gray_rectangle);

                } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                    playOnlineButton.setBackgroundResource(R.drawable.light_green_rounded_rect);
                }
                break;
            case R.id.streamgame:
                if (action == MotionEvent.ACTION_DOWN) {
                    streamGameButton.setBackgroundResource(R.drawable.rounded_gray_rectangle);

                } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                    streamGameButton.setBackgroundResource(R.drawable.gray_bubble);
                }
                break;
            case R.id.facetofacelayout:
                if (action == MotionEvent.ACTION_DOWN) {
                    faceToFaceLayout.setBackgroundResource(R.drawable.rounded_gray_rectangle);

                } else {
                    faceToFaceLayout.setBackgroundResource(R.drawable.gray_bubble);
                }
                break;
        }
        return false;
    }

    @Override
    public void onInAppNotification(JSONObject dataJson) {
        // Every key is read with getString, so a missing key throws a JSONException; it is caught
        // and printed, and no dialog is shown.
        try {
            String title = dataJson.getString(NotificationListScreen.titleKey);
            String subtitle = dataJson.getString(NotificationListScreen.imgLinkKey);
            String imageUrl = dataJson.getString(NotificationListScreen.notifIconKey);
            String message = dataJson.getString(NotificationListScreen.actionTitleKey);
            String link = dataJson.getString(NotificationListScreen.webLinkKey);
            String id = dataJson.getString(NotificationListScreen.notiIdKey);
            String notificationAction = dataJson.getString(NotificationListScreen.descriptionKey);
            String showTimer = dataJson.getString(NotificationListScreen.showCountdownKey);
            NotificationDialogFragment.newInstance(new NotificationItem(title, subtitle, message, link, imageUrl, id,
                    notificationAction, showTimer))
                    .show(getChildFragmentManager(), "bottomsheetdialog");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onHomeBanner(JSONObject dataJson) {
        try {
            // Reset first so an earlier banner's countdown does not carry over.
            bannerEndTime = -1;

            bannerId = dataJson.getString(NotificationListScreen.notiIdKey);

            bannerLayout.setVisibility(View.VISIBLE);


            bannerLink = dataJson.getString(NotificationListScreen.webLinkKey);

            String title = dataJson.getString(NotificationListScreen.titleKey);
            // Title and showCountdown are required. The action text and countdown time are
            // optional.
            boolean showTimer = dataJson.getBoolean(NotificationListScreen.showCountdownKey);
            if (dataJson.has(NotificationListScreen.actionTitleKey)) {
                String text = dataJson.getString(NotificationListScreen.actionTitleKey);
                bannerMessage.setText(text);
            }
            if (dataJson.has(NotificationListScreen.countdownTimeKey)) {
                bannerEndTime = dataJson.getLong(NotificationListScreen.countdownTimeKey);
            }
            bannerTitle.setText(title);
            NotificationListScreen.trackEvent(bannerId, "shown", "homebanner", getContext());
            // The timer shows only when an end time above zero arrived and showCountdown is true;
            // for example, a missing countdown keeps it hidden.
            if (bannerEndTime > 0 && showTimer) {
                bannerTimer.setVisibility(View.VISIBLE);
                playDefaults.startBannerTimer(bannerEndTime);
            } else {
                bannerTimer.setVisibility(View.GONE);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void startGameUsingDeepLink(String deepLinkUrl) {
        // Reads the "id" query parameter; a link whose query is id=abc calls
        // startGameFromId("abc"). Empty links or empty ids do nothing.
        if (!TextUtils.isEmpty(deepLinkUrl)) {
            String gameId = Uri.parse(deepLinkUrl).getQueryParameter("id");
            System.out.println("game id startGameUsingDeepLink = " + gameId);
            if (!TextUtils.isEmpty(gameId)) {
                startGameFromId(gameId);
            }
        }
    }

    @Override
    public void onProUpdateRequested() {
        // Opens the Wi-Fi update flow, or does nothing when no ProUpdate is pending.
        openProUpdate();
    }

    @Override
    public void showFwUpdateDialog(String firwVersion, String hardwareVersion) {

        // While started, the alert icon shows and a non-cancelable firmware dialog opens with the
        // given versions.
        if (isStarted) {
            boardStatusIcon.setVisibility(View.VISIBLE);
            boardStatusIcon.setImageResource(R.drawable.alert_status);

            DialogFragment dialogFragment = FirmwareUpdateDialog.newInstance(firwVersion, hardwareVersion);

            dialogFragment.setCancelable(false);
            dialogFragment.show(getChildFragmentManager(), "dialog");
        }
    }
}
