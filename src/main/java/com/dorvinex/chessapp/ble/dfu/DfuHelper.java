/*
 * Starts a Bluetooth firmware update by building a DfuServiceInitiator for a device and a zip file
 * and launching DfuService through it. Log lines go both to Logcat and to ErrorLogger. The
 * receipt-notification interval depends on DeviceUtils.isSamsungDevice. Progress listeners are
 * handed straight to DfuServiceListenerHelper, and noOpProgressListener is a ready-made listener
 * whose callbacks all do nothing. The check for a running DfuService only produces log lines and
 * never blocks a start.
 */
package com.dorvinex.chessapp.ble.dfu;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.util.Log;

import java.io.File;
import java.util.List;

import no.nordicsemi.android.dfu.DfuProgressListener;
import no.nordicsemi.android.dfu.DfuProgressListenerAdapter;
import no.nordicsemi.android.dfu.DfuServiceInitiator;
import no.nordicsemi.android.dfu.DfuServiceListenerHelper;

import com.selmetec.ble.message.ErrorLogger;

/**
 * Suppresses lint's permission check for calls such as BluetoothDevice.getName. Callers must
 * already hold the Bluetooth permissions the platform requires.
 */
@SuppressLint("MissingPermission")
public class DfuHelper {


    /**
     * Shared instance with every callback empty, for calls that need a listener while ignoring all
     * events.
     */
    public static final DfuProgressListener noOpProgressListener = new DfuProgressListenerAdapter() {
        @Override
        public void onDeviceConnecting(final String deviceAddress) {

        }

        @Override
        public void onDeviceDisconnecting(final String deviceAddress) {

        }

        @Override
        public void onEnablingDfuMode(final String deviceAddress) {

        }

        @Override
        public void onFirmwareValidating(final String deviceAddress) {
        }

        @Override
        public void onDfuProcessStarting(final String deviceAddress) {

        }

        @Override
        public void onProgressChanged(final String deviceAddress, final int percent, final float speed,
                                      final float avgSpeed, final int currentPart, final int partsTotal) {

        }

        @Override
        public void onDfuCompleted(final String deviceAddress) {

        }

        @Override
        public void onDfuAborted(final String deviceAddress) {
        }

        @Override
        public void onError(final String deviceAddress, final int error, final int errorType, final String message) {

        }
    };

    /**
     * Looks for DfuService by class name among running services and logs its activeSince time on
     * the first match. On newer Android versions, getRunningServices reports mainly the caller's
     * own services.
     */
    private boolean isDfuServiceRunning(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> service = manager.getRunningServices(Integer.MAX_VALUE);
        for (int i = 0; i < service.size(); i++) {
            if (DfuService.class.getName().equals(service.get(i).service.getClassName())) {
                logMessage("service is active = " + service.get(i).activeSince);
                return true;
            }
        }
        return false;
    }


    void logMessage(String message) {
        Log.d("DfuHelper", message);
        ErrorLogger.getInstance().appendLog(message);
    }

    /**
     * Uses the fixed file test.zip in the app's internal files directory, and does not check here
     * that it exists.
     */
    public void startDfu(BluetoothDevice dfuDeviceName, Context context) {
        File file = new File(context.getFilesDir(), "test.zip");
        startDfuWithFile(dfuDeviceName, context, file);
    }

    public void startDfuWithFile(BluetoothDevice dfuDeviceName, Context context, File file) {
        logMessage("onUploadClicked");
        // The result only feeds the log, and the update starts either way.
        boolean isDfuServiceRunning = isDfuServiceRunning(context);
        logMessage("dfuServiceRunning : " + isDfuServiceRunning);

        // A receipt notification is requested after every numTransferPackets data packets. The
        // value is 12 by default and 6 where isSamsungDevice holds, so those devices get receipts
        // twice as often.
        int numTransferPackets = 12;
        if (DeviceUtils.isSamsungDevice()) {
            numTransferPackets = 6;
        }


        logMessage("num of packets " + numTransferPackets);

        final DfuServiceInitiator starter = new DfuServiceInitiator(dfuDeviceName.getAddress())
                .setDeviceName(dfuDeviceName.getName())
                .setKeepBond(false)
                .setForceDfu(true)
                .setDisableNotification(true)
                .setPacketsReceiptNotificationsEnabled(true)
                .setPacketsReceiptNotificationsValue(numTransferPackets)
                .setUnsafeExperimentalButtonlessServiceInSecureDfuEnabled(true)
                .setForeground(false)
        ;

        starter.setZip(file.getPath());
        starter.start(context, DfuService.class);

    }

    public void registerProgressListener(Context context, DfuProgressListener dfuProgressListener) {
        DfuServiceListenerHelper.registerProgressListener(context, dfuProgressListener);
    }

    public void unregisterProgressListener(Context context, DfuProgressListener dfuProgressListener) {
        DfuServiceListenerHelper.unregisterProgressListener(context, dfuProgressListener);
    }
}
