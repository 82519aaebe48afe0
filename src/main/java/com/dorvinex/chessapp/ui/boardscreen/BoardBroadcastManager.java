/*
 * Routes the board's local broadcasts to a BoardCallbacks listener. register stores the screen
 * mode and subscribes one receiver to seven actions, and unregister removes that same receiver.
 * onReceive switches on the action and reads the text from the "com.nordicsemi.nrfUART.EXTRA_DATA"
 * extra where the action carries one. It then picks a single callback by prefix, exact text, board
 * type or mode. Modes 6 and 7 take effect only through register, since every later broadcast reads
 * the stored mode.
 */
package com.dorvinex.chessapp.ui.boardscreen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dorvinex.chessapp.ble.dfu.BleDeviceManager;
import com.dorvinex.chessapp.ble.dfu.BoardUtil;
import com.dorvinex.chessapp.ble.dfu.DeviceUtils;
import com.dorvinex.chessapp.ble.dfu.DfuNameFilters;
import com.dorvinex.chessapp.util.AppUtils;
import com.selmetec.ble.message.ErrorLogger;

public class BoardBroadcastManager {
    /**
     * Used to get the LocalBroadcastManager in register and unregister; onReceive works with its
     * own context parameter, which shadows this field.
     */
    private final Context context;
    private final BoardCallbacks callback;
    private final static String TAG = "g";
    /**
     * Set only by register and 0 until then. Modes 6 and 7 mute status forwarding and code
     * extraction, and 7 also stops move forwarding.
     */
    private int mode;

    public BoardBroadcastManager(Context context, BoardCallbacks callback) {
        this.context = context;
        this.callback = callback;
    }

