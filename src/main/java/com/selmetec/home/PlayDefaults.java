package com.selmetec.home;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.valledor.chess.R;
import com.dorvinex.chessapp.ble.dfu.BoardUtils;
import com.dorvinex.chessapp.pojo.EngineGamePlay;
import com.dorvinex.chessapp.ui.MainActivity;
import com.dorvinex.chessapp.util.AppUtils;
import com.dorvinex.chessmoves.model.Challenge;
import com.dorvinex.common.CommonUtils;
import com.selmetec.ble.commands.BoardCommand;
import com.selmetec.gamesetting.EngineSettingsController;
import com.selmetec.positionsetup.ChoosePosObject;
import com.selmetec.positionsetup.PositionUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import no.nordicsemi.android.support.v18.scanner.ScanResult;

/**
 * Data and background work of the home screen: its card lists, the engine game setup, the board
 * broadcast receiver, the deep link, the app update notice and the banner countdown. Results go
 * back to the screen through HomeListener.
 */
public class PlayDefaults {

    public interface HomeListener {
        void onEngineGameStart(EngineGamePlay engineGamePlay);

        void openGameSetting(EngineGamePlay engineGamePlay);

        void onShowBoardSetup(String boardName);

        void showAppUpdateDialog();

        void showUpdateScreen(boolean force);

        void openFriendList(String boardVersion, String model);

        void showPromotionDialog(String message);

        void onAppUpdateAvailable(String message, int gravity);

        void onBoardUpdateRequired(int status, String message);

        void onOpenChallengeAccepted(Challenge challenge);

        void onUrlReceived(String url);

        void startGameUsingDeepLink(String deepLinkUrl);

        void onTimerTick(String timeLeft);

        void onTimerFinished();

        void hideBanner();

        void startChallenge(Challenge challenge);

        void onChallengeSent();

        void onChallengeSendFailed();
    }

    /**
     * The engine game the home screen starts when the board setup is confirmed.
     */
    public EngineGamePlay gamePlay;

    private final HomeListener listener;
    private final Context context;
    private BroadcastReceiver receiver;
    private boolean receiverRegistered;
    private boolean started;
    private String pendingDeepLink;
    private JSONObject appUpdate;
    private boolean appUpdateShown;
    private CountDownTimer bannerTimer;

    public PlayDefaults(Context context, HomeListener listener) {
        this.context = context.getApplicationContext();
        this.listener = listener;
    }

    /**
     * A new engine game with the user playing white.
     */
    public static EngineGamePlay getDefaultGamePlay() {
        EngineGamePlay engineGamePlay = new EngineGamePlay();
        engineGamePlay.isUserWhite = true;
        engineGamePlay.isUserP1 = true;
        return engineGamePlay;
    }

    public void init(Context context) {
        gamePlay = getDefaultGamePlay();
    }

    public void log(String tag, String separator, String message) {
        AppUtils.log(tag + separator + message);
    }

