/*
 * Base class for per-device GATT logic. Subclasses receive the GATT callbacks and commands and
 * share a connection, a broadcast context and a queue of characteristics to read and subscribe to.
 * attach sets the connection and context, and the queue helpers add characteristics.
 * processNextCharacteristic then walks the queue one GATT operation at a time, driven from the
 * subclasses' completion callbacks. The write hooks, reset and onReady do nothing unless a
 * subclass overrides them.
 */
package com.selmetec.ble.handler;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.UnsupportedEncodingException;
import java.util.LinkedList;
import java.util.Queue;
import java.util.UUID;

public abstract class GattHandler {

    private static final String LOG_TAG = "c";

    public static final UUID CCC_DESCRIPTOR_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public static final UUID BATTERY_SERVICE_UUID = UUID.fromString("0000180F-0000-1000-8000-00805f9b34fb");
    public static final UUID BATTERY_LEVEL_UUID = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");

    static final UUID CONFIG_SERVICE_UUID = UUID.fromString("22a77dfe-37b7-11ec-8d3d-0242ac130003");
    static final UUID CONFIG_CHARACTERISTIC_UUID = UUID.fromString("777ac5a4-6fa8-474b-841d-091bd57d28c4");

    static final UUID VERSION_SERVICE_UUID = UUID.fromString("3d0869ef-e8a4-4088-9459-5454e16820ac");
    static final UUID VERSION_CHARACTERISTIC_UUID = UUID.fromString("4496994f-2600-4e7e-81d5-e0f7b67ebd48");
    static final UUID PATH_CHARACTERISTIC_UUID = UUID.fromString("f9664d70-93ff-4cfe-9bfe-b5866aa5bef2");
    static final UUID ALT_PATH_CHARACTERISTIC_UUID = UUID.fromString("f9664d70-93ff-4cfe-9bfe-b5866aa5bef2");


    static final UUID ADDITIONAL_SERVICE_UUID = UUID.fromString("c7d64c44-42f0-11ec-81d3-0242ac130003");

    /**
     * readCharacteristic and enableNotification skip their platform calls while this is null.
     */
    BluetoothGatt gatt;
    public boolean connected;
    /**
     * Holds the last level stored by a subclass; it is 0 until a level is read.
     */
    public int batteryLevel;
    /**
     * Used for every broadcast sent from this class; null until attach runs.
     */
    Context context;

    /**
     * The queue* methods fill this queue, and processNextCharacteristic takes one step per
     * completed callback: the head's read, then its descriptor write.
     */
    Queue<BluetoothGattCharacteristic> pendingCharacteristics = new LinkedList<>();
    /**
     * The queue head whose read has already been issued, so that the next
     * processNextCharacteristic call moves on to its descriptor write. It is null between heads.
     */
    private BluetoothGattCharacteristic readHead;


    /**
     * Does not clear the queue or readHead, so entries from an earlier connection stay queued.
     */
    public void attach(BluetoothGatt gatt, Context context) {
        this.gatt = gatt;
        this.context = context;
    }

    public void reset() {

    }

    @SuppressLint("MissingPermission")
    public void readCharacteristic(BluetoothGattCharacteristic characteristic) {
        if (gatt == null) {
            Log.w(LOG_TAG, "BluetoothAdapter not initialized");
            return;
        }
        // The result arrives in the subclass's onCharacteristicRead; the returned boolean is
        // ignored.
        gatt.readCharacteristic(characteristic);
    }

    @SuppressLint("MissingPermission")
    public void enableNotification(BluetoothGattCharacteristic characteristic, boolean enabled) {
        if (gatt == null) {
            Log.w(LOG_TAG, "BluetoothAdapter not initialized");
            return;
        }
        // This only enables local delivery of notifications; the remote side learns of the change
        // from the descriptor write below.
        gatt.setCharacteristicNotification(characteristic, enabled);

        // The descriptor is written with the enable or disable value to match enabled
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CCC_DESCRIPTOR_UUID);
        // Without a client configuration descriptor nothing is written, so no onDescriptorWrite
        // callback follows. processNextCharacteristic handles that case itself.
        if (descriptor != null) {
            descriptor.setValue(enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                    : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            gatt.writeDescriptor(descriptor);
            Log.d(LOG_TAG,"set: enabled = "+characteristic.getUuid());
        }
    }

    public void onReady(){

    }

    /**
     * Queues nothing when the device lacks the battery service or the level characteristic. The
     * caller has to start the queue.
     */
    public void queueBatteryLevel(BluetoothGatt gatt){
        final BluetoothGattService gattService = gatt.getService(BATTERY_SERVICE_UUID);
        if (gattService == null){
            return;
        }
        BluetoothGattCharacteristic characteristic = gattService.getCharacteristic(BATTERY_LEVEL_UUID);
        if (characteristic == null){
            return;
        }
        pendingCharacteristics.add(characteristic);
    }

