/*
 * Handles a firmware-side BLE connection as a GattHandler subclass held in a lazily created
 * singleton, with a chunked firmware upload driven by write callbacks. Notifications on the
 * inherited config characteristic are broadcast as board status, and those on the inherited
 * version characteristic are broadcast as moves. Any other text starting with 1# sets boardId and
 * triggers an immediate firmware version read. Discovery queues version, config and battery reads
 * in pendingCharacteristics and starts the first one; the notify and descriptor callbacks advance
 * the queue. Most command methods are empty here, and swap commands and writes are handed to
 * BleDeviceManager.
 */
package com.selmetec.ble.handler;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dorvinex.chessapp.ble.dfu.BleDeviceManager;
import com.dorvinex.chessapp.ble.dfu.UartService;
import com.selmetec.ble.message.ErrorLogger;

import java.util.List;
import java.util.UUID;

public class FirmwareBleHandler extends GattHandler {

    public static final UUID BATTERY_SERVICE_UUID2 = UUID.fromString("0000180F-0000-1000-8000-00805f9b34fb");
    public static final UUID BATTERY_LEVEL_UUID2 = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");

    public static final UUID FIRMWARE_SERVICE_UUID = UUID.fromString("c8659210-af91-4ad3-a995-a58d6fd26145");
    public static final UUID VERSION_CHARACTERISTIC_UUID2 = UUID.fromString("c8659212-af91-4ad3-a995-a58d6fd26145");
    public static final UUID WRITE_CHARACTERISTIC_UUID = UUID.fromString("c8659211-af91-4ad3-a995-a58d6fd26145");

    /**
     * Set from a 1# notification; while it is null, getDeviceAddress falls back to the connected
     * device's address.
     */
    private String boardId;
    private static final String TAG = "f";
    private static FirmwareBleHandler instance;
    private final Context context3;
    /**
     * Next chunk to write; reset in writeFirmware and advanced by each successful chunk write
     * callback.
     */
    private int chunkIndex = 0;
    private int descriptorWriteCount;
    private boolean pendingWrite;
    private byte[][] firmwareChunks;
    private ProgressListener progressListener;

    public FirmwareBleHandler(Context context) {
        this.context3 = context;
    }

    /**
     * Readings from 1 to 20 are sent as 5, while 0 and 21 stay as they are. The value is also kept
     * in batteryLevel.
     */
    private void broadcastBatteryLevel(int battery) {
        Log.d(TAG, "broadcastABatteryData: battery int  = " + battery);

        // Low readings are reported as 5
        if (battery > 0 && battery < 21) {
            battery = 5;
        }

        batteryLevel = battery;
        Intent intent = new Intent("com.selmetec.batterylevel");
        intent.putExtra("com.nordicsemi.nrfUART.EXTRA_DATA", battery);
        LocalBroadcastManager.getInstance(context3).sendBroadcast(intent);
    }

