/*
 * Checks the firmware update server for Pro board updates and tracks the board's Wi-Fi state. Each
 * check builds a query URL, reads the JSON reply on a background thread and posts it to the main
 * thread, where a generation counter and the cancelled flag drop outdated replies. An update found
 * is kept as a ProUpdate and reported to whichever of the two listener kinds the helper was built
 * with. start registers a receiver for board data and asks a connected Pro board for its Wi-Fi
 * result; stop unregisters it.
 */
package com.selmetec.profile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dorvinex.chessapp.ble.dfu.BleDeviceManager;
import com.dorvinex.chessapp.ble.dfu.BoardUtil;
import com.dorvinex.chessapp.helper.UrlHelper;
import com.dorvinex.chessapp.ui.MainActivity;
import com.dorvinex.chessapp.util.AppUtils;
import com.dorvinex.chessmoves.model.Player;
import com.selmetec.ble.commands.BoardCommand;
import com.selmetec.squareoffpro.ProUpdate;

import org.json.JSONObject;

/**
 * Firmware update checks for the Pro board against the firmware update server, and the board's
 * Wi-Fi state, which the Pro update needs. Home uses BoardUpdateListener, the board center
 * UpdateListener; results arrive on the main thread.
 */
public class ProfileHelper {

    public interface BoardUpdateListener {
        void onBoardUpdateAvailable(String boardVersion, String hwVersion);

        void onBoardUpToDate(String boardVersion, String hwVersion);

        void onProUpdateRequested();
    }

    public interface UpdateListener {
        void onProfileLoaded();

        void showWifiPrompt();

        void onUpdateFound(String fileURL, String version);

        void onNoUpdateFound(String url, String version);

        void onDismiss();

        void onStatusText(String statusText);
    }

    /**
     * The board's last reply to the Wi-Fi connection request ("34#<result>*"), null until it
     * answers; connected when the result is 1.
     */
    public String wifiStatus;
    /**
     * Set together with wifiStatus on each Wi-Fi reply and left unchanged by other board data.
     */
    public boolean wifiConnected;

    private final Context context;
    private BoardUpdateListener boardUpdateListener;
    private UpdateListener updateListener;
    /**
     * Replies are posted through this handler, so listeners and the generation check run on the
     * main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private ProUpdate proUpdate;
    private Player player;
    /**
     * Set by cancel and cleared when a new request starts.
     */
    private boolean cancelled;
    /**
     * Bumped by cancel; each request remembers the value it started with, so a reply from before a
     * cancel never reaches onReply even if a newer request has cleared cancelled.
     */
    private int generation;