    /**
     * Package-private so the same instance is added and removed; a broadcast without an action is
     * ignored.
     */
    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction() != null) {
                final String action = intent.getAction();
                switch (action) {
                    // Plain board replies. After trimming, text that is a substring of "12-OK*" or
                    // "OK", such as "OK" or "12-OK*", just hides progress. Other text goes through
                    // the branches below in order, so firmware type 2 wins over any prefix.
                    case "com.nordicsemi.nrfUART.ACTION_DATA_AVAILABLE":
                        final String data = intent.getStringExtra("com.nordicsemi.nrfUART.EXTRA_DATA");
                        if (null != data) {
                            String statusData = data.trim();
                            if (!"12-OK*".contains(statusData) && !"OK".contains(statusData)) {
                                int fwType = DeviceUtils.detectFirmwareType(statusData);
                                if (2 == fwType) {
                                    callback.showPieceDetails();
                                } else if (statusData.startsWith("0#")) {
                                    String extractedCode = extractCode(statusData);
                                    callback.onBoardMessage(extractedCode);

                                } else if ("15-OK*".equals(statusData)) {
                                    callback.clearResult();
                                } else if (statusData.startsWith("30#")) {
                                    callback.onBoardStatusUpdate(statusData);
                                } else if (!statusData.startsWith("4#") && !statusData.startsWith("22#") && !"ModeError!----".equals(statusData)) {
                                    if (DeviceUtils.detectFirmwareType(statusData) == 0) {
                                        callback.showInfo(statusData);
                                    }
                                }
                            } else {
                                callback.hideProgress();
                            }
                        }
                        break;
                    case "com.nordicsemi.nrfUART.ACTION_GATT_DISCONNECTED":
                        callback.unConnected();

                        break;

                    case "com.nordicsemi.nrfUART.DESCRIPTOR_WRITEN":

                        callback.onReconnect();

                        break;
                    case "resumegamedone":

                        callback.onBoardReadyToResume();

                        break;
                    // This action is added in register() alongside "resumegamedone".
                    case "resumegamefailed":

                        callback.sendNextCommand();
                        break;

                    case "com.selmetec.boardstatus":
                        // Ignored in modes 6 and 7; otherwise the trimmed text is logged and
                        // passed on.
                        if (mode != 7 && mode != 6) {
                            final String dataStatus = intent.getStringExtra("com.nordicsemi.nrfUART.EXTRA_DATA");
                            if (null != dataStatus) {
                                String statusData = dataStatus.trim();
                                Log.d(TAG, "onReceive status data: = " + statusData);
                                callback.onBoardStatusReceived(statusData);
                            }
                        }
                        break;
                    // The raw extra is logged before any check, so a missing value is logged as
                    // well.
                    case "on.move.action":
                        final String onMoveData = intent.getStringExtra("com.nordicsemi.nrfUART.EXTRA_DATA");
                        ErrorLogger.getInstance().appendLog("ONMOVE_ACTION_DATA  = " + onMoveData);
                        // Text starting with any DfuNameFilters entry counts as a board error: it
                        // is kept under the "board_error" preference and shown as status, and no
                        // branch below runs.
                        if (isErrorMessage(onMoveData)) {
                            AppUtils.setPref("board_error", onMoveData, context);
                            ErrorLogger.getInstance().appendLog("error go for resend  = " + onMoveData);
                            callback.showStatus(onMoveData);
                        } else {
                            if (null != onMoveData) {
                                // Matched ignoring case, so "OK" or "Ok" also hides progress. In
                                // mode 7, or for the literal text "null", nothing is forwarded.
                                if ("ok".equals(onMoveData.toLowerCase())) {
                                    callback.hideProgress();
                                } else if (mode != 7 && !onMoveData.equals("null")) {
                                    // A Gksx board's move goes to setOpponentName; any other board
                                    // not handled first reaches onBoardMessage at the end.
                                    if (BoardUtil.isDfuSupported()) {
                                        callback.onBoardMessage(onMoveData.trim());
                                    } else if (BoardUtil.isSelmeTecPro(BleDeviceManager.getInstance().connectedDevice)) {
                                        callback.showInfo(onMoveData.trim());
                                    } else if (BoardUtil.isGksx(BleDeviceManager.getInstance().connectedDevice)) {
                                        callback.setOpponentName(onMoveData.trim());
                                    } else {
                                        callback.onBoardMessage(onMoveData.trim());
                                    }
                                }
                            }
                        }
                        break;
                }
            }
        }
    };

    /**
     * A null message is never an error, which keeps startsWithAny from reading it.
     */
    private boolean isErrorMessage(String onMoveData) {
        return onMoveData != null && startsWithAny(onMoveData, DfuNameFilters.nameFilters);
    }

    /**
     * Checks filters in array order and stops at the first prefix match; an empty array gives
     * false.
     */
    boolean startsWithAny(String onMoveData, String[] nameFilters) {
        for (String filter : nameFilters) {
            if (onMoveData.startsWith(filter)) {
                return true;
            }
        }
        return false;
    }

    // Returns the three characters after the two-character prefix; empty in modes 6 and 7.
    public String extractCode(String statusData) {
        String extractedCode = "";
        if (mode != 7 && mode != 6) {
            // Needs at least five characters because substring(2, 5) reads indices 2 to 4: "0#A12"
            // gives "A12", while "0#A1" stays empty.
            if (statusData.length() > 4) {
                extractedCode = statusData.substring(2, 5);
            }
        }
        return extractedCode;
    }

    /**
     * The mode is stored before subscribing so the first broadcast already sees it; the receiver
     * reads it on each broadcast rather than taking it as an argument.
     */
    public void register(int mode) {
        this.mode = mode;
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.nordicsemi.nrfUART.ACTION_DATA_AVAILABLE");
        filter.addAction("com.nordicsemi.nrfUART.ACTION_GATT_DISCONNECTED");
        filter.addAction("com.nordicsemi.nrfUART.DESCRIPTOR_WRITEN");
        filter.addAction("resumegamedone");
        filter.addAction("resumegamefailed");
        filter.addAction("com.selmetec.boardstatus");
        filter.addAction("on.move.action");
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
    }

    public void unregister() {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
    }


}