    /**
     * Keeps the Context of the first call; later calls return the same instance.
     */
    public static GattHandler getInstance(Context context) {
        if (instance == null) {
            instance = new FirmwareBleHandler(context);
        }
        return instance;
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        Log.d(TAG, "onCharacteristicChanged: ");

        byte[] data = characteristic.getValue();
        // Every notification is recorded in ErrorLogger as text before it is sorted by
        // characteristic.
        ErrorLogger.getInstance().logEntry("BLE->", " FROM Board -> ", new String(data));
        Log.d(TAG, "onCharacteristicChanged:  = " + new String(data));
        // Compares against the inherited config and version characteristic constants, not the
        // board handler's status and response ones.
        if (characteristic.getUuid().equals(GattHandler.CONFIG_CHARACTERISTIC_UUID)) {
            connected = true;
            Intent intent = new Intent("com.selmetec.boardstatus");
            intent.putExtra("com.nordicsemi.nrfUART.EXTRA_DATA", new String(data));
            LocalBroadcastManager.getInstance(context3).sendBroadcast(intent);
        } else if (characteristic.getUuid().equals(GattHandler.VERSION_CHARACTERISTIC_UUID)) {
            Log.d(TAG, "onCharacteristicChanged:  = " + new String(data));

            Intent intent = new Intent("on.move.action");
            intent.putExtra("com.nordicsemi.nrfUART.EXTRA_DATA", new String(data));
            LocalBroadcastManager.getInstance(context3).sendBroadcast(intent);
        } else {

            String board = new String(data);
            // The board announces its id with a "1#" prefix; read the firmware version then
            if (board.startsWith("1#")) {
                boardId = stripProtocolMarkers(board);
                // Reads the version directly with gatt.readCharacteristic instead of adding it to
                // pendingCharacteristics.
                readVersion(gatt);
            }
            broadcastCharacteristic("com.nordicsemi.nrfUART.ACTION_DATA_AVAILABLE", characteristic);

        }
        // The read queue advances after any notification.
        if (pendingCharacteristics.size() > 0) {
            processNextCharacteristic();

        }
    }


    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        Log.d(TAG, "onCharacteristicRead: ");
        // Battery is read as an unsigned byte at offset 0 (0 to 255), then adjusted and broadcast;
        // a null result is skipped.
        if (characteristic.getUuid().equals(BATTERY_LEVEL_UUID2)) {
            Integer battery = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
            Log.d(TAG, "onCharacteristicRead: battery int = " + battery);
            if (battery != null) broadcastBatteryLevel(battery);
        } else if (characteristic.getUuid().equals(VERSION_CHARACTERISTIC_UUID2)) {
            byte[] data = characteristic.getValue();
            Log.d(TAG, "onCharacteristicRead: version data = " + new String(data));
            Intent intent = new Intent("com.selmetec.boardversion");
            // The version bytes go into the broadcast unchanged, as a byte array.
            intent.putExtra("com.nordicsemi.nrfUART.EXTRA_DATA", data);
            LocalBroadcastManager.getInstance(context3).sendBroadcast(intent);
        } else  {
            // Other reads are broadcast only when they carry a value; this callback does not
            // advance pendingCharacteristics.
            byte[] data = characteristic.getValue();
            Log.d(TAG, "onCharacteristicRead: version data = " + (data != null ? new String(data) : null));
            if(data!=null)
                broadcastCharacteristic("com.nordicsemi.nrfUART.ACTION_DATA_AVAILABLE", characteristic);
        }
    }


    /**
     * Each successful chunk write advances the index and sends the next chunk, so these callbacks
     * drive the whole upload.
     */
    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        Log.d(TAG, "onCharacteristicWrite:  = ");

        if (characteristic.getUuid().equals(WRITE_CHARACTERISTIC_UUID)) {
            // A failed write ends the upload with no retry, and chunkIndex keeps pointing at the
            // failed chunk.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                chunkIndex++;
                sendNextPacket();
            }
        } else {
            sendBroadcastAction("com.nordicsemi.nrfUART.DATA_WRITEN");

        }
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        Log.d(TAG, "onDescriptorWrite: ");

        // The queue advances before the counter update and the UUID check.
        if (pendingCharacteristics.size() > 0) {
            processNextCharacteristic();
        }

        descriptorWriteCount++;
        Log.d(TAG, "onDescriptorWrite: mCnt = " + descriptorWriteCount + " satus service found = " + descriptor.getCharacteristic().getUuid());


        // UUID.toString gives lowercase hex, so this lowercase literal matches; for that
        // characteristic DESCRIPTOR_WRITEN is broadcast, 1#* is sent as a swap command, and the
        // counter is reset.
        if ("6e400003-b5a3-f393-e0a9-e50e24dcca9e".equals(descriptor.getCharacteristic().getUuid().toString())) {
            sendBroadcastAction("com.nordicsemi.nrfUART.DESCRIPTOR_WRITEN");
            sendSwapCommand("1#*");

            descriptorWriteCount = 0;
            pendingWrite = false;
        }

    }

    /**
     * Empty in this handler, as are writeCommand, onCommand and onDisconnected, while writePath is
     * marked as ignored.
     */
    @Override
    public void onBoardResponse(String str) {

    }

    @Override
    public void writePath(String path) {
        //ignore
    }

    @Override
    public void writeCommand(String command) {
    }

    @Override
    public void onCommand(String led) {
    }

    @Override
    public void onDeviceConnected(BluetoothGatt gatt) {
        Log.d(TAG, "onDeviceConnected:");
    }

    @Override
    public void onDisconnected(BluetoothGatt gatt) {
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {

        this.gatt = gatt;

        List<BluetoothGattService> servicefound = gatt.getServices();
        Log.d(TAG, "onServicesDiscovered: servicefound = " + servicefound);

        descriptorWriteCount = 0;

        for (BluetoothGattService service : servicefound) {
            Log.d(TAG, "onServicesDiscovered: service = " + service.getUuid());
            // The inherited version service triggers version and config reads, and the battery
            // service is matched with this class's own constant; the UART service branch does
            // nothing.
            if (service.getUuid().equals(VERSION_SERVICE_UUID)) {

                queueVersionRead(gatt);
                queueConfigRead(gatt);
            } else if (service.getUuid().equals(BATTERY_SERVICE_UUID2)) {
                queueBatteryLevel(gatt);
            } else if (service.getUuid().equals(UartService.UART_SERVICE_UUID)) {
            }
        }

        // Starts the first queued read; the rest follow from later callbacks.
        if (pendingCharacteristics.size() > 0) {
            processNextCharacteristic();
        }
    }

    @Override
    public void requestBatteryLevel() {
        readBatteryLevel(gatt);
    }

    /**
     * Reads directly, without pendingCharacteristics, and returns silently if the battery service
     * or level characteristic is missing; the result arrives in onCharacteristicRead.
     */
    public void readBatteryLevel(BluetoothGatt gatt) {

        BluetoothGattService batteryService = null;
        if ((batteryService = gatt.getService(BATTERY_SERVICE_UUID2)) == null) {
            return;
        }
        BluetoothGattCharacteristic batteryLevel = null;
        if ((batteryLevel = batteryService.getCharacteristic(BATTERY_LEVEL_UUID2)) == null) {
            return;
        }

        gatt.readCharacteristic(batteryLevel);
    }

    public BluetoothGattService getFirmwareService() {
        // Null when the device lacks the firmware service; writeChunk uses the result without a
        // check, so an upload needs that service.
        return gatt.getService(FIRMWARE_SERVICE_UUID);
    }

    /**
     * Uses the same lookups as readBatteryLevel, but for the version characteristic;
     * onCharacteristicRead broadcasts the result as com.selmetec.boardversion.
     */
    void readVersion(BluetoothGatt gatt) {
        BluetoothGattService versionService = null;
        if ((versionService = gatt.getService(FIRMWARE_SERVICE_UUID)) == null) {
            return;
        }
        BluetoothGattCharacteristic version = null;
        if ((version = versionService.getCharacteristic(VERSION_CHARACTERISTIC_UUID2)) == null) {
            return;
        }
        Log.d(TAG, "getversionControlService: ");
        gatt.readCharacteristic(version);

    }

    @Override
    public void writeFirmware(byte[][] _array, ProgressListener listener)  {

        // Logs the previous chunkIndex before the reset; _array must not be null.
        Log.d(TAG, "writeFirmwaretoPro: start writing ISZE = " + chunkIndex + " bytes = " + _array.length);
        chunkIndex = 0;
        firmwareChunks = _array;
        progressListener = listener;
        // Sends chunk 0 now; the remaining chunks follow from onCharacteristicWrite, so writing
        // done is logged while the upload is still running.
        sendNextPacket();

        Log.d(TAG, "writeFirmwaretoPro: writing done");
    }

    // Sends the current chunk; the next one follows from onCharacteristicWrite
    void sendNextPacket(){
        // firmwareChunks must already be set by writeFirmware. Progress is reported before
        // each write and once more at the end; with 3 chunks the listener sees (3,0), (3,1),
        // (3,2), (3,3), and the last call writes nothing.
        int total = firmwareChunks.length;
        Log.d(TAG, "sendPackets: total = " + total + " i = " + chunkIndex);
        // Report progress to the listener
        if (progressListener != null) {
            progressListener.onProgress(total, chunkIndex);
        }
        // An empty array gives one progress call of (0,0) and no write.
        if (chunkIndex < total) {
            writeChunk(firmwareChunks[chunkIndex]);
        }
    }


    private void writeChunk(byte[] chunk) {
        BluetoothGattService dfuService = getFirmwareService();
        // The write characteristic must exist, since its value is set without a null check.
        BluetoothGattCharacteristic dfuCharacteristic = dfuService.getCharacteristic(WRITE_CHARACTERISTIC_UUID);
        dfuCharacteristic.setValue(chunk);
        boolean status = gatt.writeCharacteristic(dfuCharacteristic);
        Log.d(TAG, "writeAgain: status =" + status);
    }

    @Override
    public String getDeviceAddress() {
        // Falls back to the address of BleDeviceManager's connected device until a 1# notification
        // has set boardId.
        return boardId==null? BleDeviceManager.getInstance().connectedDevice.getDevice().getAddress() : boardId;
    }



    @Override
    public void sendSwapCommand(String string) {
        // The command is wrapped in a QueuedCommand with 7 and handed to BleDeviceManager's swap
        // queue, whereas the board handler uses enqueueWrite.
        BoardGattHandler3.QueuedCommand queuedCommand = new BoardGattHandler3.QueuedCommand(string, 7);
        BleDeviceManager.getInstance().enqueueSwapData(queuedCommand);
    }

    @Override
    public void enqueueCommand(String path) {
         // Hands the path to BleDeviceManager's write queue unchanged.
         BleDeviceManager.getInstance().enqueueWrite(path);
    }

    /**
     * Called with the total chunk count and the current index; an index equal to itemCount, for
     * example (3,3), means every chunk has been written.
     */
    public interface ProgressListener {
        void onProgress(int itemCount, int index);
    }
}
