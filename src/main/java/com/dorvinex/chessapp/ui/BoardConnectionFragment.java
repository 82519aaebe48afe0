/*
 * Base fragment for the screens that connect to a chess board over Bluetooth LE. It registers
 * itself as the listener of the BleDeviceManager singleton, both in onCreate and again through
 * initDfu once the activity exists, and binds the UART service. Most callbacks pass through to the
 * host MainActivity, which is looked up fresh each time and may be absent. Board commands are
 * chosen by the firmware version kept in the static MainActivity.defaultLabel, which these
 * callbacks also update. Scan failures and disconnects are reported through HomeScreenHelper with
 * the player loaded in onCreate. Subclasses supply connectToDevice and onDfuStart.
 */
package com.dorvinex.chessapp.ui;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.dorvinex.chessapp.ble.dfu.BleDeviceManager;
import com.dorvinex.chessapp.ble.dfu.BoardUtil;
import com.dorvinex.chessapp.helper.ApiKeyProvider;
import com.dorvinex.chessapp.util.AppUtils;
import com.dorvinex.chessmoves.model.Player;
import com.dorvinex.common.CommonUtils;
import com.selmetec.ble.commands.BoardCommand;
import com.selmetec.home.ConnectionState;
import com.selmetec.home.BoardType;
import com.selmetec.home.ExtraKey;
import com.selmetec.home.HomeEvent;
import com.selmetec.home.HomeScreenHelper;

import java.util.HashMap;
import java.util.List;

import no.nordicsemi.android.support.v18.scanner.ScanResult;

//common fragment for connection and dfu
public abstract class BoardConnectionFragment extends Fragment implements BleDeviceManager.BleListener {

    /**
     * Set when a "not found" report goes out, so repeated scan finishes report only once;
     * onBoardInfo clears it.
     */
    private boolean notified;
    /**
     * The board from the latest onBoardFound; it stays null until a board is found while an
     * activity is attached.
     */
    private ScanResult scanResult;
    /**
     * Loaded in onCreate and needed by sendConnectionEvent for the player id and email.
     */
    private Player player;

    @Override
    public void onBluetoothOn() {
        // With a GATT connection, reconnects to the last found board (before onBoardFound has
        // run, the board connected last, if any). Otherwise, if the service is bound, it scans for 8000 ms
        // (8 s) with ApiKeyProvider's scan filter, signals onDfuStart, then initialises Bluetooth.
        // If neither holds, nothing happens.
        BleDeviceManager instance = BleDeviceManager.getInstance();
        if (instance != null) {
            if (instance.checkGattConnected()) {
                connectToDevice(scanResult);
            } else if (instance.serviceBound) {
                instance.startScan(8000L, ApiKeyProvider.getScanFilter());
                onDfuStart();
                instance.initBluetooth();
            }
        }
    }

    @Override
    public void onBluetoothOff() {
        MainActivity activity = getMainActivity();
        if (activity != null) activity.requestBluetoothEnable();
    }

    @Override
    public void onDescriptorWritten(ScanResult device) {
        // Both commands are picked using the label held before this callback; defaultLabel is
        // replaced with the stored version only further down.
        BoardCommand.selectCommandForVersion(MainActivity.defaultLabel).send(BoardCommand.BoardAction.connected);
        BoardCommand.selectCommandForVersion(MainActivity.defaultLabel).send(BoardCommand.BoardAction.boardtype);

        final MainActivity activity = getMainActivity();
        if (activity != null) {
            activity.checkBoardConnection();
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(activity);
            String board = pref.getString("boardtype", null);
            String firmVer = pref.getString("version", null);
            // Becomes null when no "version" preference is stored.
            MainActivity.defaultLabel = firmVer;

            // "apver" is always sent; "fwver" and "type" are sent only when stored.
            HashMap<String, Object> event = new HashMap<>();
            event.put("apver", String.valueOf(CommonUtils.getVersionCode(activity)));
            if (firmVer != null) {
                event.put("fwver", firmVer);
            }
            if (board != null) {
                event.put("type", board);
            }
            AppUtils.logEvent(getContext(), "Connect", event);
        }
    }

    @Override
    public void onLocationPermissionMissing() {
        MainActivity activity = getMainActivity();
        if (activity != null) {
            activity.showPermissionDialog();
        }
    }

    @Override
    public boolean isReadyToScan() {
        MainActivity activity = getMainActivity();
        if (activity != null) {
            return activity.checkBluetoothPermissions();
        }
        // Without a MainActivity host the manager is told not to scan.
        return false;
    }

    @Override
    public void onScanStarted() {
    }

    @Override
    public void onServiceConnected2() {
        //check if connected
        if (BleDeviceManager.getInstance() != null && !BleDeviceManager.getInstance().isConnected() && getMainActivity() != null && getMainActivity().isRunning) {
            BleDeviceManager.getInstance().checkBleStatus(getMainActivity());
        }
    }

