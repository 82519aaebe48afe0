/*
 * Connects MainActivity to the app's shared services: onCreateSetup loads the saved player,
 * registers the push token, sets the analytics identity, starts watching a version-config node in
 * Firebase Realtime Database and handles the launching intent. Notification intents and local
 * broadcasts are matched by action string and sent either to GameCallbacks or to local handlers
 * such as handleAchievements and loadPlayerChallenge. The class also receives video-call events
 * from ChatConversation and token events from LichessManager. The fields player, app, analytics,
 * the sound pool and the config listener are all set in onCreateSetup, so it must run before the
 * resume, pause, broadcast and call methods, which read them without checks. onDestroySession
 * releases the same resources.
 */
package com.dorvinex.chessapp.ui;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.iid.FirebaseInstanceId;
import com.valledor.chess.R;
import com.dorvinex.chessapp.MyApplication;
import com.dorvinex.chessapp.async.AppVersionTask;
import com.dorvinex.chessapp.async.MigrateTokenTask;
import com.dorvinex.chessapp.ble.dfu.BleDeviceManager;
import com.dorvinex.chessapp.ble.dfu.BoardUtil;
import com.dorvinex.chessapp.fcm.MyFCMService;
import com.dorvinex.chessapp.helper.ApiKeyProvider;
import com.dorvinex.chessapp.helper.BetaUserHelper;
import com.dorvinex.chessapp.helper.PushRegistrar;
import com.dorvinex.chessapp.helper.UrlHelper;
import com.dorvinex.chessapp.pojo.EngineGamePlay;
import com.dorvinex.chessapp.pojo.LocalChallenge;
import com.dorvinex.chessapp.pojo.User;
import com.dorvinex.chessapp.pojo.VideoCallObj;
import com.dorvinex.chessapp.ui.boardscreen.BoardVideoFragment2;
import com.dorvinex.chessapp.ui.boardscreen.BaseBoardFragment;
import com.dorvinex.chessapp.ui.conversation.ChatConversation;
import com.dorvinex.chessapp.util.AppConstants;
import com.dorvinex.chessapp.util.AppUtils;
import com.dorvinex.chessapp.util.ChallengeNavigator;
import com.dorvinex.chessapp.util.PgnIntentParser;
import com.dorvinex.chessmoves.model.Challenge;
import com.dorvinex.chessmoves.model.Player;
import com.dorvinex.common.util.CrashLogger;
import com.selmetec.achievement.AchievementManager;
import com.selmetec.ble.commands.BoardCommand;
import com.selmetec.chesscom.live.ChessComSession;
import com.selmetec.intro.productstatus.ConfigResponse;
import com.selmetec.lichess.LichessManager;
import com.selmetec.lichess.LichessUtil;
import com.selmetec.online.OnlineManager;
import com.selmetec.wallet.WalletManager;

import java.io.IOException;
import java.util.HashMap;

import okhttp3.Request;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives video-call and Lichess callbacks itself, so the same instance is registered with
 * MyApplication in onCreateSetup and with LichessManager in connectLichess.
 */
public class MainActivityHelper implements ChatConversation.VideoCallListener, LichessManager.ILichessImpAction {
    private static final String TAG = "r";
    private final MainActivity activity;
    private final GameCallbacks callbacks;
    /**
     * Set to true at the end of onResumeSession, and nothing in this class sets it back to false.
     */
    boolean connected;
    /**
     * Loaded in onCreateSetup; most later methods use it without a null check.
     */
    public Player player;

    private FirebaseAnalytics analytics;
    private MyApplication app;

    public interface ForegroundCheck {
        boolean shouldPopBackStack();
    }

    /**
     * Shared by every HttpFetchTask started from this helper.
     */
    okhttp3.OkHttpClient httpClient = new okhttp3.OkHttpClient();

    private AudioManager audioManager;
    private SoundPool soundPool;
    /**
     * Both sound ids come from SoundPool.load in loadSounds and are passed to playSound; they mean
     * nothing before loadSounds runs.
     */
    private int achievementSoundId;
    private int disconnectSoundId;
    /**
     * Kept so that onDestroySession can detach the listener added in fetchVersionConfig.
     */
    private com.google.firebase.database.DatabaseReference versionConfigRef;
    private com.google.firebase.database.ValueEventListener versionConfigListener;

    MainActivityHelper(MainActivity activity, GameCallbacks callbacks) {
        this.activity = activity;
        this.callbacks = callbacks;
    }