    private final BroadcastReceiver wifiReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String record = intent.getStringExtra("com.nordicsemi.nrfUART.EXTRA_DATA");
            // Only records framed as "34#...*" are Wi-Fi replies; "34#1*" gives status "1" and
            // connected, and any other result asks for Wi-Fi.
            if (record != null && record.startsWith("34#") && record.endsWith("*")) {
                wifiStatus = record.substring(3, record.length() - 1);
                wifiConnected = "1".equals(wifiStatus);
                // Only an UpdateListener hears about Wi-Fi; a BoardUpdateListener has no Wi-Fi
                // callbacks.
                if (updateListener != null) {
                    if (wifiConnected) {
                        updateListener.onStatusText(wifiStatus);
                    } else {
                        updateListener.showWifiPrompt();
                    }
                }
            }
        }
    };

    public ProfileHelper(Context context, BoardUpdateListener listener) {
        // The application context is kept so the helper does not hold on to a screen.
        this.context = context.getApplicationContext();
        this.boardUpdateListener = listener;
    }

    public ProfileHelper(Context context, UpdateListener listener) {
        this.context = context.getApplicationContext();
        this.updateListener = listener;
    }

    public ProUpdate getProUpdate() {
        return proUpdate;
    }

    /**
     * Listens for the board's Wi-Fi replies and asks a connected Pro board for its Wi-Fi state.
     */
    public void start() {
        // The receiver is registered before the request is sent, so the board's answer is not
        // missed.
        LocalBroadcastManager.getInstance(context).registerReceiver(wifiReceiver,
                new IntentFilter("com.nordicsemi.nrfUART.ACTION_DATA_AVAILABLE"));
        if (BleDeviceManager.getInstance().isConnected() && BoardUtil.isProBoard(BleDeviceManager.getInstance().connectedDevice)) {
            BoardCommand.getInstance(MainActivity.defaultLabel).sendWifiCommand(BoardCommand.WifiCommand.get_wifi_connection_result);
        }
    }

    public void stop() {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(wifiReceiver);
    }

    /**
     * Loads the signed-in player whose name and e-mail go with the update request.
     */
    public void loadProfile() {
        // Until this runs, getUserName and getEmail return null.
        player = AppUtils.getPlayer(context);
    }

    public String getUserName() {
        return player == null ? null : player.getUserName();
    }

    public String getEmail() {
        return player == null ? null : player.getEmail();
    }

    /**
     * Home's check after the Pro board reported its versions.
     */
    public void checkProUpdate(final String firmware, final String version, String boardType, final String hwVersion,
                               String playerId, String appVersion) {
        final Uri.Builder url = updateUrl(boardType, playerId, appVersion)
                .appendQueryParameter("currentFW", version)
                .appendQueryParameter("hw_version", hwVersion)
                .appendQueryParameter("default_fw", firmware);
        // The board's current firmware travels as currentFW and comes back in the ProUpdate as
        // versionCode.
        request(url.build().toString(), version, hwVersion);
    }

    /**
     * The board center's check for the connected board; the update keeps the version read from it.
     */
    public void checkForUpdate(String macId, String name, String boardCode, String email, String playerId,
                               String appVersion) {
        Uri.Builder url = updateUrl(boardCode, playerId, appVersion)
                .appendQueryParameter("mac_id", macId)
                .appendQueryParameter("name", name)
                .appendQueryParameter("email", email);
        // No hardware version is known here, so the ProUpdate's hardwareVersion stays null.
        request(url.build().toString(), BleDeviceManager.getInstance().firmwareVersion, null);
    }

    /**
     * Results still on their way are dropped.
     */
    public void cancel() {
        cancelled = true;
        generation++;
    }

    private Uri.Builder updateUrl(String boardType, String playerId, String appVersion) {
        // appendQueryParameter encodes each value, so names and e-mails with spaces or '@' are
        // sent intact.
        return Uri.parse(UrlHelper.getBaseUrl(true) + "fetchUpdateTest").buildUpon()
                .appendQueryParameter("requestFrom", "app")
                .appendQueryParameter("app_os", "android")
                .appendQueryParameter("boardtype", boardType)
                .appendQueryParameter("boardEnvironment", UrlHelper.getBoardEnvironment())
                .appendQueryParameter("player_id", playerId)
                .appendQueryParameter("app_version", appVersion);
    }

    /**
     * An update found is kept as the ProUpdate; a failed request reaches only the board center
     * (onDismiss).
     */
    private void request(final String url, final String version, final String hwVersion) {
        // A new request lets results through again after an earlier cancel; the generation
        // captured next still screens out older replies.
        cancelled = false;
        final int requestGeneration = generation;
        new Thread(new Runnable() {
            @Override
            public void run() {
                JSONObject reply = null;
                try {
                    // Any failure to open, read or parse leaves reply null, which onReply treats
                    // as a failed check.
                    reply = new JSONObject(new String(UrlHelper.readBytes(UrlHelper.openUrlStream(url)), "UTF-8"));
                } catch (Exception e) {
                    AppUtils.log("update check failed " + e);
                }
                final JSONObject result = reply;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A mismatch means cancel ran after this request began, so the reply is
                        // dropped.
                        if (requestGeneration != generation) return;
                        onReply(result, version, hwVersion);
                    }
                });
            }
        }).start();
    }

    private void onReply(JSONObject reply, String version, String hwVersion) {
        if (cancelled) {
            return;
        }
        if (reply == null) {
            if (updateListener != null) updateListener.onDismiss();
            return;
        }
        // optString with a null fallback gives null when the server leaves a field out.
        String fileUrl = reply.optString("firmwareUrl", null);
        String newVersion = reply.optString("version", null);
        // A missing updateAvailable counts as false, so such a reply is reported as up to date.
        if (reply.optBoolean("updateAvailable")) {
            proUpdate = new ProUpdate();
            proUpdate.firmwareUrl = fileUrl;
            proUpdate.version = newVersion;
            proUpdate.versionCode = version;
            proUpdate.hardwareVersion = hwVersion;
            // Each listener is null-checked because the helper is built with only one of the two.
            if (boardUpdateListener != null) boardUpdateListener.onBoardUpdateAvailable(version, hwVersion);
            if (updateListener != null) updateListener.onUpdateFound(fileUrl, newVersion);
        } else {
            if (boardUpdateListener != null) boardUpdateListener.onBoardUpToDate(version, hwVersion);
            if (updateListener != null) updateListener.onNoUpdateFound(fileUrl, newVersion);
        }
    }
}
