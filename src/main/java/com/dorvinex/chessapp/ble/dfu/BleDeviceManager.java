package com.dorvinex.chessapp.ble.dfu;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.ParcelUuid;
import android.preference.PreferenceManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.selmetec.ble.handler.BoardGattHandler3;
import com.selmetec.ble.handler.GattHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.UUID;

import no.nordicsemi.android.support.v18.scanner.BluetoothLeScannerCompat;
import no.nordicsemi.android.support.v18.scanner.ScanCallback;
import no.nordicsemi.android.support.v18.scanner.ScanFilter;
import no.nordicsemi.android.support.v18.scanner.ScanResult;
import no.nordicsemi.android.support.v18.scanner.ScanSettings;

/**
 * One shared link to the board: scans with the Nordic scanner, binds UartService and connects
 * through it, asks for a large MTU (UartService discovers the services once it is set), and writes
 * to the board one command at a time, each after the previous write has been reported.
 * Screens follow it through a BleListener.
 */
@SuppressLint("MissingPermission")
public class BleDeviceManager {

    private static final int MTU = 517;
    private static final long WRITE_TIMEOUT_MS = 1000;
    /**
     * Service of a board in DFU mode (Nordic Secure DFU), scanned for with the UART service.
     */
    private static final UUID DFU_SERVICE_UUID = UUID.fromString("0000fe59-0000-1000-8000-00805f9b34fb");
    private static BleDeviceManager instance;

    public ScanResult connectedDevice;
    public ScanResult lastScanResult;
    public String firmwareVersion;
    public String connectedBoardName;
    public int boardMode;
    public boolean gattReady;
    public boolean serviceBound;

    private Context context;
    private UartService uartService;
    private BleListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean scanning;
    private long scanPeriod = 10000;
    private boolean scanFiltered;
    private final List<ScanResult> boards = new ArrayList<>();
    private final StringBuilder otherDevices = new StringBuilder();
    private final Queue<BoardGattHandler3.QueuedCommand> writeQueue = new LinkedList<>();
    private boolean writePending;

    public static BleDeviceManager getInstance() {
        if (instance == null) {
            instance = new BleDeviceManager();
        }
        return instance;
    }

    public static void destroyInstance() {
        if (instance != null) {
            instance.stopScan();
            instance.stopProStatusHandler();
            if (instance.context != null) {
                LocalBroadcastManager.getInstance(instance.context).unregisterReceiver(instance.gattReceiver);
            }
        }
        instance = null;
    }

    /**
     * Request 101 is the Bluetooth enable prompt (checked again only when the user agreed), 99 the
     * location permission or settings screen.
     */
    public static void handleActivityResult(int requestCode, int resultCode, Activity activity) {
        if (instance != null && (requestCode == 99 || (requestCode == 101 && resultCode == Activity.RESULT_OK))) {
            instance.checkBleStatus(activity);
        }
    }

    public void setListener(BleListener listener) {
        this.listener = listener;
    }

    public void setCallback(BleListener listener) {
        setListener(listener);
    }

    public UartService getUartService() {
        return uartService;
    }

    public boolean isConnected() {
        return uartService != null && uartService.connectionState == BluetoothProfile.STATE_CONNECTED;
    }

    /**
     * True while the service holds a GATT object: from connect until the link is down (then it is
     * closed).
     */
    public boolean checkGattConnected() {
        return uartService != null && uartService.gatt != null;
    }

    /**
     * Battery percent last read from the board's battery service, 0 while none has been read.
     */
    public Integer getBoardValue() {
        if (uartService == null || uartService.uartHandler == null) {
            return 0;
        }
        return uartService.uartHandler.batteryLevel;
    }

    /**
     * Address of the board connected last. A scan that sees it again connects to it at once.
     */
    public String getStoredAddress() {
        return context == null ? null : PreferenceManager.getDefaultSharedPreferences(context).getString("bleaddress", null);
    }

