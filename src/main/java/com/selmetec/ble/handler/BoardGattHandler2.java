/*
 * Drives one board connection over GATT: it keeps a shared queue of characteristics to read and
 * subscribe to, sends firmware chunks one write at a time, writes path, buzzer, speed and Wi-Fi
 * strings to board characteristics, and turns incoming values into local broadcasts. After service
 * discovery, the version and battery characteristics are queued and processNextCharacteristic is
 * started. Each later read, change or descriptor-write callback then moves that queue one step
 * forward. A completed descriptor write on one fixed characteristic sends "1#*" through
 * BleDeviceManager. A reply that starts with "1#", or looks like an address, is stored as the
 * device address and queues a firmware-version read. Methods other than onServicesDiscovered
 * expect gatt to be set already, by attach or by that callback.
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

import com.dorvinex.chessapp.ble.dfu.BleDeviceManager;
import com.selmetec.ble.message.ErrorLogger;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.UUID;

/**
 * getInstance keeps one instance of this class for the whole process. All the state below belongs
 * to whichever connection was last set in gatt.
 */
@SuppressLint("MissingPermission")
public class BoardGattHandler2 extends GattHandler {

    public static final UUID BOARD_SERVICE_UUID = UUID.fromString("c8659210-af91-4ad3-a995-a58d6fd26145");

    public static final UUID FIRMWARE_VERSION_UUID = UUID.fromString("c8659212-af91-4ad3-a995-a58d6fd26145");
    public static final UUID WRITE_CHARACTERISTIC_UUID = UUID.fromString("c8659211-af91-4ad3-a995-a58d6fd26145");

    public static final UUID VERSION_SERVICE_UUID2 = UUID.fromString("3d0869ef-e8a4-4088-9459-5454e16820ac");
    public static final UUID MOVE_DATA_UUID = UUID.fromString("4496994f-2600-4e7e-81d5-e0f7b67ebd48");

    public static final UUID BUZZER_SERVICE_UUID = UUID.fromString("d804b643-6ce7-4e81-9f8a-ce0f699085eb");
    public static final UUID BUZZER_CHARACTERISTIC_UUID = UUID.fromString("d804b644-6ce7-4e81-9f8a-ce0f699085eb");
    public static final UUID SPEED_CONFIG_UUID = UUID.fromString("c7d64c45-42f0-11ec-81d3-0242ac130003");
    public static final UUID WIFI_CHARACTERISTIC_UUID = UUID.fromString("d804b648-6ce7-4e81-9f8a-ce0f699085eb");
    public static final UUID EXTRA_CHARACTERISTIC_UUID = UUID.fromString("d804b649-6ce7-4e81-9f8a-ce0f699085eb");
    public static final UUID BOARD_CONFIG_UUID = UUID.fromString("d804b650-6ce7-4e81-9f8a-ce0f699085eb");
    private static final String BOARD_LOG_TAG = "d";
    private static BoardGattHandler2 instance;
    private final Context appContext;

    /**
     * Each command from enqueueCommand is kept here and is also passed on to BleDeviceManager.
     */
    private Queue<BoardGattHandler3.QueuedCommand> commandQueue = new LinkedList<>();
    /**
     * Holds the device address from the last board reply that looked like one, with the "1#" and
     * "*" markers removed. It is null until such a reply arrives, and getDeviceAddress returns it.
     */
    private String lastReceived;
    private FirmwareBleHandler.ProgressListener progressListener;
    /**
     * Index of the firmware chunk in flight. It moves forward only when a write to
     * WRITE_CHARACTERISTIC_UUID completes with success, and it equals firmwareChunks.length once
     * every chunk is done.
     */
    private int chunkIndex = 0;
    /**
     * True when the last writeCharacteristic call for a chunk returned false. No completion
     * callback follows a refused call, so onCharacteristicWrite for a different characteristic is
     * what triggers the retry.
     */
    private boolean chunkRefused;
    /**
     * Counts descriptor-write completions since service discovery, or since the last write on the
     * fixed characteristic checked in onDescriptorWrite. The count is only logged.
     */
    private int descriptorWriteCount = 0;
    /**
     * Packets of the current firmware transfer, set by writeFirmware. It is null before the first
     * transfer.
     */
    private byte[][] firmwareChunks;
    private Queue<String> pendingMessages = new LinkedList<>();