    /**
     * Splits on commas without trimming, so an id listed with spaces around it never equals a
     * player id in isExcludedPlayer.
     */
    String[] getExcludedPlayerIds() {
        return ApiKeyProvider.getExcludedPlayerIdList().split(",");
    }

    void checkAppVersion(String cvers, String hversion, String boardVersion) {
        // Runs the version check as an AppVersionTask; of the callbacks below, only
        // showFwUpdateDialog acts, and the other three do nothing.
        new AppVersionTask(activity, activity, player, cvers, hversion, boardVersion, new AppVersionTask.ServerCallback() {
            @Override
            public void onConfigSuccess(ConfigResponse configResponse) {
            }

            @Override
            public void goForRegistration() {
            }

            @Override
            public void onMemberActivationDone(JSONObject memberInfoResponseJSONObject, JSONObject response, String pgnurl) {
            }

            @Override
            public void showFwUpdateDialog(String lastversion, String toolsversion) {
                // Offers the firmware update only while a board is connected and BoardUtil's model
                // check on that device is false; adding to the back stack lets Back return from
                // UpdateFragment to the previous screen.
                if (BleDeviceManager.getInstance().isConnected() && !BoardUtil.isSelmeTecPro(BleDeviceManager.getInstance().connectedDevice)) {
                    UpdateFragment updateFragment = UpdateFragment.newInstance(true);
                    activity.getSupportFragmentManager().beginTransaction()
                            .addToBackStack(null)
                            .replace(R.id.content_main, updateFragment, "updatefragment")
                            .commit();
                }
            }
        }).execute();
    }

    void fetchVersionConfig() {
        // Calling checkVersionPrefs here also starts an AppVersionTask, so every call to
        // fetchVersionConfig runs one app version check.
        SharedPreferences prefs = checkVersionPrefs();
        com.google.firebase.database.DatabaseReference map;
        // Server mode "1" reads the beta node, "2" reads the test node, and any other value
        // uploads the beta user key and reads AppConstants.VERSION_CONFIG_PATH.
        if (AppUtils.getServerMode(activity).equals("1")) {
            map = com.google.firebase.database.FirebaseDatabase.getInstance().getReference().child("config-beta/versionandroid");
        } else if (AppUtils.getServerMode(activity).equals("2")) {
            map = com.google.firebase.database.FirebaseDatabase.getInstance().getReference().child("config-test/versionandroid");
        } else {
            BetaUserHelper.uploadBetaUserKey(activity);
            map = com.google.firebase.database.FirebaseDatabase.getInstance().getReference().child(AppConstants.VERSION_CONFIG_PATH);
        }

        versionConfigRef = map;
        // A value listener fires once with the current data and again on every change until
        // onDestroySession removes it, so the stored update data follows the server.
        versionConfigListener = map.addValueEventListener(new com.google.firebase.database.ValueEventListener() {
            @Override
            public void onDataChange(com.google.firebase.database.DataSnapshot snapshot) {
                if (snapshot != null) {
                    for (com.google.firebase.database.DataSnapshot snap : snapshot.getChildren()) {
                        // Each child value is turned into JSON with Gson and parsed back into a
                        // JsonObject so that fields can be read by name; the value must be an
                        // object with a numeric "type" field for the cast and getAsInt to work.
                        String json = new com.google.gson.Gson().toJson(snap.getValue());
                        com.google.gson.JsonObject obj = (com.google.gson.JsonObject) new com.google.gson.JsonParser().parse(json);
                        // Only children of type 5 are kept, and each one overwrites
                        // "appupdatedata", so when several match, the last child in iteration
                        // order is the one stored.
                        if (obj.get("type").getAsInt() == 5) {
                            prefs.edit().putString("appupdatedata", obj.toString()).apply();
                        }
                    }
                }
            }

            @Override
            public void onCancelled(com.google.firebase.database.DatabaseError firebaseError) {

            }
        });
    }

