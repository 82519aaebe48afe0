/*
 * Handles a generic device connection with no board protocol by turning GATT events into local
 * broadcasts. Read and changed values go out as UTF-8 string extras, and discovery, writes and
 * descriptor writes are announced with plain actions. The command, path, firmware and battery
 * methods are empty, so calls to them do nothing. attach must supply a context before any callback
 * arrives, since every broadcast uses it.
 */
package com.selmetec.ble.handler;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.content.Context;
import android.util.Log;

import com.dorvinex.chessapp.ble.dfu.BleDeviceManager;

public class DeviceGattHandler extends GattHandler {

    private static final String DEVICE_LOG_TAG = "e";
    private static DeviceGattHandler instance;
    private final Context appContext;

    public DeviceGattHandler(Context applicationContext) {
        appContext = applicationContext;
    }

    /**
     * Creates the instance lazily and keeps the context from the first call.
     */
    public static GattHandler getInstance(Context context) {
        if (instance == null) {
            instance = new DeviceGattHandler(context);
        }
        return instance;
    }


    @Override
    public void onCommand(String command) {

    }

    @Override
    public void writeFirmware(byte[][] packets, FirmwareBleHandler.ProgressListener progressListener) {

    }

    @Override
    public void writeCommand(String command) {

    }

    @Override
    public void writePath(String path) {

    }

    @Override
    public void enqueueCommand(String command) {

    }

    @Override
    public void requestBatteryLevel() {

    }

    @Override
    public String getDeviceAddress() {
        // Read from BleDeviceManager's connected device on every call rather than stored here, so
        // that device must be set.
        return BleDeviceManager.getInstance().connectedDevice.getDevice().getAddress();
    }

    @Override
    public void onDeviceConnected(BluetoothGatt gatt) {

    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        // A failed discovery sends nothing, so listeners see no event for it.
        if (status == BluetoothGatt.GATT_SUCCESS) {
            sendBroadcastAction("com.nordicsemi.nrfUART.ACTION_GATT_SERVICES_DISCOVERED");
        }
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        if (characteristic.getValue() != null) {
            broadcastCharacteristic("com.nordicsemi.nrfUART.ACTION_DATA_AVAILABLE", characteristic);
        }
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {

        // Announced whatever the status, so a failed write looks the same to listeners as a
        // successful one.
        sendBroadcastAction("com.nordicsemi.nrfUART.DATA_WRITEN");
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        if (characteristic.getValue() != null) {
            broadcastCharacteristic("com.nordicsemi.nrfUART.ACTION_DATA_AVAILABLE", characteristic);
        }
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        Log.d(DEVICE_LOG_TAG, "onDescriptorWrite:  = " + descriptor.getUuid());
        sendBroadcastAction("com.nordicsemi.nrfUART.DESCRIPTOR_WRITEN");
    }

    @Override
    public void onDisconnected(BluetoothGatt gatt) {

    }

    @Override
    public void sendSwapCommand(String boardSwapDataSet) {

    }

    @Override
    public void onBoardResponse(String resp) {

    }
}