    public void logAction(String action) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("action", action);
        AppUtils.logEvent(context, "home_action", params);
    }

    /**
     * One card per position type, in the order the home screen opens them: opening, middle game,
     * ending. Each shows the first position of its list.
     */
    public List<ChoosePosObject> getPositionItems() {
        List<ChoosePosObject> items = new ArrayList<>();
        for (PositionUtil.POS_TITLE type : PositionUtil.POS_TITLE.values()) {
            List<ChoosePosObject> positions = PositionUtil.getPositionList(context, type);
            if (positions != null && !positions.isEmpty()) {
                items.add(positions.get(0));
            }
        }
        return items;
    }

    /**
     * The three puzzle cards: basic, advanced, master. With shouldShowhl their highlight colour is
     * the app blue, otherwise grey.
     */
    public List<HomeItem> getHomeItems(boolean shouldShowhl) {
        int textColor = shouldShowhl ? R.color.app_blue : R.color.text_gray_color;
        List<HomeItem> items = new ArrayList<>();
        items.add(new HomeItem(R.drawable.piece_16, context.getString(R.string.basic_puzzles),
                null, R.drawable.green_rounded_bg, 0, textColor, false));
        items.add(new HomeItem(R.drawable.piece_14, context.getString(R.string.advance_puzzle),
                null, R.drawable.blue_rounded_rectangle_20, 0, textColor, false));
        items.add(new HomeItem(R.drawable.piece_11, context.getString(R.string.master_puzzle),
                null, R.drawable.light_red_rounded_rectangle_20, 0, textColor, false));
        return items;
    }

    /**
     * The engine game keeps the position last chosen on the position screens.
     */
    public void loadSetup(Context context) {
        gamePlay.name = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(PositionUtil.POS_TITLE.SELETED_NAME, null);
    }

    /**
     * Reads the app update entry saved from the version config ("appupdatedata"); refresh shows
     * it.
     */
    public void loadHomeData(Context context) {
        String data = PreferenceManager.getDefaultSharedPreferences(context).getString("appupdatedata", null);
        appUpdate = null;
        if (data != null) {
            try {
                appUpdate = new JSONObject(data);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Offers the app update once per screen when the config names a newer version code than the
     * installed one; "force" 1 makes the prompt non-cancelable.
     */
    public void refresh(Context context) {
        if (appUpdate != null && !appUpdateShown
                && appUpdate.optInt("version") > CommonUtils.getVersionCode(context)) {
            appUpdateShown = true;
            listener.onAppUpdateAvailable(appUpdate.optString("message"), appUpdate.optInt("force"));
        }
    }

    /**
     * Receives the board broadcasts for the home screen; start registers it again after the
     * screen unregistered it on stop.
     */
    public void registerReceiver(Activity activity, BroadcastReceiver receiver) {
        this.receiver = receiver;
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.nordicsemi.nrfUART.ACTION_GATT_DISCONNECTED");
        filter.addAction("com.nordicsemi.nrfUART.ACTION_DATA_AVAILABLE");
        filter.addAction("com.nordicsemi.nrfUART.DESCRIPTOR_WRITEN");
        filter.addAction("com.nordicsemi.nrfUART.BLE_TERN_OFF");
        filter.addAction("com.selmetec.boardversion");
        filter.addAction("boardtyperesponse");
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
        receiverRegistered = true;
    }

    public void start() {
        started = true;
        if (receiver != null && !receiverRegistered) {
            registerReceiver(null, receiver);
        }
        continuePendingAction(context, null);
    }

    public void stop(Context context) {
        started = false;
        receiverRegistered = false;
    }

    public void release() {
        if (bannerTimer != null) {
            bannerTimer.cancel();
            bannerTimer = null;
        }
        receiver = null;
    }

    /**
     * The link is opened once the screen is started.
     */
    public void handleDeepLink(String deepLink) {
        if (!TextUtils.isEmpty(deepLink)) {
            pendingDeepLink = deepLink;
            if (started) {
                continuePendingAction(context, null);
            }
        }
    }

    public void continuePendingAction(Context context, Activity activity) {
        if (pendingDeepLink != null) {
            String link = pendingDeepLink;
            pendingDeepLink = null;
            listener.startGameUsingDeepLink(link);
        }
    }

    /**
     * Remembers the connected board: its address and type are what the board screens read.
     */
    public void onDeviceConnected(Context context, ScanResult device) {
        if (context != null && device != null) {
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
            editor.putString("macid", device.getDevice().getAddress());
            editor.putString("boardtype", BoardUtils.getBoardCode(device));
            editor.apply();
        }
    }

    /**
     * 101: app update accepted, opens the store. 11: board update accepted, opens the update
     * screen. 102: play with the AI at once, with the engine game settings saved last.
     */
    public void onPositiveClick(int from, Context context) {
        if (from == 101) {
            CommonUtils.openPlayStore(context);
        } else if (from == 11) {
            listener.showUpdateScreen(false);
        } else if (from == 102) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            EngineSettingsController settings = new EngineSettingsController(context, null);
            settings.selectedClock = prefs.getInt("sqfselectedclock", 0);
            settings.incrementIndex = prefs.getInt("sqfbaseposition", 0);
            // kept as gamePlay: the home screen starts it after a board set-up
            gamePlay = settings.buildGamePlay(prefs.getInt("sqfenginelevel", 1),
                    prefs.getBoolean("sqfautoai", false), prefs.getBoolean("sqfblackside", false),
                    prefs.getBoolean("sqfgameclock", false), prefs.getBoolean("sqfispermove", false), gamePlay);
            listener.onEngineGameStart(gamePlay);
        }
    }

    /**
     * Sends the position messages to the board, then reports the challenge as sent, or as failed
     * when the board cannot take them.
     */
    public void sendBoardMessages(final List<String> msgList, final String opponentName, final String challengeId) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    BoardCommand command = BoardCommand.getInstance(MainActivity.defaultLabel);
                    for (String msg : msgList) {
                        command.sendCommand(msg);
                    }
                    log("A", "__", "board messages sent for " + challengeId + " vs " + opponentName);
                    listener.onChallengeSent();
                } catch (RuntimeException e) {
                    e.printStackTrace();
                    listener.onChallengeSendFailed();
                }
            }
        }).start();
    }

    /**
     * Counts down to endTime (milliseconds since the epoch) in seconds, as h:mm:ss; at the end the
     * banner is hidden.
     */
    public void startBannerTimer(long endTime) {
        if (bannerTimer != null) {
            bannerTimer.cancel();
        }
        bannerTimer = new CountDownTimer(endTime - System.currentTimeMillis(), 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                long seconds = millisUntilFinished / 1000;
                listener.onTimerTick(String.format(Locale.US, "%d:%02d:%02d", seconds / 3600,
                        seconds / 60 % 60, seconds % 60));
            }

            @Override
            public void onFinish() {
                listener.onTimerFinished();
                listener.hideBanner();
            }
        }.start();
    }
}