    @Override
    public void onScanFinished(boolean scanStarted, String devices) {
        // Reports only a scan that actually started, and only the first one after the last
        // onBoardInfo. An empty device list gives no_device_found; otherwise the list is appended
        // to other_devices_found. devices must not be null.
        if (scanStarted && !notified) {
            notified = true;
            String ret = "null";
            if(devices.length()>0) {
                ret = ExtraKey.other_devices_found.name()+" = "+devices;
            } else {
                ret = ExtraKey.no_device_found.name();
            }
            // mline is null, so sendConnectionEvent keeps this result text instead of replacing
            // it.
            sendConnectionEvent("null","null",null, ConnectionState.notfound.name(),ret);
            AppUtils.trackEvent(getContext(), "cant_find_selmetec_board", null);

        }
    }

    @Override
    public void onBoardFound(ScanResult device) {
        MainActivity activity = getMainActivity();
        if (activity != null) {
            scanResult = device;
            activity.onDeviceScanned(device);
        }
    }

    @Override
    public void onBatchScanResult(List<ScanResult> res) {
        MainActivity activity = getMainActivity();
        if (activity != null) {
            activity.onScanResults(res);
        }
    }

    @Override
    public void onConnecting(ScanResult device) {
        //leave empty
    }

    public abstract void connectToDevice(ScanResult device);

    @Override
    public void onScanPermissionReady() {
        MainActivity activity = getMainActivity();
        if (activity != null) {
            activity.openLocationSettings();
        }
    }

    @Override
    public void onBoardInfo(String mline, String version, String ota, String connected) {
        // Board information means a board answered, so the next failed scan is reported again.
        notified = false;
    }

    @Override
    public void onGattDisconnected() {
        sendConnectionEvent("null","null",null,ConnectionState.disconnected.name(), ExtraKey.not_in_game.name());
    }

    protected abstract void onDfuStart();

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Registration and service binding wait until the hosting activity has been created.
        initDfu();
    }

    @Override
    public void onBoardReset() {
        //ignore
    }

    @Override
    public void onVersionReceived(String res) {
        // Example: a parsed version of 402 enables the buzzer, while 401 does not. "connected" is
        // sent here only if no version was known before this reply.
        if(BoardUtil.isSwapNeoOrGksx(BleDeviceManager.getInstance().connectedDevice)) {
            //these boards don't get the buzzer command
        } else {
            if(BoardCommand.parseVersionNumber(res) > 401) {
                BoardCommand.selectCommandForVersion(res).send(BoardCommand.BoardAction.enable_buzzer);
                if(MainActivity.defaultLabel == null) {
                    BoardCommand.selectCommandForVersion(res).send(BoardCommand.BoardAction.connected);
                }
            }
        }
        // Stored in every case, so later command choices use this firmware version.
        MainActivity.defaultLabel = res;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        player = AppUtils.getPlayer(getContext());
        if (getMainActivity().isRunning) {
            BleDeviceManager instance = BleDeviceManager.getInstance();
            // Registers early only while the host reports isRunning; initDfu repeats this and also
            // binds the service.
            if (instance != null) instance.setListener(this);
        }
    }

    /**
     * Reports a board connection event.
     * When a board type is given, the result becomes the connected mac id.
     */
    void sendConnectionEvent(String boardId,String macId,String mline,String interactionType,String result) {
        // A non-empty mline is lowercased and must match a BoardType constant name, or valueOf
        // throws IllegalArgumentException. Without one, the board code is the text "null".
        String boardcode = "null";
        if (mline != null && !mline.isEmpty()) {
            result = "board connected with mac id = "+macId;
            BoardType type = BoardType.valueOf(mline.toLowerCase());
            boardcode = type.getBoardCode();
        }
        // The platform and version fields are literal strings here.
        HomeScreenHelper.Companion.sendFailureCases(player.getPlayerId(),
                player.getEmail(),
                "Android",
                "1.0.12",
                boardcode,
                boardId,
                HomeEvent.boardConnection.name(),
                interactionType,
                result);
    }

    protected MainActivity getMainActivity() {
        // Returns null when the fragment is detached or hosted by another activity, which is why
        // callers check before use.
        if ((getActivity() != null) && (getActivity() instanceof MainActivity)) {
            return (MainActivity) getActivity();
        } else {
            return null;
        }
    }

    //call this on view created
    protected void initDfu() {
        if (getMainActivity().isRunning) {
            BleDeviceManager instance = BleDeviceManager.getInstance();
            if (instance != null) {
                instance.setListener(this);
                // Binds with the application context, so the binding is not tied to this activity.
                instance.bindUartService(getMainActivity().getApplicationContext());
            }
        }
    }
}