    /**
     * fromPlayerId is a player id, used as the key under "users". A null id or a missing user node
     * opens nothing.
     */
    private void loadPlayerChallenge(String fromPlayerId, final Player player) {
        if (fromPlayerId != null) {
            // Reads the user node once; when it exists, the stored player info is marked with user
            // type 1, paired with the given player in a LocalChallenge, and passed to
            // callbacks.onLocalChallenge.
            com.google.firebase.database.FirebaseDatabase.getInstance().getReference().child("users").child(fromPlayerId).addListenerForSingleValueEvent(new com.google.firebase.database.ValueEventListener() {
                @Override
                public void onDataChange(com.google.firebase.database.DataSnapshot dataSnapshot) {
                    if (dataSnapshot.exists()) {
                        User user = dataSnapshot.getValue(User.class);
                        Player toPlayer = user.getPlayerinfo();
                        toPlayer.setUserType(1);
                        user.setPlayerinfo(toPlayer);
                        LocalChallenge challenge = ChatConversation.createChallenge(player, toPlayer);
                        callbacks.onLocalChallenge(challenge);
                    }
                }

                @Override
                public void onCancelled(com.google.firebase.database.DatabaseError firebaseError) {

                }
            });
        }
    }

    /**
     * Only detaches the ChessComSession listener, and only when ApiKeyProvider reports that
     * feature as enabled.
     */
    private void stopLiveSession() {
        if (ApiKeyProvider.isChessComEnabled()) {
            ChessComSession.getInstance(activity.getApplicationContext()).setListener(null);
        }
    }

    /**
     * Stops scanning and unbinds the UART service; onDestroySession calls this before
     * BleDeviceManager.destroyInstance so the instance is wound down before it is dropped.
     */
    private void resetDfuDevice() {
        if (BleDeviceManager.getInstance() != null) {
            BleDeviceManager.getInstance().stopScan();
            BleDeviceManager.getInstance().unbindUartService(activity.getApplicationContext());
        }
    }

    /**
     * A game of mode 9 goes to onEngineGameStart with true, any other mode goes to onEngineGame,
     * and a null game shows the incorrect PGN/FEN toast.
     */
    private void openPgnOrFen(EngineGamePlay engineGamePlay, String pgnFen) {
        if (engineGamePlay != null) {
            if (engineGamePlay.mode == 9) {
                callbacks.onEngineGameStart(engineGamePlay, true);
            } else {
                callbacks.onEngineGame(engineGamePlay);
            }
        } else {
            Toast.makeText(activity, activity.getString(com.valledor.chess.R.string.incorrect_pgn_fen), Toast.LENGTH_LONG).show();
        }
    }

    private void createReferral() {
        // Name, id and email are URL-encoded before being placed in the query, so a display name
        // such as "Ann Lee" is sent as "Ann%20Lee"; the request runs once per onCreateSetup, and
        // its response is not used here.
        String reurl = String.format("create_referral_app?name=%s&player_id=%s&email=%s", Uri.encode(player.getDisplayName()),
                Uri.encode(player.getPlayerId()), Uri.encode(player.getEmail()));
        reurl = UrlHelper.getBaseUrl() + reurl;
        new HttpFetchTask(reurl).execute();
    }

    private void loadSounds() {
        audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        // Up to three sounds can play at once on stream type 3 (AudioManager.STREAM_MUSIC);
        // SoundPool loads in the background, so a sound may not be ready right after this call.
        soundPool = new SoundPool(3, 3, 0);
        achievementSoundId = soundPool.load(activity, com.valledor.chess.R.raw.achievement_sound, 1);
        disconnectSoundId = soundPool.load(activity, com.valledor.chess.R.raw.disconnected, 1);
    }

    private SharedPreferences checkVersionPrefs() {
        // The stored app and hardware versions are null when they were never saved; the board
        // version comes from the command chosen for MainActivity.defaultLabel.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        String cvers = prefs.getString("version", null);
        String hversion = prefs.getString("hwversion", null);
        checkAppVersion(cvers, hversion, BoardCommand.selectCommandForVersion(MainActivity.defaultLabel).getVersion());
        return prefs;
    }

    /**
     * Blocking GET run off the main thread; it returns the whole response body as a string, or
     * null after an IOException.
     */
    class HttpFetchTask extends AsyncTask<Void, Void, String> {
        String url;

        public HttpFetchTask(String url) {
            this.url = url;
        }

        @Override
        protected String doInBackground(Void... voids) {
            Request request = new Request.Builder()
                    .url(url)
                    .build();
            try {
                return httpClient.newCall(request).execute().body().string();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }
    }