    /**
     * appContext is used for the broadcasts this class sends itself. sendBroadcastAction and
     * broadcastCharacteristic use the base class's context, which comes from attach, so both must
     * be set.
     */
    public BoardGattHandler2(Context applicationContext) {
        appContext = applicationContext;
    }

    /**
     * Stores the level in batteryLevel and broadcasts it as an int extra. For example, 15 and 20
     * become 5, while 0 and 21 pass through unchanged.
     */
    private void updateBatteryLevel(int value) {
        // Low non-zero readings are reported as 5
        if (value>0 && value<21){
            value = 5;
        }
        batteryLevel = value;
        Intent intent = new Intent("com.selmetec.batterylevel");
        intent.putExtra("com.nordicsemi.nrfUART.EXTRA_DATA", value);
        LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent);
    }

    /**
     * Creates the instance lazily on the first call and keeps that call's context. Contexts passed
     * on later calls are ignored.
     */
    public static GattHandler getInstance(Context context) {
        if (instance == null) {
            instance = new BoardGattHandler2(context);
        }
        return instance;
    }

    /**
     * Returns true for any 17-character string that contains a colon, such as "AA:BB:CC:DD:EE:FF".
     * The other characters are not checked.
     */
    private boolean isDeviceAddress(String text) {
        if (text.length() == 17) {
            if (text.contains(":")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Decodes the raw bytes with the platform default charset and sends them as a string extra on
     * "on.move.action". The characteristic argument is not read.
     */
    private void broadcastMoveData(byte[] value, BluetoothGattCharacteristic characteristic) {

        final Intent intent = new Intent("on.move.action");
        intent.putExtra("com.nordicsemi.nrfUART.EXTRA_DATA", new String(value));
        LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent);
    }

    /**
     * Completion arrives in onCharacteristicWrite, which moves on to the next chunk. A chunk that
     * the stack refuses goes again once the next other write completes.
     */
    private void writeFirmwareChunk(byte[] data) {
        // Requires the board service and its write characteristic to be present on the connected
        // device.
        BluetoothGattCharacteristic gattCharacteristic = getBoardService().getCharacteristic(WRITE_CHARACTERISTIC_UUID);
        gattCharacteristic.setValue(data);
        boolean status = gatt.writeCharacteristic(gattCharacteristic);
        // chunkRefused is overwritten on every attempt, so a write that is accepted later clears
        // an earlier refusal.
        chunkRefused = !status;
        Log.d(BOARD_LOG_TAG, "writeAgain: status =" + status);
    }

    /**
     * Writes the string, as platform-default-charset bytes, to the path characteristic of the
     * version service. It does nothing when either the service or the characteristic is missing.
     * The write result is only logged, so a refused write is not tried again.
     */
    private void writeMovePathData(String path) {
        final BluetoothGattService gattService = gatt.getService(VERSION_SERVICE_UUID);
        if (gattService == null) {
            return;
        }
        Log.d(BOARD_LOG_TAG, "version service supported");
        BluetoothGattCharacteristic gattCharacteristic = gattService.getCharacteristic(PATH_CHARACTERISTIC_UUID);
        if (gattCharacteristic == null) {
            return;
        }
        logOutgoing("movepath data  = " + path);
        gattCharacteristic.setValue(path.getBytes());
        boolean status = gatt.writeCharacteristic(gattCharacteristic);
        Log.d(BOARD_LOG_TAG, "write path status: status =" + status);
    }

    @Override
    public void onCommand(String command) {

    }

    @Override
    public void writePathData(String path) {
        // The base implementation does nothing, so the real work is the write to the path
        // characteristic.
        super.writePathData(path);
        writeMovePathData(path);
    }

    /**
     * Starts a transfer at chunk 0 and returns as soon as the first write is issued;
     * onCharacteristicWrite sends the remaining chunks. With 3 packets, the listener hears (3,0),
     * (3,1), (3,2) and finally (3,3). An empty array reports (0,0) and writes nothing.
     */
    @Override
    public void writeFirmware(byte[][] packets, FirmwareBleHandler.ProgressListener progressListener) {
        Log.d(BOARD_LOG_TAG, "writeFirmwaretoPro: start writing ISZE = " + chunkIndex + " bytes = " + packets.length);
        firmwareChunks = packets;
        this.progressListener = progressListener;
        // Reset before sendNextChunk so that a new transfer does not continue from the index left
        // by the previous one.
        chunkIndex = 0;
        sendNextChunk();
        Log.d(BOARD_LOG_TAG, "writeFirmwaretoPro: writing done");
    }

    @Override
    public void writeCommand(String command) {
        Log.d(BOARD_LOG_TAG, "WRITE COMMAND  path = " + command);
        // Null and empty commands are dropped. Other commands go straight to the path
        // characteristic, bypassing commandQueue.
        if (command == null || command.length() <= 0) {
            return;
        }
        writeMovePathData(command);
    }

    @Override
    public void writePath(String path) {
        Log.d(BOARD_LOG_TAG, "writePath command = " + path);
        // The command goes to BleDeviceManager with the value 8, where enqueueCommand uses 6. This
        // class does not interpret either value.
        BoardGattHandler3.QueuedCommand cmd = new BoardGattHandler3.QueuedCommand(path, 8);
        BleDeviceManager.getInstance().enqueueSwapData(cmd);
    }

    @Override
    public void enqueueCommand(String command) {
        BoardGattHandler3.QueuedCommand cmd = new BoardGattHandler3.QueuedCommand(command, 6);
        // The same object is added to the local commandQueue and also handed to BleDeviceManager.
        commandQueue.add(cmd);
        BleDeviceManager.getInstance().enqueueSwapData(cmd);
    }

    /**
     * Sends "ssid,password" as one comma-joined string to the Wi-Fi characteristic of the board
     * service, and a comma inside either value is sent as is. Only the SSID is written to the log.
     */
    @Override
    public void writeWifiDetails(String net_ssid, String boardPassword) {
        super.writeWifiDetails(net_ssid, boardPassword);
        final BluetoothGattService gattService = gatt.getService(BOARD_SERVICE_UUID);
        if (gattService == null) {
            return;
        }
        Log.d(BOARD_LOG_TAG, "version service supported");
        BluetoothGattCharacteristic gattCharacteristic = gattService.getCharacteristic(WIFI_CHARACTERISTIC_UUID);
        if (gattCharacteristic == null) {
            return;
        }
        String commandToSend = net_ssid + "," + boardPassword;
        logOutgoing("wifi detail = " + net_ssid);
        gattCharacteristic.setValue(commandToSend.getBytes());
        boolean status = gatt.writeCharacteristic(gattCharacteristic);
        Log.d(BOARD_LOG_TAG, "write path status: status =" + status);
    }

    /**
     * Looks the service up again on every call and returns null when the device lacks it.
     */
    public BluetoothGattService getBoardService(){
        return gatt.getService(BOARD_SERVICE_UUID);
    }

    /**
     * Only adds the firmware-version characteristic to the shared queue; the read happens once
     * processNextCharacteristic reaches it. The lookup uses the gatt passed in, not the field.
     */
    void queueFirmwareVersionRead(BluetoothGatt gatt) {
        final BluetoothGattService gattService = gatt.getService(BOARD_SERVICE_UUID);
        if (gattService == null) {
            return;
        }
        BluetoothGattCharacteristic characteristic = gattService.getCharacteristic(FIRMWARE_VERSION_UUID);
        if (characteristic == null) {
            return;
        }
        pendingCharacteristics.add(characteristic);
    }

    // Reports progress and writes the chunk at the current index, if any is left
    void sendNextChunk() {
        // firmwareChunks must already be set by writeFirmware before this runs.
        int total = firmwareChunks.length;
        Log.d(BOARD_LOG_TAG, "sendPackets: total = " + total + " i = " + chunkIndex);
        // Progress is reported before the bounds check. So after the last chunk succeeds, the
        // listener still receives (total, total), which marks the end of the transfer.
        if (progressListener != null) {
            progressListener.onProgress(total, chunkIndex);
        }
        if (chunkIndex >= total) {
            return;
        }
        writeFirmwareChunk(firmwareChunks[chunkIndex]);
    }

    /**
     * Both log helpers write to ErrorLogger under "B", with "FR" for incoming data and "TO" for
     * outgoing data.
     */
    public void logReceived(String message) {
        ErrorLogger.getInstance().logEntry("B","FR",message);
    }

    public void logOutgoing(String message) {
        // When BleDeviceManager reports no connection, the entry gets the prefix "not connected "
        // but is still recorded.
        if (!BleDeviceManager.getInstance().isConnected()){
            String prefix = "not connected ";
            message = prefix+message;
            ErrorLogger.getInstance().logEntry("B","TO",message);
        }else {
            ErrorLogger.getInstance().logEntry("B","TO",message);
        }
    }

    @Override
    public void reset() {
        // The base reset does nothing. Only pendingMessages is cleared; the firmware state and the
        // characteristic queue stay as they are.
        super.reset();
        pendingMessages.clear();
    }

    @Override
    public void requestBatteryLevel() {
        // Only queues the battery read. It runs when a later callback advances the queue, not
        // immediately.
        queueBatteryLevel(gatt);
    }

    @Override
    public String getDeviceAddress() {
        return lastReceived;
    }

    @Override
    public void onDeviceConnected(BluetoothGatt gatt) {
        Log.d(BOARD_LOG_TAG, "onDeviceConnected:");
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        // Replaces the gatt field with the connection that reported, so later writes go to it. The
        // status argument is not checked.
        this.gatt = gatt;
        descriptorWriteCount = 0;
        Log.d(BOARD_LOG_TAG, "onServicesDiscovered: ");

        boolean versionFound = false;
        Log.d(BOARD_LOG_TAG, "onServicesDiscovered: servicefound = " + gatt.getServices().size());
        // Whether the version read is queued before or after the battery read depends on the order
        // in which the services are listed.
        for (BluetoothGattService gattService : gatt.getServices()) {
            if (gattService.getUuid().equals(VERSION_SERVICE_UUID2)) {
                queueVersionRead(gatt);
                versionFound = true;
            } else {
                if (gattService.getUuid().equals(BATTERY_SERVICE_UUID)) {
                    queueBatteryLevel(gatt);
                }
            }
        }
        if (!versionFound) {
            List<BluetoothGattService> servicesList = gatt.getServices();
            Log.d(BOARD_LOG_TAG, "onServicesDiscovered: servicefound = " + servicesList.size());
        }

        // Starts the queue only if something was queued. With neither service present, no read
        // happens.
        if (pendingCharacteristics.size() > 0) {
            processNextCharacteristic();
        }
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        Log.d(BOARD_LOG_TAG, "onCharacteristicRead:  = " + characteristic.getUuid());

        // Every read is logged first and then routed by UUID to one of four cases: battery level,
        // firmware version, board config, or a generic data broadcast.
        byte[] data = characteristic.getValue();
        Log.d(BOARD_LOG_TAG, "COMMAND RECEIVED: " + new String(data));
        logReceived("char = "+characteristic.getUuid()+"  value = "+new String(characteristic.getValue()));
        if (characteristic.getUuid().equals(BATTERY_LEVEL_UUID)) {
            //Read battery level
            Integer batteryLevel = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
            if (batteryLevel!=null) {
                updateBatteryLevel(batteryLevel);
            }
        } else if (characteristic.getUuid().equals(FIRMWARE_VERSION_UUID)) {
            byte[] value = characteristic.getValue();
            Log.d(BOARD_LOG_TAG, "onCharacteristicRead: firmware version data = " + Arrays.toString(value));
            final Intent intent = new Intent("com.selmetec.boardversion");
            // The firmware version is broadcast as the raw byte array, whereas the board config
            // below is broadcast as a string.
            intent.putExtra("com.nordicsemi.nrfUART.EXTRA_DATA", value);
            LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent);
        } else if (characteristic.getUuid().equals(BOARD_CONFIG_UUID)) {
            byte[] value = characteristic.getValue();
            final Intent intent = new Intent("selmetec.boardconfig");
            intent.putExtra("com.nordicsemi.nrfUART.EXTRA_DATA", new String(value));
            LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent);
        } else {
            byte[] message = characteristic.getValue();
            Log.d(BOARD_LOG_TAG, "onCharacteristicRead: " + new String(message));
            if (message != null) {
                broadcastCharacteristic("com.nordicsemi.nrfUART.ACTION_DATA_AVAILABLE", characteristic);
            }
        }
        // A completed read is step one for the head. This call, made while readHead still points
        // at that head, now writes its descriptor and removes it from the queue.
        if (pendingCharacteristics.size() > 0) {
            processNextCharacteristic();
        }
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        Log.d(BOARD_LOG_TAG, "onCharacteristicWrite:  = " + characteristic.getUuid());

        // A successful completion on this characteristic advances the firmware index; a failed
        // one sends the same chunk again.
        if (characteristic.getUuid().equals(WRITE_CHARACTERISTIC_UUID)) {
            // There is no retry limit, so a chunk that keeps failing is resent after every failed
            // completion.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                chunkIndex++;
            }
            sendNextChunk();
        } else {
            // Any other completed write is announced with a data-written broadcast. It also frees
            // the single GATT operation slot, which is why a chunk that was refused earlier is
            // tried again here.
            sendBroadcastAction("com.nordicsemi.nrfUART.DATA_WRITEN");
            if (chunkRefused) {
                writeFirmwareChunk(firmwareChunks[chunkIndex]);
            }
        }
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        // Values are decoded with the platform default charset for logging and broadcasts.
        byte[] message = characteristic.getValue();
        logReceived("NEOZ BLE-> FROM Board -> " + new String(message));
        Log.d(BOARD_LOG_TAG, "onCharacteristicChanged:  = " + new String(message));
        if (characteristic.getUuid().equals(VERSION_CHARACTERISTIC_UUID)) {
            Intent intent = new Intent("on.move.action");
            intent.putExtra("com.nordicsemi.nrfUART.EXTRA_DATA", new String(message));
            LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent);
        } else {
            if (characteristic.getUuid().equals(MOVE_DATA_UUID)) {
                broadcastMoveData(message, characteristic);
            } else {
                Log.d(BOARD_LOG_TAG, "COMMAND RECEIVED: " + new String(message));
                String txt = new String(message);
                // Either a "1#" prefix or an address shape counts as an address reply. For
                // example, "1#AA:BB:CC:DD:EE:FF*" is stored as "AA:BB:CC:DD:EE:FF" and queues a
                // firmware-version read.
                if (txt.startsWith("1#") || isDeviceAddress(txt)) {
                    String deviceId = stripProtocolMarkers(txt);
                    lastReceived = deviceId;
                    queueFirmwareVersionRead(gatt);
                }
                // The raw value is broadcast in every case of this branch, whether or not it held
                // an address.
                broadcastCharacteristic("com.nordicsemi.nrfUART.ACTION_DATA_AVAILABLE", characteristic);
            }
        }
        // This also starts the firmware-version read that may have been queued just above.
        if (pendingCharacteristics.size() > 0) {
            processNextCharacteristic();
        }
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        Log.d(BOARD_LOG_TAG, "onDescriptorWrite:  uuid = " + descriptor.getUuid() + " status = " + status + " queue size = " + pendingCharacteristics.size());
        // The queue advances before the counter and the UUID check, so the next queued operation
        // is already issued before "1#*" is handed to BleDeviceManager.
        if (pendingCharacteristics.size() > 0) {
            processNextCharacteristic();
        }
        descriptorWriteCount++;
        Log.d(BOARD_LOG_TAG, "onDescriptorWrite: mCnt = " + descriptorWriteCount);
        // The UUID is compared as a lowercase string, which is the form UUID.toString produces.
        // The board's replies starting with "1#" are handled in onCharacteristicChanged.
        if ("6e400003-b5a3-f393-e0a9-e50e24dcca9e".equals(descriptor.getCharacteristic().getUuid().toString())) {
            sendBroadcastAction("com.nordicsemi.nrfUART.DESCRIPTOR_WRITEN");
            sendSwapCommand("1#*");
            descriptorWriteCount = 0;
        }

    }

    @Override
    public void onDisconnected(BluetoothGatt gatt) {

    }

    /**
     * Expects an attached connection. The board config is read from the buzzer service and
     * broadcast as "selmetec.boardconfig" by onCharacteristicRead. processNextCharacteristic runs
     * the head of the queue, which is this entry only if the queue was empty.
     */
    @Override
    public void onReady() {
        super.onReady();

        BluetoothGattService gattService = gatt.getService(BUZZER_SERVICE_UUID);
        if (gattService == null) {
            return;
        }

        BluetoothGattCharacteristic gattCharacteristic = gattService.getCharacteristic(BOARD_CONFIG_UUID);
        if (gattCharacteristic == null) {
            return;
        }

        pendingCharacteristics.add(gattCharacteristic);
        // No size check is needed because the add just above leaves the queue non-empty.
        processNextCharacteristic();

    }

    @Override
    public void writeBuzzerData(String board_config) {
        // The base version does nothing. The string goes to the buzzer characteristic as
        // default-charset bytes, and a missing service or characteristic makes the call a no-op.
        super.writeBuzzerData(board_config);
        final BluetoothGattService gattService = gatt.getService(BUZZER_SERVICE_UUID);
        if (gattService == null) {
            return;
        }
        Log.d(BOARD_LOG_TAG, "version service supported");
        BluetoothGattCharacteristic gattCharacteristic = gattService.getCharacteristic(BUZZER_CHARACTERISTIC_UUID);
        if (gattCharacteristic == null) {
            return;
        }
        logOutgoing("buzzer data  = " + board_config);
        gattCharacteristic.setValue(board_config.getBytes());
        boolean status = gatt.writeCharacteristic(gattCharacteristic);
        Log.d(BOARD_LOG_TAG, "write path status: status =" + status);
    }

    @Override
    public void sendSwapCommand(String command) {
        Log.d(BOARD_LOG_TAG, "sendSwapCommand: command = " + command);
        // The command is only passed to BleDeviceManager.enqueueWrite. This class does not write
        // it to a characteristic itself.
        BleDeviceManager.getInstance().enqueueWrite(command);
    }

    @Override
    public void onBoardResponse(String resp) {
    }

    @Override
    public void writeSpeedConfig(String speed_config) {
        Log.d(BOARD_LOG_TAG, "writeMovePath: blicking path = " + speed_config);
        // The ErrorLogger entry is made before the service check, so it appears even when nothing
        // is written.
        ErrorLogger.getInstance().logEntry("BLE To board->", " boardspeed/", speed_config);
        final BluetoothGattService gattService = gatt.getService(VERSION_SERVICE_UUID2);
        if (gattService == null) {
            return;
        }
        Log.d(BOARD_LOG_TAG, "version service supported");
        BluetoothGattCharacteristic gattCharacteristic = gattService.getCharacteristic(SPEED_CONFIG_UUID);
        if (gattCharacteristic == null) {
            return;
        }
        logOutgoing("speed config data  = " + speed_config);
        gattCharacteristic.setValue(speed_config.getBytes());
        boolean status = gatt.writeCharacteristic(gattCharacteristic);
        Log.d(BOARD_LOG_TAG, "write path status: status =" + status);
    }
}