    public abstract void onDeviceConnected(BluetoothGatt gatt);

    public abstract void onServicesDiscovered(BluetoothGatt gatt, int status);

    public abstract void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status);

    public abstract void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status);

    public abstract void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic);

    public abstract void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status);

    public abstract void onDisconnected(BluetoothGatt gatt);

    public abstract void onCommand(String command);

    public abstract void writeFirmware(byte[][] packets, FirmwareBleHandler.ProgressListener progressListener);

    public abstract void writeCommand(String command);

    public abstract void writePath(String path);

    public abstract void enqueueCommand(String command);

    public abstract void sendSwapCommand(String boardSwapDataSet);

    public abstract void onBoardResponse(String resp);

    /**
     * Sends an action with no extras through the context set by attach.
     */
    void sendBroadcastAction(String action) {
        final Intent intent = new Intent(action);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    void broadcastCharacteristic(final String action,
                                        final BluetoothGattCharacteristic characteristic) {
        final Intent intent = new Intent(action);
        try {
            // UTF-8 is a charset every Java platform must support, so the catch branch does not
            // run in practice.
            intent.putExtra("com.nordicsemi.nrfUART.EXTRA_DATA", new String(characteristic.getValue(), "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Removes every "1#" and every "*" wherever they appear, so "1#AB*" becomes "AB".
     */
    String stripProtocolMarkers(String text) {
        text = text.replace("1#", "");
        text = text.replace("*", "");
        return text;
    }

    /**
     * Returns the text after the last colon, or the whole string when there is no colon, because
     * lastIndexOf gives -1 and the substring then starts at 0. For example, "a:b:c" gives "c".
     */
    String lastColonSuffix(String value) {
        return value.substring(value.lastIndexOf(':') + 1);
    }

    void queueVersionRead(BluetoothGatt gatt) {
        final BluetoothGattService gattService = gatt.getService(VERSION_SERVICE_UUID);
        if (gattService == null) {
            return;
        }
        Log.d(LOG_TAG, "version service supported");
        BluetoothGattCharacteristic characteristic = gattService.getCharacteristic(VERSION_CHARACTERISTIC_UUID);

        if (characteristic == null) {
            return;
        }
        pendingCharacteristics.add(characteristic);
    }

    /**
     * Looks for the config characteristic inside the version service.
     */
    void queueConfigRead(BluetoothGatt gatt) {
        final BluetoothGattService gattService = gatt.getService(VERSION_SERVICE_UUID);
        if (gattService == null) {
            return;
        }
        BluetoothGattCharacteristic characteristic = gattService.getCharacteristic(CONFIG_CHARACTERISTIC_UUID);
        if (characteristic == null) {
            return;
        }
        pendingCharacteristics.add(characteristic);
    }

    // Reads the head of the queue; the next call enables its notifications and drops it
    void processNextCharacteristic() {

        // element() throws NoSuchElementException on an empty queue, so every caller checks the
        // size first. Only one GATT operation may be pending, so the descriptor write waits for
        // the read's callback. A head that cannot be read goes straight to its descriptor write,
        // and one with no descriptor straight on to the next head.
        BluetoothGattCharacteristic head = pendingCharacteristics.element();
        // For a queue of [battery (readable), A (notify only)]: call one reads battery; call two
        // finds readHead equal to battery, subscribes it and removes it; the call after its
        // descriptor write subscribes A at once.
        if (head != readHead && (head.getProperties() & BluetoothGattCharacteristic.PROPERTY_READ) != 0) {
            readHead = head;
            readCharacteristic(head);
            return;
        }
        readHead = null;
        this.enableNotification(head, true);
        pendingCharacteristics.remove();
        // A head with no descriptor produces no callback, so the walk has to continue here.
        // Otherwise it resumes from onDescriptorWrite.
        if (head.getDescriptor(CCC_DESCRIPTOR_UUID) == null && pendingCharacteristics.size() > 0) {
            processNextCharacteristic();
        }
    }

    /**
     * These write hooks do nothing here. Subclasses override the ones their device supports, and
     * some of those overrides call super first.
     */
    public void writePathData(String path) {

    }

    public void writeConfigData(String data) {

    }

    public void writeBuzzerData(String board_config) {

    }



    public void writeSpeedConfig(String speed_config) {

    }

    public void writeWifiDetails(String ssid, String boardPassword) {

    }

    public abstract void requestBatteryLevel();
    public abstract String getDeviceAddress() ;
}