    private void handleAchievements(String message) {
        // The wallet is refreshed for every achievements event, even when the message is null or
        // not valid JSON.
        WalletManager.getInstance().refresh();
        if (message != null) {
            JSONArray jsonArray = null;

            try {
                jsonArray = new JSONArray(message);
                // The sound plays only for a non-empty array, but showAchievements is called with
                // the array either way; invalid JSON is logged and nothing is shown.
                if (jsonArray.length() > 0) {
                    playSound(achievementSoundId);
                }
                new AchievementManager().showAchievements(activity.getSupportFragmentManager(), jsonArray, activity);
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }
    }

    public void handleNotification(Intent intent, boolean nostart) {
        String content = intent.getStringExtra("content");
        String notiid = intent.getStringExtra("notif_id_str");
        int id = intent.getIntExtra("notif_id", 0);
        String action = intent.getStringExtra("notifbtnaction");
        // A non-zero id cancels the matching system notification, so acting on it also removes it
        // from the tray.
        if (id != 0) {
            NotificationManager notificationManger = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManger.cancel(id);
        }

        // Actions are checked in this order and only the first match runs; an intent with no
        // recognised action reaches onConfirm only when it carries content.
        if (action != null && action.equals("selmetec_chat")) {
            callbacks.onMessage(content);
        } else if (action != null && action.equals("achievements")) {
            String message = intent.getStringExtra("message");
            handleAchievements(message);
        } else if (action != null && action.equals("store")) {
            sendMessagingEvent(activity, "storescreen", "click");
            callbacks.onHide();
        } else if (action != null && action.equals("chatscreen")) {
            // The chat action opens a local challenge with the sender named in fromPlayerId
            // against the current player.
            loadPlayerChallenge(intent.getStringExtra("fromPlayerId"), player);
        } else if (action != null && action.equals("Game Notification")) {
            callbacks.onFinish();
        } else if (action != null && action.equals("leagueOver")) {
            callbacks.onTextUpdate(content);
        } else if (action != null && action.equals("ongoingscreen")) {
            callbacks.onReset();
        } else if (action != null && action.equals("weeklychallenge")) {
            callbacks.onDismiss();
        } else if (action != null && action.equals("urlaction")) {
            callbacks.onNameUpdate(content, notiid);
        } else if (action != null && action.equals("broadcastgame")) {
            String message = intent.getStringExtra("message");
            callbacks.onError(message);
        } else if (content != null) {
            // nostart is passed through: onCreateSetup sends true for the launching intent and
            // onBroadcast sends false.
            callbacks.onConfirm(content, nostart);
        }
    }

    private void handleSharedText(String pgn) {
        if (pgn != null) {
            // The text is parsed both as a game and for a FEN string; openPgnOrFen decides what to
            // open from the parsed game.
            EngineGamePlay ego = PgnIntentParser.parseGamePlay(pgn, activity);
            String fenstr = PgnIntentParser.extractFen(pgn);
            if (BleDeviceManager.getInstance() != null && BleDeviceManager.getInstance().isConnected()) {
                openPgnOrFen(ego, fenstr);
            } else {
                openPgnOrFen(ego, fenstr);
            }
        }
    }

    public void connectLichess() {
        String accessToken = LichessUtil.getAccessTokenFromPreference(activity);
        // Connects only when a Lichess access token has been saved; registering this helper as
        // listener routes the token callbacks below here.
        if (accessToken != null) {
            LichessManager lichessManager = LichessManager.getInstance();
            lichessManager.setPlayerAndListener(player, this);
            lichessManager.initLcc(accessToken);
        }
    }

    public void disconnectLichess() {
        LichessManager lichessManager = LichessManager.getInstance();
        lichessManager.disconnect();
    }

    @Override
    public void onTokenCreated() {
        HashMap<String, Object> event = new HashMap();
        event.put("token", "success");
        AppUtils.logEvent(activity, "lichess", event);
    }

    @Override
    public void onTokenCreationFailed() {
        // The saved token is removed so that the next connectLichess call does not retry with it.
        LichessUtil.removeLichessToken(activity);
        HashMap<String, Object> event = new HashMap();
        event.put("token", "failed");
        AppUtils.logEvent(activity, "lichess", event);
    }

    @Override
    public void onTokenExpired() {
        HashMap<String, Object> event = new HashMap();
        event.put("token", "Expired");
        AppUtils.logEvent(activity, "lichess", event);
        // Logs the expiry, then asks LichessManager to refresh with the saved refresh token and
        // the client credentials; the outcome arrives through onTokenCreated or
        // onTokenCreationFailed.
        String refreshToken = LichessUtil.getRefreshTokenFromPreference(activity);
        LichessManager lichessManager = LichessManager.getInstance();
        lichessManager.refreshAccessToken(LichessUtil.getClientId(), LichessUtil.getClientSecret(),
                refreshToken);
    }

    @Override
    public void showNotif(Challenge challenge) {
        callbacks.onChallenge(challenge);
    }

    private void playSound(int id) {
        // Ringer mode 2 is AudioManager.RINGER_MODE_NORMAL, so silent and vibrate modes stay
        // quiet, and nothing plays before loadSounds has set audioManager; the sound plays at full
        // left and right volume, priority 0, without looping, at normal rate.
        if (audioManager != null && audioManager.getRingerMode() == 2) {
            soundPool.play(id, 1, 1, 0, 0, 1);
        }
    }

    public void sendMessagingEvent(Context context, final String key, String value) {
        // The key is logged both as its own field and as message_id, so ("storescreen", "click")
        // gives {storescreen: click, message_id: storescreen, action: click}.
        HashMap<String, Object> event = new HashMap();
        event.put(key, value);
        event.put("message_id", key);
        event.put("action", value);
        AppUtils.logEvent(context, "messaging", event);
    }

    private void migrateTokenIfNeeded() {
        // Migration needs three things: the preference flag is false, a saved player exists, and a
        // Firebase user is signed in; this method does not set the flag itself.
        final boolean isTokenMigrated = AppUtils.getBooleanPref(activity, "isTokenMigrated", false);
        Player player = AppUtils.getPlayer(activity);
        if (!isTokenMigrated && player != null) {
            FirebaseAuth firebaseAuth = FirebaseAuth.getInstance();
            FirebaseUser currentUser = firebaseAuth.getCurrentUser();
            if (currentUser != null) {
                player.setEmail(currentUser.getEmail());
                // The signed-in account's email is copied onto the player first; executeOnExecutor
                // uses the thread pool, so the task does not wait behind AsyncTasks started with
                // plain execute, which run one at a time.
                new MigrateTokenTask(player, "google.com", null, activity)
                        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                AppUtils.logEvent(activity, "Tokenmigration", null);
            }
        }
    }

    public void requestNotificationPermission() {
        // The POST_NOTIFICATIONS runtime permission exists only from API 33, so older devices skip
        // the request; the answer comes back to the activity with request code 101.
        if (Build.VERSION.SDK_INT >= 33) {
            if (androidx.core.content.ContextCompat.checkSelfPermission(activity,
                    Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED) {
                androidx.core.app.ActivityCompat.requestPermissions(
                        activity,
                        new String[]{Manifest.permission.POST_NOTIFICATIONS},
                        101 // request code
                );
            }
        }
    }

    public void handleSendIntent(Intent sintent) {
        String pgnText = getSharedPgnText(sintent);
        if (pgnText != null) {
            handleSharedText(pgnText);
        }
    }

    public String getSharedPgnText(Intent intent) {
        String action = intent.getAction();
        String type = intent.getType();
        String pgnText = null;

        // Only ACTION_SEND with type text/plain, application/x-chess-pgn or
        // application/x-chess-fen yields text; every other intent gives null, and handleSendIntent
        // then does nothing.
        if (Intent.ACTION_SEND.equals(action) && type != null) {

            if ("text/plain".equals(type) || "application/x-chess-pgn".equals(type) || "application/x-chess-fen".equals(type)) {
                pgnText = getSharedText(intent);
            }
        }
        return pgnText;
    }

    private String getSharedText(Intent intent) {
        String pgn = intent.getStringExtra(Intent.EXTRA_TEXT);
        if (pgn != null) {
            return pgn;
        }
        return null;
    }


    public void logMessage(String tag, String message, String oriMessageTitle) {
        // Only oriMessageTitle is recorded, as a breadcrumb prefixed with "MA ".
        AppUtils.logBreadcrumb("MA " + oriMessageTitle);
    }

    /** The board screen tagged "NewBoardFragment"; the game start screen, tagged so too, is none. */
    private BaseBoardFragment findBoardFragment() {
        Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag("NewBoardFragment");
        // instanceof is false for a null result too, so a missing fragment and a fragment of
        // another kind both give null.
        return fragment instanceof BaseBoardFragment ? (BaseBoardFragment) fragment : null;
    }

    @Override
    public void onVideoCallDisconnected() {
        // With neither a board screen nor the board pager present, the state is reported to
        // callbacks; with the pager present, it is told the call ended; with only a board screen
        // present, only the sound plays.
        playSound(disconnectSoundId);
        BaseBoardFragment newBoardFragment = findBoardFragment();
        BoardPagerFragment boardPagerFragment = (BoardPagerFragment) activity.getSupportFragmentManager().findFragmentByTag("boardpagerfragment");
        if (newBoardFragment == null && boardPagerFragment == null) {
            callbacks.onStateChanged(false, null);
        } else if (boardPagerFragment != null) {
            boardPagerFragment.onVideoCallEnded();
        }
    }

    @Override
    public void onVideoCallReceived(VideoCallObj videoCallObj) {
        // Calls without a player are ignored; the tagged board screen comes first, then the
        // pager's board fragment.
        if (videoCallObj.getPlayer() != null) {
            BaseBoardFragment newBoardFragment = findBoardFragment();
            BoardPagerFragment boardPagerFragment = (BoardPagerFragment) activity.getSupportFragmentManager().findFragmentByTag("boardpagerfragment");
            if (newBoardFragment == null && boardPagerFragment != null) {
                newBoardFragment = boardPagerFragment.boardFragment;
            }
            if (newBoardFragment != null) {
                // Only a BoardVideoFragment2 takes the call through its presenter; another kind of
                // board fragment leaves the call unhandled, and only the case with no board at all
                // reaches callbacks.onVideoCall.
                if (newBoardFragment instanceof BoardVideoFragment2) {
                    ((BoardVideoFragment2) newBoardFragment).presenter.onIncomingCall(videoCallObj);
                }
            } else {
                callbacks.onVideoCall(videoCallObj);
            }
        }
    }

    public void onBroadcast(Context context, Intent intent) {
        // A switch on a String throws NullPointerException for a null action, so every broadcast
        // sent here needs an action.
        switch (intent.getAction()) {
            case "com.nordicsemi.nrfUART.ACTION_GATT_CONNECTED":
                callbacks.onOpen();
                break;
            case "com.nordicsemi.nrfUART.ACTION_GATT_DISCONNECTED":
                HashMap<String, Object> eventvalue = new HashMap<>();
                // The disconnect event records the name of the board that was connected.
                eventvalue.put("boardtype", BleDeviceManager.getInstance().connectedBoardName);
                AppUtils.logEvent(context, "Disconnect", eventvalue);
                break;
            case "com.nordicsemi.nrfUART.DESCRIPTOR_WRITEN":
                if (BleDeviceManager.getInstance() != null && activity != null) {
                    // Once the descriptor is written, the board is sent the turn command built by
                    // MyFCMService over the UART service.
                    String turnStr = MyFCMService.getTurnCommand(activity, null);
                    BleDeviceManager.getInstance().getUartService().writeData(turnStr);
                }
                break;
            case "com.nordicsemi.nrfUART.BLE_TERN_OFF":
                if (activity != null) {
                    BleDeviceManager bleService = BleDeviceManager.getInstance();
                    if (bleService != null && bleService.getUartService() != null) {
                        bleService.stopScan();
                        bleService.disconnect();
                    }
                    // The board-off event is reported only while the board screen is visible,
                    // using the current player's id.
                    Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag("NewBoardFragment");
                    if (fragment != null && fragment.isVisible()) {
                        AppUtils.handleBoardTurnedOff(activity.getApplicationContext(), player.getPlayerId());
                    }
                }
                break;
            case "com.nordicsemi.nrfUART.BLE_ON":
                callbacks.onOpen();
                if (BleDeviceManager.getInstance() != null && activity != null) {
                    BleDeviceManager.getInstance().checkBleStatus(activity);
                }
                break;
            case "notificationrcvd":
                // Marks the intent as coming through the main content before it takes the normal
                // notification path, without the nostart flag.
                intent.putExtra("ismaincontent", true);
                Log.d(TAG, "showpromo: oncreate broadcast");
                handleNotification(intent, false);
                break;

            case "leagueOver":
                String message = intent.getStringExtra("message");
                if (callbacks != null) {
                    callbacks.onTextUpdate(message);
                }
                break;
            case "refresh-ongoing-games":
                int streamStatus = intent.getIntExtra("status", 0);
                // Status 0 refreshes the ongoing games with argument 2 and clears the flag;
                // statuses 11, 9 and 4 refresh with argument 1 only while the flag is clear, so
                // several end statuses cause one refresh until status 0 or onPauseSession clears
                // it again.
                if (streamStatus == 0) {
                    ChallengeNavigator.updateOngoingGames(activity.getBaseContext(), 2);
                    app.gameEndNotified = false;
                } else if (streamStatus == 11 ||
                        streamStatus == 9 ||
                        streamStatus == 4) {
                    // only refresh once per finished game
                    if (!app.gameEndNotified) {
                        ChallengeNavigator.updateOngoingGames(activity.getBaseContext(), 1);
                        app.gameEndNotified = true;
                    }
                }
                break;
            case "achievementdata":
                // Achievement broadcasts carry their JSON array in the achievementdata extra.
                String achmessage = intent.getStringExtra("achievementdata");
                handleAchievements(achmessage);
                break;
        }
    }

    public void onCreateSetup(Bundle savedInstanceState, Intent intent) {
        AppUtils.initLog();
        player = AppUtils.getPlayer(activity);
        // Without a saved player the setup stops here, leaving analytics, app, the sounds and the
        // config listener unset for the later lifecycle methods.
        if (player == null) {
            callbacks.onResume2();
            return;
        }
        AppUtils.log("player not null player id = " + player.getPlayerId());
        FirebaseInstanceId.getInstance();
        AppUtils.log("player token = " + FirebaseInstanceId.getInstance().getToken());
        if (player != null)
            PushRegistrar.registerToken(player.getPlayerId(), FirebaseInstanceId.getInstance().getToken());
        migrateTokenIfNeeded();
        // analytics must be assigned before identifyAnalytics, which uses it directly.
        analytics = FirebaseAnalytics.getInstance(activity);
        identifyAnalytics(player);
        // app must be set before registerCallListener below and before onBroadcast, onPauseSession
        // and onDestroySession read it.
        app = (MyApplication) activity.getApplication();
        fetchVersionConfig();
        AppUtils.log("oncreate = 1.0.12");
        AppUtils.logBreadcrumb("MAP onCreate");
        callbacks.onResultReceived(savedInstanceState, intent);
        Log.d(TAG, "showpromo: oncreate");
        // The launching intent is handled as a notification with nostart true.
        handleNotification(intent, true);
        loadSounds();
        // Registers this helper with the application for the player's calls, so the video-call
        // callbacks above reach it.
        app.registerCallListener(this, player.getPlayerId());
        createReferral();
    }

    public void onDestroySession() {
        // The BLE device is reset before its instance is destroyed; the null guards below cover
        // fields never set when onCreateSetup returned early.
        resetDfuDevice();
        BleDeviceManager.destroyInstance();
        MyApplication.clearSession();
        ChessComSession session = ChessComSession.getInstance(activity);
        session.listener = null;
        session.release();
        disconnectLichess();
        if (app != null)
            app.unregisterCallListener();
        if (versionConfigRef != null && versionConfigListener != null)
            versionConfigRef.removeEventListener(versionConfigListener);
        if (soundPool != null)
            soundPool.release();
    }

    public void onResumeSession() {
        // Detaches the chess.com live listener and reconnects Lichess each time the activity
        // resumes.
        stopLiveSession();
        connectLichess();
        OnlineManager.getInstance().setPlayer(player);
        // Players listed in the excluded id list are never marked online.
        if (!isExcludedPlayer()) {
            MyApplication.goOnline(player.getPlayerId());
        }
        connected = true;
    }

    public void onPauseSession() {
        // Clearing the flag lets the next finished-game status trigger a refresh after the
        // activity returns.
        app.gameEndNotified = false;
    }

    public void identifyAnalytics(Player player) {
        // The same player id is used as the analytics user id, as a user property, and as the
        // crash logger's user id and custom key.
        String playerId = player.getPlayerId();
        analytics.setUserProperty("playerid", player.getPlayerId());
        analytics.setUserId(playerId);
        CrashLogger.getInstance().setUserId(playerId);
        CrashLogger.getInstance().setCustomKey("playerid", playerId);
    }

    boolean isExcludedPlayer() {
        // A plain scan with exact string matching; returns true at the first match.
        for (String playerId : getExcludedPlayerIds()) {
            if (playerId.equals(player.getPlayerId())) {
                return true;
            }
        }
        return false;
    }

}