    public void setStoredAddress(String address) {
        if (context != null) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString("bleaddress", address).apply();
        }
    }

    public void bindUartService(Context ctx) {
        if (context == null) {
            context = ctx.getApplicationContext();
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.nordicsemi.nrfUART.ACTION_GATT_CONNECTED");
            filter.addAction("com.nordicsemi.nrfUART.ACTION_GATT_DISCONNECTED");
            filter.addAction("com.nordicsemi.nrfUART.DESCRIPTOR_WRITEN");
            filter.addAction("com.nordicsemi.nrfUART.DATA_WRITEN");
            filter.addAction("com.nordicsemi.nrfUART.ACTION_DATA_AVAILABLE");
            filter.addAction("com.selmetec.boardversion");
            LocalBroadcastManager.getInstance(context).registerReceiver(gattReceiver, filter);
        }
        if (serviceBound) {
            if (listener != null) listener.onServiceConnected2();
        } else {
            context.bindService(new Intent(context, UartService.class), serviceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    public void unbindUartService(Context ctx) {
        if (serviceBound) {
            ctx.getApplicationContext().unbindService(serviceConnection);
        }
        serviceBound = false;
        uartService = null;
    }

    public boolean initBluetooth() {
        return uartService != null && uartService.initBluetooth();
    }

    /**
     * Asks the listener, in this order, to turn Bluetooth on, to get the location permission or to
     * open the location settings (both needed for scanning before Android 12), and otherwise tells
     * it Bluetooth is ready.
     */
    public void checkBleStatus(Activity activity) {
        BluetoothManager manager = (BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
        if (listener == null || adapter == null) {
            return;
        }
        boolean needsLocation = Build.VERSION.SDK_INT < Build.VERSION_CODES.S;
        if (!adapter.isEnabled()) {
            listener.onBluetoothOff();
        } else if (needsLocation && !BoardUtils.hasLocationPermission(activity)) {
            listener.onLocationPermissionMissing();
        } else if (needsLocation && !BoardUtils.isLocationEnabled(activity)) {
            listener.onScanPermissionReady();
        } else {
            listener.onBluetoothOn();
        }
    }

    /**
     * Scans for period ms. With filtered set only devices advertising the UART or the DFU service
     * are reported. The board connected last, or a board in DFU mode, is handed over as soon as it
     * is seen; other boards are collected and handed over together when the time is up. No board
     * found, or a failed scan, is a failed connection.
     */
    public void startScan(long period, boolean filtered) {
        if (scanning || listener == null || !listener.isReadyToScan()) {
            return;
        }
        scanPeriod = period;
        scanFiltered = filtered;
        boards.clear();
        otherDevices.setLength(0);
        List<ScanFilter> filters = new ArrayList<>();
        if (filtered) {
            filters.add(new ScanFilter.Builder().setServiceUuid(new ParcelUuid(UartService.UART_SERVICE_UUID)).build());
            filters.add(new ScanFilter.Builder().setServiceUuid(new ParcelUuid(DFU_SERVICE_UUID)).build());
        }
        ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
        BluetoothLeScannerCompat.getScanner().startScan(filters, settings, scanCallback);
        scanning = true;
        handler.postDelayed(scanTimeout, period);
        listener.onScanStarted();
    }

    public void stopScan() {
        handler.removeCallbacks(scanTimeout);
        if (scanning) {
            scanning = false;
            BluetoothLeScannerCompat.getScanner().stopScan(scanCallback);
        }
    }

    public void stopLeScan() {
        stopScan();
    }

    /**
     * Scans again as the last scan did, for a board that restarts (into DFU mode, for one).
     */
    public void restartScan() {
        stopScan();
        startScan(scanPeriod, scanFiltered);
    }

    private void onScanned(ScanResult result) {
        String name = result.getScanRecord() != null ? result.getScanRecord().getDeviceName() : null;
        if (name == null) {
            name = result.getDevice().getName();
        }
        if (name == null || listener == null) {
            return;
        }
        String address = result.getDevice().getAddress();
        if (BoardUtil.isDfuMode(name) || address.equals(getStoredAddress())) {
            stopScan();
            // a DFU-mode or factory-named board goes to onDeviceScanned, the stored board to onScanResults, which connects any kind
            if (BoardUtil.isDfuMode(name) || BoardUtil.isFactoryName(name)) listener.onBoardFound(result);
            else listener.onBatchScanResult(Collections.singletonList(result));
        } else if (BoardUtil.isSelmeTecName(name) || BoardUtil.isSupportedBoard(result) || BoardUtil.isNbBoard(result)) {
            for (ScanResult board : boards) {
                if (board.getDevice().getAddress().equals(address)) return;
            }
            boards.add(result);
            if (BoardUtil.isSelmeTecPro(result)) listener.onProBoardFound(result);
        } else if (("," + otherDevices + ",").indexOf("," + name + ",") < 0) {
            otherDevices.append(otherDevices.length() > 0 ? "," : "").append(name);
        }
    }

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            onScanned(result);
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            for (ScanResult result : results) onScanned(result);
        }

        @Override
        public void onScanFailed(int errorCode) {
            scanning = false;
            handler.removeCallbacks(scanTimeout);
            if (listener != null) {
                listener.onScanFinished(false, "");
                listener.onBoardConnectionFailed(isConnected(), null);
            }
        }
    };

    private final Runnable scanTimeout = new Runnable() {
        @Override
        public void run() {
            stopScan();
            if (listener == null) return;
            if (boards.size() > 0) {
                listener.onBatchScanResult(new ArrayList<>(boards));
            } else {
                listener.onScanFinished(true, otherDevices.toString());
                listener.onBoardConnectionFailed(isConnected(), null);
            }
            listener.onScanFinished();
        }
    };

    /**
     * UartService builds the board's GATT handler from the scan result once the link is up. With no
     * result, connects the board connected last, if there is one.
     */
    public void connectToDevice(ScanResult result) {
        if (result == null) result = connectedDevice;
        if (result == null) return;
        stopScan();
        lastScanResult = result;
        if (listener != null) {
            listener.onConnecting(result);
            listener.onBoardConnecting();
        }
        if (uartService != null) {
            uartService.scanResult = result;
            uartService.setAutoReconnect(true);
            if (uartService.connect(result.getDevice().getAddress(), false)) return;
        }
        if (listener != null) listener.onBoardConnectionFailed(isConnected(), result.getDevice().getName());
    }

    /**
     * The board stays disconnected: it is not connected again when it comes back.
     */
    public void disconnect() {
        if (uartService != null) {
            uartService.setAutoReconnect(false);
            uartService.disconnect();
        }
    }

    public void shutdown() {
        stopScan();
        disconnect();
    }

    /**
     * Drops every command still waiting for the board, here and in the board's handler.
     */
    public void reset() {
        clearPendingCommands();
        if (uartService != null && uartService.uartHandler != null) uartService.uartHandler.reset();
        if (listener != null) listener.onBoardReset();
    }

    /**
     * Reads the version of the updated board again: a "1#*" id request is answered with the
     * board id, after which the handler reads the version. Without a link, scans for the restarted
     * board.
     */
    public void finishUpdate() {
        if (isConnected()) {
            enqueueWrite("1#*");
        } else {
            restartScan();
        }
    }

    /**
     * Raw "#" frames and text for the UART RX characteristic.
     */
    public void enqueueWrite(String frame) {
        enqueueSwapData(new BoardGattHandler3.QueuedCommand(frame, 7));
    }

    /**
     * Splits text into pieces that fit a default-size BLE write.
     */
    public void sendChunked(String text) {
        for (int i = 0; i < text.length(); i += 20) {
            enqueueWrite(text.substring(i, Math.min(i + 20, text.length())));
        }
    }

    public void enqueueSwapData(BoardGattHandler3.QueuedCommand command) {
        writeQueue.add(command);
        if (!writePending) writeNextCommand();
    }

    public void clearPendingCommands() {
        writeQueue.clear();
    }

    /**
     * Types: 1 LED frames (M:, E:, S:, H:, T:), 3 info LED frames (R:), 2 and 4 move paths and 8
     * paths (path characteristic), 10 FEN frames; 6, 7 and anything else go to the UART. The next
     * command follows the write report (DATA_WRITEN), or a timeout for a write that never comes.
     */
    private void writeNextCommand() {
        if (uartService == null || uartService.uartHandler == null) {
            writeQueue.clear();
            return;
        }
        BoardGattHandler3.QueuedCommand command = writeQueue.poll();
        if (command == null) return;
        GattHandler gattHandler = uartService.uartHandler;
        switch (command.type) {
            case 1:
                gattHandler.onCommand(command.text);
                break;
            case 3:
                gattHandler.onBoardResponse(command.text);
                break;
            case 2:
            case 4:
            case 8:
                gattHandler.writeCommand(command.text);
                break;
            case 10:
                gattHandler.writeConfigData(command.text);
                break;
            default:
                uartService.writeData(command.text);
                break;
        }
        writePending = true;
        handler.postDelayed(writeDone, WRITE_TIMEOUT_MS);
    }

    private final Runnable writeDone = new Runnable() {
        @Override
        public void run() {
            handler.removeCallbacks(this);
            writePending = false;
            writeNextCommand();
        }
    };

    /**
     * Pro boards on firmware 2.5.7 cannot be set to report their status faster, so it is asked for
     * every 500 ms.
     */
    public void startProStatusHandler() {
        handler.removeCallbacks(proStatusPoll);
        handler.post(proStatusPoll);
    }

    public void stopProStatusHandler() {
        handler.removeCallbacks(proStatusPoll);
    }

    private final Runnable proStatusPoll = new Runnable() {
        @Override
        public void run() {
            enqueueWrite("30#R*");
            handler.postDelayed(this, 500);
        }
    };

    private String deviceName() {
        return connectedDevice == null ? null : connectedDevice.getScanRecord() != null
                ? connectedDevice.getScanRecord().getDeviceName() : connectedDevice.getDevice().getName();
    }

    private final BroadcastReceiver gattReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            switch (intent.getAction()) {
                case "com.nordicsemi.nrfUART.ACTION_GATT_CONNECTED":
                    boolean reconnected = connectedDevice != null && lastScanResult != null
                            && connectedDevice.getDevice().getAddress().equals(lastScanResult.getDevice().getAddress());
                    connectedDevice = lastScanResult;
                    if (uartService != null && (uartService.gatt == null || !uartService.gatt.requestMtu(MTU))) {
                        uartService.discoverServices();
                    }
                    if (listener == null) break;
                    listener.onConnectionStatus(BluetoothProfile.STATE_CONNECTED);
                    if (reconnected) listener.onBoardReconnected(connectedDevice);
                    else listener.onDeviceFound(connectedDevice);
                    break;
                case "com.nordicsemi.nrfUART.DESCRIPTOR_WRITEN":
                    gattReady = true;
                    connectedBoardName = BoardUtils.getBoardCode(connectedDevice);
                    if (connectedDevice != null) setStoredAddress(connectedDevice.getDevice().getAddress());
                    if (listener != null) {
                        listener.onDescriptorWritten(connectedDevice);
                        listener.onBoardConnected(connectedDevice);
                    }
                    break;
                case "com.nordicsemi.nrfUART.DATA_WRITEN":
                    if (writePending) writeDone.run();
                    break;
                case "com.selmetec.boardversion":
                    // [hw major, hw minor, fw a, fw b, fw c]
                    byte[] data = intent.getByteArrayExtra("com.nordicsemi.nrfUART.EXTRA_DATA");
                    if (data == null || data.length < 5) break;
                    String hardwareVersion = data[0] + "." + data[1];
                    firmwareVersion = data[2] + "." + data[3] + "." + data[4];
                    if (listener == null) break;
                    String boardId = uartService == null || uartService.uartHandler == null ? null : uartService.uartHandler.getDeviceAddress();
                    listener.onVersionReceived(firmwareVersion);
                    listener.onBoardInfo(connectedBoardName, firmwareVersion, boardId, hardwareVersion);
                    listener.onBoardInfoReceived(firmwareVersion, hardwareVersion, deviceName(), connectedBoardName);
                    break;
                case "com.nordicsemi.nrfUART.ACTION_DATA_AVAILABLE":
                    // Boards on the text protocol answer the board type request with a text
                    // naming their type (GKS or KDS) and version.
                    String text = intent.getStringExtra("com.nordicsemi.nrfUART.EXTRA_DATA");
                    if (text == null || DeviceUtils.detectFirmwareType(text) != 2) break;
                    firmwareVersion = text.replaceAll("[^0-9.]", "");
                    Intent response = new Intent("boardtyperesponse");
                    response.putExtra("boardtype", BoardUtils.normalizeBoardName(text));
                    response.putExtra("version", firmwareVersion);
                    LocalBroadcastManager.getInstance(ctx).sendBroadcast(response);
                    break;
                case "com.nordicsemi.nrfUART.ACTION_GATT_DISCONNECTED":
                    boolean wasReady = gattReady;
                    gattReady = false;
                    if (uartService != null) uartService.closeGatt();
                    clearPendingCommands();
                    stopProStatusHandler();
                    // A stored board that drops the link itself (it restarts after a firmware
                    // install, say) is connected again once it is back.
                    if (wasReady && uartService != null && uartService.autoReconnect && connectedDevice != null
                            && connectedDevice.getDevice().getAddress().equals(getStoredAddress())) {
                        uartService.connect(connectedDevice.getDevice().getAddress(), true);
                    }
                    if (listener == null) break;
                    listener.onConnectionStatus(BluetoothProfile.STATE_DISCONNECTED);
                    if (!wasReady) listener.onBoardConnectionFailed(false, deviceName());
                    listener.onGattDisconnected();
                    listener.onBoardDisconnected();
                    break;
            }
        }
    };

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            uartService = ((UartService.LocalBinder) service).getService();
            serviceBound = true;
            uartService.initBluetooth();
            if (listener != null) listener.onServiceConnected2();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            uartService = null;
            serviceBound = false;
        }
    };

    /**
     * Board and link events. The methods with a body are those only some screens follow.
     */
    public interface BleListener {
        void onBluetoothOn();

        void onBluetoothOff();

        void onDescriptorWritten(ScanResult device);

        void onLocationPermissionMissing();

        boolean isReadyToScan();

        void onScanStarted();

        void onServiceConnected2();

        /**
         * devices lists the names of the other devices seen, comma separated.
         */
        void onScanFinished(boolean scanStarted, String devices);

        void onBoardFound(ScanResult device);

        void onBatchScanResult(List<ScanResult> results);

        void onConnecting(ScanResult device);

        /**
         * Permissions are there, but location is switched off.
         */
        void onScanPermissionReady();

        void onBoardInfo(String boardName, String version, String boardId, String hardwareVersion);

        void onGattDisconnected();

        void onBoardReset();

        void onVersionReceived(String version);

        default void onScanFinished() {
        }

        default void onProBoardFound(ScanResult device) {
        }

        default void onBoardConnecting() {
        }

        default void onDeviceFound(ScanResult device) {
        }

        default void onBoardReconnected(ScanResult device) {
        }

        default void onBoardConnected(ScanResult device) {
        }

        default void onConnectionStatus(int state) {
        }

        default void onBoardConnectionFailed(boolean deviceConnected, String deviceName) {
        }

        default void onBoardInfoReceived(String version, String hardwareVersion, String deviceName, String boardType) {
        }

        default void onBoardDisconnected() {
        }
    }
}
