/*
 * Tracks the connected board's battery level and reports it to one listener. Packets arrive
 * through a local broadcast receiver that register() attaches. Battery packets are parsed first as
 * a voltage reading and then as a direct percent, and the result goes to handleBatteryPercent,
 * which stores it, notifies the listener and schedules another read ten minutes later. A Handler
 * drives that schedule: message 2 re-requests the battery and message 3 loads a value stored on
 * the device manager one second after a request. initBattery creates the handler, so it must run
 * before fetchBatteryPercent or handleBatteryPercent. batteryPercent, lastBatteryTime and
 * batteryCommandSent are the state these paths share.
 */
package com.dorvinex.chessapp.helper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dorvinex.chessapp.ble.dfu.BleDeviceManager;
import com.dorvinex.chessapp.ble.dfu.BoardUtil;
import com.dorvinex.chessapp.ble.dfu.DeviceUtils;
import com.dorvinex.chessapp.ui.MainActivity;
import com.selmetec.ble.commands.BoardCommand;
import com.selmetec.ble.message.ErrorLogger;

import java.lang.ref.WeakReference;

import no.nordicsemi.android.support.v18.scanner.ScanResult;

public class BatteryHelper {

    public static final String TAG = "b";
    /**
     * Readings at or above 85 are shown as 100 by adjustPercent.
     */
    private static final Integer BATTERY_THRESHOLD = 85;
    /**
     * Created lazily by getInstance, so every caller shares one set of battery state.
     */
    static BatteryHelper instance;
    public int batteryPercent;
    /**
     * Milliseconds of the last accepted reading; zero after a disconnect, which makes the next
     * sendBatteryCmd treat the reading as expired.
     */
    public long lastBatteryTime;
    BatteryHandler handler;
    BatteryListener listener;
    /**
     * Set when a voltage request goes out and cleared only on disconnect.
     */
    private boolean batteryCommandSent;
    /**
     * Loaded in initBattery; "6-" and "22#" readings at or above it count as full.
     */
    private float voltageLimit;
    // Handles various events fired by the Service.
    // ACTION_GATT_DISCONNECTED: disconnected from a GATT server.
    // ACTION_DATA_AVAILABLE: received data from the device.
    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            switch (action) {
                case "com.nordicsemi.nrfUART.ACTION_GATT_DISCONNECTED":
                    // Resetting both fields lets the next initBattery or out-of-range packet send
                    // a fresh voltage request at once.
                    lastBatteryTime = 0;
                    batteryCommandSent = false;
                    break;
                case "com.selmetec.batterylevel":
                    // Defaults to 0 when the extra is missing; this value skips adjustPercent and
                    // the range check and does not restart the ten-minute timer.
                    final int battery = intent.getIntExtra("com.nordicsemi.nrfUART.EXTRA_DATA", 0);
                    Log.d(TAG, "onReceive: battery =  " + battery);
                    batteryPercent = battery;
                    notifyListener(battery);
                    break;

                case "com.nordicsemi.nrfUART.ACTION_DATA_AVAILABLE":
                    String data = intent.getStringExtra("com.nordicsemi.nrfUART.EXTRA_DATA");
                    Log.d(TAG, "onReceive: data = " + data);
                    if (data != null) {
                        data = data.trim();
                        // Any packet starting with "2" passes here. parseVoltageData returns -1
                        // for prefixes it does not handle, so parseBatteryData gets a turn. If
                        // both give -1, handleBatteryPercent sees an out-of-range value and may
                        // request a new reading.
                        if (isBatteryPacket(data)) {
                            int percent = parseVoltageData(data);
                            if (percent < 0)
                                percent = parseBatteryData(data);
                            handleBatteryPercent(percent);
                        }
                    }
                    break;
            }
        }
    };

    /**
     * Maps a raw voltage to three coarse levels: below 2000 gives 15, above 2400 gives 100, and
     * 2000 to 2400 inclusive gives 65, so 2200 gives 65.
     */
    private static int voltageToPercent(double voltage) {
        int percent = 0;
        if (voltage < 2000)
            percent = 15;
        else if (voltage > 2400)
            percent = 100;
        else
            percent = 65;
        return percent;
    }

    public static BatteryHelper getInstance() {
        if (instance == null)
            instance = new BatteryHelper();
        return instance;
    }

    /**
     * For example, 90 becomes 100 and 84 stays 84.
     */
    private Integer adjustPercent(Integer percent) {

        if (percent >= BATTERY_THRESHOLD) {
            return 100;
        } else
            return percent;
    }

    /**
     * checks if device connected and is not swap neo or gksx
     **/

    private boolean isDeviceReady() {
        // Ready means connected and BoardUtil.isSwapNeoOrGksx rejecting the device; sendBatteryCmd
        // and handleBatteryPercent both depend on it.
        ScanResult device = BleDeviceManager.getInstance().connectedDevice;
        return (BleDeviceManager.getInstance() != null && BleDeviceManager.getInstance().isConnected()) && !(BoardUtil.isSwapNeoOrGksx(device));
    }

    public static boolean isBatteryPacket(String data) {
        // The "2" prefix also covers the "22#" voltage packets and the "2-" percent packets.
        return data.startsWith("6-") || data.startsWith("2") || data.startsWith("4#");
    }

    private boolean isDeviceConnected() {
        return BleDeviceManager.getInstance() != null && BleDeviceManager.getInstance().isConnected();
    }

    private void loadBatteryPercent() {

        ScanResult result = BleDeviceManager.getInstance().connectedDevice;
        // Only Pro boards without DFU support load the stored value, which arrives one second
        // after fetchBatteryPercent sends the battery command; it is reported without
        // adjustPercent.
        if (BoardUtil.isSelmeTecPro(result) && !BoardUtil.isDfuSupported()) {
            Integer percent = BleDeviceManager.getInstance().getBoardValue();

            Log.d(TAG, "getBattery: load percent = " + percent);
            if (percent != null) {
                ErrorLogger.getInstance().appendLog("battery percent = " + percent);
                batteryPercent = percent;
                listener.onPercentChanged(percent);
            }
        }
    }

    private void sendBatteryCmd() {
        Log.d(TAG, "sendBatteryCmd: batteryPercent " + batteryPercent);
        Log.d(TAG, "sendBatteryCmd: 10 min completed ask for battery");
        // Skips the request when less than 599,999 ms have passed since the last accepted reading
        // and a non-zero percent is known. For example, five minutes after a reading of 60 nothing
        // is sent, but with a percent of 0 the request goes out regardless of time.
        if ((System.currentTimeMillis() - lastBatteryTime) < (10 * 60 * 1000 - 1) && batteryPercent >= 1) {
            Log.d(TAG, "sendBatteryCmd: not asking for battery, not expired : " + lastBatteryTime);
        } else {
            Log.d(TAG, "sendBatteryCmd:  battery command = " + isDeviceReady());
            if (isDeviceReady()) {
                // Until the board disconnects, handleBatteryPercent sends no immediate requests,
                // and initBattery only resends when batteryPercent is 0.
                batteryCommandSent = true;

                // lastBatteryTime is not changed here; it advances only when handleBatteryPercent
                // accepts a reply.
                BoardCommand.selectCommandForVersion(MainActivity.defaultLabel).sendBoardAction(BoardCommand.BoardAction.battery_voltage);
                Log.d(TAG, "sendBatteryCmd: ask fro battery new time set = " + lastBatteryTime);


            }
        }
    }

    public void stop(Context context) {
        // Both the periodic read (what 2) and the pending load (what 3) are cancelled. Clearing
        // the listener makes handleBatteryPercent ignore later packets.
        if (handler != null)
            handler.removeCallbacksAndMessages(null);
        // The receiver is unregistered here too. batteryPercent is kept, so the next initBattery
        // can report the cached value at once.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        listener = null;

    }

    /**
     * Works only for supported boards. It uses the stored board value when that is non-null,
     * non-zero and DFU is unsupported; otherwise Pro boards get a battery command and a load one
     * second later.
     */
    public void fetchBatteryPercent() {

        if (BoardUtil.isSupportedBoard(BleDeviceManager.getInstance().connectedDevice)) {
            //reading 10 mins without any break
            handler.sendEmptyMessageDelayed(2, 600000);
            Integer percent = BleDeviceManager.getInstance().getBoardValue();
            Log.d(TAG, "getBattery: percent = " + percent);
            if (percent != null && percent != 0 && !BoardUtil.isDfuSupported())
                batteryPercent = percent;
            else {
                if (BoardUtil.isSelmeTecPro(BleDeviceManager.getInstance().connectedDevice)) {
                    BoardCommand.selectCommandForVersion(MainActivity.defaultLabel).sendBoardAction(BoardCommand.BoardAction.battery);
                    handler.sendEmptyMessageDelayed(3, 1000);
                }
            }
            // The raw stored value is reported whenever it is non-null, including 0.
            if (listener != null && percent != null)
                listener.onPercentChanged(percent);
        }
    }

    int getBatteryPercent() {
        return batteryPercent;
    }

    /**
     * Replaces both the listener and the handler, removing the old handler's messages so they
     * cannot run beside the new schedule. Supported boards go through fetchBatteryPercent. Other
     * boards report the cached percent and send a voltage request unless one is outstanding while
     * a non-zero percent is cached.
     */
    public void initBattery(BatteryListener listener, Context context) {
        Log.d(TAG, "initBatteryHelper: msg = " + "");
        this.listener = listener;
        if (handler != null)
            handler.removeCallbacksAndMessages(null);
        handler = new BatteryHandler(this);
        voltageLimit = ApiKeyProvider.getVoltageLimit();
        if (BleDeviceManager.getInstance() != null && BleDeviceManager.getInstance().isConnected()) {
            // Clears the level cached on the UART service handler before a fresh read.
            BleDeviceManager.getInstance().getUartService().uartHandler.batteryLevel = 0;
            if (BoardUtil.isSupportedBoard(BleDeviceManager.getInstance().connectedDevice)) {
                fetchBatteryPercent();
            } else {
                if (batteryPercent > 0 && isDeviceReady()) {
                    //send to ui with adjustment
                    Integer percent = adjustPercent(batteryPercent);
                    this.listener.onPercentChanged(percent);
                    if (isDeviceConnected()) {
                        handler.sendEmptyMessageDelayed(2, 10 * 60 * 1000);
                    }
                }
                if (!batteryCommandSent) {
                    sendBatteryCmd();
                } else {
                    Log.d(TAG, "not sending batt command");
                    // With a request outstanding and batteryPercent 0, sendBatteryCmd still sends,
                    // because 0 fails its "batteryPercent >= 1" check.
                    if (batteryPercent == 0)
                        sendBatteryCmd();
                }
            }
        }
    }

    /**
     * Returns -1 unless a voltage packet parses. "4#" goes through voltageToPercent, so "4#2300*"
     * gives 65. "6-" and "22#" only yield 100 or -1. Zero readings, negative readings and readings
     * below the limit clear the UART batteryLevel. Parse errors are swallowed, leaving -1.
     */
    public int parseVoltageData(String data) {
        int percent = -1;
        if (data.startsWith("4#")) {
            // replace removes every occurrence of the marker, not only the prefix.
            data = data.replace("4#", "");
            data = data.replace("*", "");
            Log.d(TAG, "parceVoltageData: volage data = " + data + " vollimit = " + voltageLimit);
            try {
                double dataValue = Double.parseDouble(data);
                if (dataValue > 0) {
                    percent = voltageToPercent(dataValue);
                } else {
                    BleDeviceManager.getInstance().getUartService().uartHandler.batteryLevel = 0;
                }
            } catch (Exception ex) {

            }
        } else if (data.startsWith("6-") || data.startsWith("22#")) {
            data = data.replace("6-", "");
            data = data.replace("22#", "");
            data = data.replace("*", "");
            Log.d(TAG, "parceVoltageData: volage data = " + data + " vollimit = " + voltageLimit);
            try {
                double dataValue = Double.parseDouble(data);
                // Below the limit the result stays -1. parseBatteryData then also gives -1 for
                // these prefixes, because neither yields "2" before the first '-'.
                if (dataValue >= voltageLimit)
                    percent = 100;
                else
                    BleDeviceManager.getInstance().getUartService().uartHandler.batteryLevel = 0;
            } catch (Exception ex) {

            }
        }
        return percent;
    }

    public int parseBatteryData(String data) {

        if (data != null) {
            String rawData = data;
            data = data.trim();

            // Check the battery packet
            if (data.contains("-") && data.split("-")[0].equals("2")) {
                int dataType = DeviceUtils.detectFirmwareType(rawData);
                Log.d(TAG, "sendBatteryInfo: data type = " + dataType + "data = " + data);
                if (1 == dataType) {
                    // Drops the leading "2-" and the last character, so "2-76*" gives 76;
                    // fractions are truncated, so "2-76.9*" gives 76.
                    String persentString = data.substring(2, data.length() - 1);
                    Log.d(TAG, "sendBatteryInfo: persent string = " + persentString);
                    double persent = -1;
                    try {
                        persent = Double.parseDouble(persentString);
                        return (int) persent;
                    } catch (Exception ex) {
                        Log.d(TAG, "parseBatteryData: exception = " + ex);
                    }
                }
            }
        }
        return -1;
    }

    public void register(BatteryListener listener, Context context) {
        // The receiver is attached before initBattery sends any request, so the reply can reach
        // it.
        register(context);
        initBattery(listener, context);
    }

    public void requestBatteryLevel(Context context) {
        // The context is ignored; this is the same as calling fetchBatteryPercent.
        fetchBatteryPercent();
    }

    public void register(Context context) {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.nordicsemi.nrfUART.ACTION_DATA_AVAILABLE");
        intentFilter.addAction("com.nordicsemi.nrfUART.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.selmetec.batterylevel");
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, intentFilter);
    }

    /**
     * Ignored while no listener is set. A value in 0..100 on a ready device is stored,
     * timestamped, reported adjusted and followed by a read in ten minutes. Anything else triggers
     * one immediate request unless one is already outstanding.
     */
    public void handleBatteryPercent(int percent) {

        if (listener != null) {
            Log.d(TAG, "sendBatteryInfo: persent = " + percent);
            if (percent <= 100 && percent >= 0 && isDeviceReady()) {
                batteryPercent = percent;
                lastBatteryTime = System.currentTimeMillis();
                listener.onPercentChanged(adjustPercent(percent));
                Log.d(TAG, "sendBatteryInfo: start battery handler");
                handler.sendEmptyMessageDelayed(2, 1000 * 60 * 10); // reads after
                // every 10
                // minutes
            } else {
                // here get battery immediately
                if (!batteryCommandSent) {
                    Log.d(TAG, "sendBatteryInfo: immediately ask for new battery status");
                    sendBatteryCmd();
                }
            }
        }
    }

    public void unregister(Context context) {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
    }

    /**
     * Passes the value through without adjustPercent.
     */
    public void notifyListener(int p) {
        if (listener != null)
            listener.onPercentChanged(p);
    }

    public interface BatteryListener {
        void onPercentChanged(int percent);

    }

    /**
     * The weak reference keeps queued messages from holding the helper; messages for a collected
     * helper are dropped. It runs on the looper of the thread that called initBattery.
     */
    private static class BatteryHandler extends Handler {
        private final WeakReference<BatteryHelper> helperRef;

        public BatteryHandler(BatteryHelper helper) {
            helperRef = new WeakReference<>(helper);
        }

        @Override
        public void handleMessage(Message msg) {
            BatteryHelper helper = helperRef.get();
            if (helper != null) {
                switch (msg.what) {
                    case 2:
                        Log.d(TAG, "handleMessage: for Battery");
                        ScanResult result = BleDeviceManager.getInstance().connectedDevice;
                        // Pro boards without DFU get both commands and a refetch, which schedules
                        // the next cycle. Other boards go through sendBatteryCmd's ten-minute
                        // check.
                        if (BoardUtil.isSelmeTecPro(result) && !BoardUtil.isDfuSupported()) {
                            BoardCommand.selectCommandForVersion(MainActivity.defaultLabel).sendBoardAction(BoardCommand.BoardAction.battery_voltage);
                            BoardCommand.selectCommandForVersion(MainActivity.defaultLabel).sendBoardAction(BoardCommand.BoardAction.battery);
                            helper.fetchBatteryPercent();
                        } else {
                            helper.sendBatteryCmd();
                        }

                        break;
                    case 3:
                        Log.d(TAG, "handleMessage: for Battery");
                        helper.loadBatteryPercent();
                        break;
                }
            }
        }
    }
}
