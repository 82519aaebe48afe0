/*
 * Drives a BLE connection to the board as a GattHandler subclass held in a lazily created
 * singleton. Notifications are sorted by characteristic into status broadcasts, command-response
 * handling and other data broadcasts. Reads and writes go to board services through the shared
 * gatt field, and a firmware image is uploaded chunk by chunk. Reads wait in the inherited
 * pendingCharacteristics list and start one at a time; the notify, read and descriptor-write
 * callbacks each start the next queued one, which keeps the chain running. Multi-part commands go
 * out one per ok reply through commandQueue, and every write method relies on gatt being set by
 * onServicesDiscovered first.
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
import com.selmetec.ble.message.ErrorLogger;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.UUID;

public class BoardBleHandler extends GattHandler {

    public static final UUID FIRMWARE_SERVICE_UUID = UUID.fromString("c8659210-af91-4ad3-a995-a58d6fd26145");
    public static final UUID VERSION_CHARACTERISTIC_UUID3 = UUID.fromString("c8659212-af91-4ad3-a995-a58d6fd26145");
    public static final UUID WRITE_CHARACTERISTIC_UUID = UUID.fromString("c8659211-af91-4ad3-a995-a58d6fd26145");

    public static final UUID DEVICE_INFO_SERVICE_UUID = UUID.fromString("0000180A-0000-1000-8000-00805f9b34fb");
    public static final UUID FIRMWARE_REVISION_UUID = UUID.fromString("00002A26-0000-1000-8000-00805f9b34fb");
    public static final UUID HARDWARE_REVISION_UUID = UUID.fromString("00002A27-0000-1000-8000-00805f9b34fb");
    public static final UUID SOFTWARE_REVISION_UUID = UUID.fromString("00002A28-0000-1000-8000-00805f9b34fb");


    public static final UUID LED_SERVICE_UUID = UUID.fromString("3d0869ef-e8a4-4088-9459-5454e16820ac");

    public static final UUID COMMAND_SERVICE_UUID = UUID.fromString("f9664d70-93ff-4cfe-9bfe-b5866aa5bef2");
    public static final UUID COMMAND_RESPONSE_UUID = UUID.fromString("4496994f-2600-4e7e-81d5-e0f7b67ebd48");

    public static final UUID STATUS_UUID = UUID.fromString("777ac5a4-6fa8-474b-841d-091bd57d28c4");
    public static final UUID LED_CHARACTERISTIC_UUID = UUID.fromString("c7d64c44-42f0-11ec-81d3-0242ac130003");

    public static final UUID BUZZER_SERVICE_UUID = UUID.fromString("d804b643-6ce7-4e81-9f8a-ce0f699085eb");
    public static final UUID BUZZER_CHARACTERISTIC_UUID = UUID.fromString("d804b644-6ce7-4e81-9f8a-ce0f699085eb");
    public static final UUID SPEED_CHARACTERISTIC_UUID = UUID.fromString("c7d64c45-42f0-11ec-81d3-0242ac130003");
    public static final UUID WIFI_CHARACTERISTIC_UUID = UUID.fromString("d804b648-6ce7-4e81-9f8a-ce0f699085eb");
    public static final UUID MOVE_CHARACTERISTIC_UUID = UUID.fromString("d804b649-6ce7-4e81-9f8a-ce0f699085eb");
    public static final UUID BOARD_CONFIG_UUID = UUID.fromString("d804b650-6ce7-4e81-9f8a-ce0f699085eb");


    /**
     * Board id taken from an id notification after its protocol markers are stripped; it stays
     * null until such a notification arrives and is what getDeviceAddress returns.
     */
    private String boardId;
    private static final String TAG = "g";
    private static BoardBleHandler instance;
    private final Context context4;
    /**
     * Index of the next firmware chunk to write; reset by writeFirmware and advanced only by a
     * successful chunk write callback.
     */
    private int chunkIndex = 0;
    /**
     * Counts descriptor write callbacks; reset to 0 on service discovery and after the matching
     * descriptor in onDescriptorWrite, and otherwise only logged.
     */
    private int descriptorWriteCount = 0;
    private byte[][] firmwareChunks;
    /**
     * May be null; sendNextPacket checks it before reporting progress.
     */
    private FirmwareBleHandler.ProgressListener progressListener;
    /**
     * Commands still waiting for the board's ok reply; the head is sent on each ok, and the queue
     * is cleared on connect, disconnect and reset.
     */
    private Queue<String> commandQueue = new LinkedList<>();

    public BoardBleHandler(Context context) {
        this.context4 = context;
    }

    /**
     * 0 passes through: 0 stays 0, 15 becomes 5, and 21 stays 21.
     */
    private void broadcastBatteryLevel(int battery) {
        // Low non-zero readings are reported as 5
        if (battery > 0 && battery < 21) {
            battery = 5;
        }

        // Stored in the inherited batteryLevel field after the adjustment, so readers of that
        // field see the same value as the broadcast.
        batteryLevel = battery;
        Intent intent = new Intent("com.selmetec.batterylevel");
        intent.putExtra("com.nordicsemi.nrfUART.EXTRA_DATA", battery);
        LocalBroadcastManager.getInstance(context4).sendBroadcast(intent);
    }

    /**
     * The Context of the first call is kept; later calls return the same instance and ignore their
     * argument.
     */
    public static GattHandler getInstance(Context context) {
        if (instance == null) {
            instance = new BoardBleHandler(context);
        }
        return instance;
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {

        // Each new String(data) below turns the notified bytes into text with the platform default
        // charset.
        byte[] data = characteristic.getValue();

        Log.d(TAG, "onCharacteristicChanged:  = " + new String(data));
        // A status notification marks the connection as live before its text is broadcast as
        // com.selmetec.boardstatus.
        if (characteristic.getUuid().equals(STATUS_UUID)) {
            connected = true;
            Intent intent = new Intent("com.selmetec.boardstatus");
            intent.putExtra("com.nordicsemi.nrfUART.EXTRA_DATA", new String(data));
            LocalBroadcastManager.getInstance(context4).sendBroadcast(intent);
        } else if (characteristic.getUuid().equals(COMMAND_RESPONSE_UUID)) {
            Log.d(TAG, "COMMAND RECEIVED: " + new String(data));
            // An "ok" acknowledges the last command; send the next queued one if any
            if ("ok".equalsIgnoreCase(new String(data))) {
                // Example: after writeCommand("a|b|c") the queue holds b and c, so the first ok
                // sends "b|", the second sends "c|", and the third finds the queue empty.
                if (commandQueue.size() > 0) {
                    String cmd = commandQueue.remove();
                    writeToBoard(cmd + "|");
                } else {
                    commandQueue.clear();
                    // With nothing left to send, the ok itself is broadcast as on.move.action, the
                    // same action used for every non-ok reply.
                    broadcastMove(data, characteristic);
                }
            } else {
                broadcastMove(data, characteristic);
            }
        } else {
            Log.d(TAG, "COMMAND RECEIVED: " + new String(data));

            String board = new String(data);
            // The board announces its id either with a "1#" prefix or as a MAC address
            if (board.startsWith("1#") || isMacAddress(board)) {
                boardId = stripProtocolMarkers(board);
                // Only adds the version characteristic to the pending queue; the check at the end
                // of this method starts the read.
                queueVersionRead2(gatt);
            }
            broadcastCharacteristic("com.nordicsemi.nrfUART.ACTION_DATA_AVAILABLE", characteristic);

        }
        // The read queue advances after every notification, whatever its characteristic.
        if (pendingCharacteristics.size() > 0) {
            processNextCharacteristic();

        }
    }

    private boolean isMacAddress(String input) {

        // Any 17-character text containing a colon passes, which covers the six-pair form
        // AA:BB:CC:DD:EE:FF (17 characters).
        return input.length() == 17 && input.contains(":");
    }

    private void broadcastMove(byte[] data, BluetoothGattCharacteristic characteristic) {
        // The characteristic argument is not used; only the data text goes into the broadcast.
        Intent intent = new Intent("on.move.action");
        intent.putExtra("com.nordicsemi.nrfUART.EXTRA_DATA", new String(data));
        LocalBroadcastManager.getInstance(context4).sendBroadcast(intent);
    }

    private void writeChunk(byte[] chunk) {
        // Precondition: the firmware service and its write characteristic must exist on the
        // device, since neither lookup result is checked before use.
        BluetoothGattService dfuService = getFirmwareService();
        BluetoothGattCharacteristic dfuCharacteristic = dfuService.getCharacteristic(WRITE_CHARACTERISTIC_UUID);
        dfuCharacteristic.setValue(chunk);
        boolean status = gatt.writeCharacteristic(dfuCharacteristic);
        Log.d(TAG, "writeAgain: status =" + status);
    }

    @Override
    public void onCommand(String led) {
        Log.d(TAG, "WRITE COMMAND:  led = " + led);

        if (led != null) {
            BluetoothGattService configControlService;
            // Returns silently when the LED service or characteristic is missing; the write result
            // is only logged, so callers get no failure signal.
            if ((configControlService = gatt.getService(LED_SERVICE_UUID)) == null) {
                return;
            }

            Log.d(TAG, "version service supported");
            BluetoothGattCharacteristic configChar;
            if ((configChar = configControlService.getCharacteristic(LED_CHARACTERISTIC_UUID)) == null) {
                return;
            }

            logStatus("solidled data  = " + led);

            configChar.setValue(led.getBytes());
            boolean status = gatt.writeCharacteristic(configChar);

            Log.d(TAG, "write path status: status =" + status);

        }
    }

    private void writeToBoard(String path) {
        BluetoothGattService configControlService;
        // Uses the inherited version service and path characteristic constants; queued command
        // text from writeCommand and the ok handler, and path data from writePathData, all go
        // through here.
        if ((configControlService = gatt.getService(VERSION_SERVICE_UUID)) == null) {
            return;
        }

        Log.d(TAG, "version service supported");
        BluetoothGattCharacteristic configChar;
        if ((configChar = configControlService.getCharacteristic(PATH_CHARACTERISTIC_UUID)) == null) {
            return;
        }

        logStatus("movepath data  = " + path);

        configChar.setValue(path.getBytes());
        boolean status = gatt.writeCharacteristic(configChar);

        Log.d(TAG, "write path status: status =" + status);

    }

    @Override
    public void onBoardResponse(String str) {
        Log.d(TAG, "WRITE COMMAND: info led = " + str);
        // Each info write is also recorded in ErrorLogger before the service lookup, so the entry
        // appears even if the write never happens.
        ErrorLogger.getInstance().logEntry("BLE To board->", " infoled/ ", str.toString());
        BluetoothGattService configControlService;
        if ((configControlService = gatt.getService(LED_SERVICE_UUID)) == null) {
            return;
        }

        Log.d(TAG, "version service supported");
        BluetoothGattCharacteristic configChar;
        if ((configChar = configControlService.getCharacteristic(LED_CHARACTERISTIC_UUID)) == null) {
            return;
        }

        logStatus("infoled data  = " + str);

        configChar.setValue(str.getBytes());
        boolean status = gatt.writeCharacteristic(configChar);

        Log.d(TAG, "write path status: status =" + status);
    }

    @Override
    public void writePathData(String path) {
        // The base class handles the path first, then the same text is written to the path
        // characteristic unchanged, with no splitting or queueing.
        super.writePathData(path);
        writeToBoard(path);
    }

    @Override
    public void writePath(String path) {
        //ignore
    }

    @Override
    public void writeCommand(String path) {
        Log.d(TAG, "WRITE COMMAND  path = " + path);
        if (path != null && path.length() > 0) {
            // Splits on literal pipe characters; String.split drops trailing empty pieces, so
            // "a|b|" gives a and b.
            String commands[] = path.split("\\|");
            // Checked before adding: a non-empty queue means a command is already out and waiting
            // for its ok.
            boolean waiting = !commandQueue.isEmpty();
            commandQueue.addAll(Arrays.asList(commands));
            if (waiting) {
                // The new commands follow the waiting ones on later "ok"s from the board
                return;
            }
            // Send the first command now; the rest follow on each "ok" from the board
            if (commandQueue.size() > 1) {
                // The first command gets its pipe back, e.g. "a|b" sends "a|" and leaves b queued.
                path = commandQueue.remove() + "|";
            } else {
                // A single command is sent exactly as the caller wrote it, so "a" goes out as "a"
                // and "a|" as "a|", and nothing stays queued.
                commandQueue.clear();
            }
            writeToBoard(path);
        }
    }

    /**
     * Does nothing here; commands reach the board only through writeCommand.
     */
    @Override
    public void enqueueCommand(String path) {
    }

    @Override
    public void writeWifiDetails(String ssid, String pass) {
        super.writeWifiDetails(ssid, pass);
        BluetoothGattService configControlService;
        if ((configControlService = gatt.getService(FIRMWARE_SERVICE_UUID)) == null) {
            return;
        }

        Log.d(TAG, "version service supported");
        BluetoothGattCharacteristic configChar;
        if ((configChar = configControlService.getCharacteristic(WIFI_CHARACTERISTIC_UUID)) == null) {
            return;
        }
        // SSID and password are joined with a comma, e.g. home and abc become home,abc; the log
        // line below masks the password.
        String wifiData = ssid + "," + pass;

        logStatus("wifi detail = " + ssid + ",***");

        configChar.setValue(wifiData.getBytes());
        boolean status = gatt.writeCharacteristic(configChar);

        Log.d(TAG, "write path status: status =" + status);
    }

    @Override
    public void onDeviceConnected(BluetoothGatt gatt) {
        Log.d(TAG, "onDeviceConnected:");
        // Clearing the queue here and on disconnect and reset keeps an ok from a new session from
        // releasing commands left over from an earlier one.
        commandQueue.clear();
    }

    @Override
    public void onDisconnected(BluetoothGatt gatt) {
        commandQueue.clear();
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {

        // Every write method later uses this stored gatt, so none of them work before discovery.
        this.gatt = gatt;

        descriptorWriteCount = 0;
        boolean check = false;
        Log.d(TAG, "onServicesDiscovered: ");
        List<BluetoothGattService> servicefound = gatt.getServices();
        Log.d(TAG, "onServicesDiscovered: servicefound = " + servicefound.size());

        // The LED service queues version and config reads and sets check; the inherited battery
        // service constant queues a battery read, and other services are ignored.
        for (BluetoothGattService service : servicefound) {
            if (service.getUuid().equals(LED_SERVICE_UUID)) {
                queueVersionRead(gatt);
                queueConfigRead(gatt);
                check = true;

            } else if (service.getUuid().equals(BATTERY_SERVICE_UUID)) {
                queueBatteryLevel(gatt);

            }

        }
        if (!check) {
            servicefound = gatt.getServices();
            Log.d(TAG, "onServicesDiscovered: servicefound = " + servicefound.size());
        }

        // Starts the first queued read; later ones follow from the read, notify and descriptor
        // callbacks.
        if (pendingCharacteristics.size() > 0) {
            processNextCharacteristic();
        }
    }

    /**
     * After the base setup, the board config read is queued and started; onCharacteristicRead
     * broadcasts its value as selmetec.boardconfig.
     */
    @Override
    public void onReady() {
        super.onReady();
        BluetoothGattService configControlService;
        if ((configControlService = gatt.getService(BUZZER_SERVICE_UUID)) == null) {
            return;
        }
        BluetoothGattCharacteristic config;
        if ((config = configControlService.getCharacteristic(BOARD_CONFIG_UUID)) == null) {
            return;
        }
        pendingCharacteristics.add(config);
        processNextCharacteristic();

    }

    @Override
    public void reset() {
        super.reset();
        commandQueue.clear();
    }

    @Override
    public void writeBuzzerData(String led) {
        // The base class is called first; the buzzer text then goes to the buzzer characteristic
        // as default-charset bytes.
        super.writeBuzzerData(led);

        BluetoothGattService configControlService;
        if ((configControlService = gatt.getService(BUZZER_SERVICE_UUID)) == null) {
            return;
        }

        Log.d(TAG, "version service supported");
        BluetoothGattCharacteristic configChar;
        if ((configChar = configControlService.getCharacteristic(BUZZER_CHARACTERISTIC_UUID)) == null) {
            return;
        }

        logStatus("buzzer data  = " + led);

        configChar.setValue(led.getBytes());
        boolean status = gatt.writeCharacteristic(configChar);

        Log.d(TAG, "write path status: status =" + status);

    }

    @Override
    public void requestBatteryLevel() {
        queueBatteryLevel(gatt);
    }

    @Override
    public String getDeviceAddress() {
        // Null until an id notification has been seen; unlike the firmware handler, there is no
        // fallback to the device address.
        return boardId;
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        Log.d(TAG, "onCharacteristicRead:  = " + characteristic.getUuid());

        byte[] data = characteristic.getValue();
        // A read with no value still advances the queue, so one empty read does not stall the
        // reads behind it.
        if (data == null) {
            Log.d(TAG, "onCharacteristicRead: no value, status = " + status);
            if (pendingCharacteristics.size() > 0) {
                processNextCharacteristic();
            }
            return;
        }
        Log.d(TAG, "COMMAND RECEIVED: " + new String(data));
        if (characteristic.getUuid().equals(BATTERY_LEVEL_UUID)) {
            // Read as an unsigned byte at offset 0, so values run from 0 to 255; getIntValue gives
            // null when the value is too short, and then nothing is broadcast.
            Integer battery = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
            if (battery != null) {
                broadcastBatteryLevel(battery);
            }
        } else if (characteristic.getUuid().equals(VERSION_CHARACTERISTIC_UUID3)) {
            byte[] fdata = characteristic.getValue();
            Log.d(TAG, "onCharacteristicRead: firmware version data = " + Arrays.toString(fdata));
            Intent intent = new Intent("com.selmetec.boardversion");
            // The version goes out as the raw byte array, not as text, unlike the config broadcast
            // below.
            intent.putExtra("com.nordicsemi.nrfUART.EXTRA_DATA", fdata);
            LocalBroadcastManager.getInstance(context4).sendBroadcast(intent);
        } else if (characteristic.getUuid().equals(BOARD_CONFIG_UUID)) {
            byte[] fdata = characteristic.getValue();
            Intent intent = new Intent("selmetec.boardconfig");
            intent.putExtra("com.nordicsemi.nrfUART.EXTRA_DATA", new String(fdata));
            LocalBroadcastManager.getInstance(context4).sendBroadcast(intent);
        } else {
            byte[] fdata = characteristic.getValue();
            Log.d(TAG, "onCharacteristicRead: " + new String(fdata));
            if (fdata != null)
                broadcastCharacteristic("com.nordicsemi.nrfUART.ACTION_DATA_AVAILABLE", characteristic);
        }
        // Each read result, whatever its characteristic, starts the next queued read.
        if (pendingCharacteristics.size() > 0) {
            processNextCharacteristic();
        }
    }


    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        Log.d(TAG, "onCharacteristicWrite:  = " + characteristic.getUuid());

        // Each successful chunk write advances the index and sends the next chunk, so these
        // callbacks drive the upload.
        if (characteristic.getUuid().equals(WRITE_CHARACTERISTIC_UUID)) {
            // A failed chunk stops the upload: chunkIndex stays on that chunk, and no further
            // chunk or progress call follows.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                Log.e(TAG, "onCharacteristicWrite: chunk " + chunkIndex + " failed, status = " + status);
                return;
            }
            chunkIndex++;
            sendNextPacket();
        } else {
            // Writes to any other characteristic, such as LED, buzzer or path writes, are reported
            // as DATA_WRITEN.
            sendBroadcastAction("com.nordicsemi.nrfUART.DATA_WRITEN");
        }
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        Log.d(TAG, "onDescriptorWrite:  uuid = " + descriptor.getUuid() + " status = " + status + " queue size = " + pendingCharacteristics.size());

        // The pending queue advances first, since a descriptor write also ends a GATT operation.
        if (pendingCharacteristics.size() > 0) {
            processNextCharacteristic();
        }

        descriptorWriteCount++;
        Log.d(TAG, "onDescriptorWrite: mCnt = " + descriptorWriteCount);


        // UUID.toString gives lowercase hex, so this lowercase literal matches; for that
        // characteristic the handler broadcasts DESCRIPTOR_WRITEN and sends 1#* through
        // BleDeviceManager.
        if ("6e400003-b5a3-f393-e0a9-e50e24dcca9e".equals(descriptor.getCharacteristic().getUuid().toString())) {
            sendBroadcastAction("com.nordicsemi.nrfUART.DESCRIPTOR_WRITEN");
            sendSwapCommand("1#*");

            descriptorWriteCount = 0;

        }
    }

    @Override
    public void writeSpeedConfig(String path) {
        Log.d(TAG, "writeMovePath: blicking path = " + path);

        // Every speed write is logged to ErrorLogger before the service lookup, even if the lookup
        // then fails.
        ErrorLogger.getInstance().logEntry("BLE To board->", " boardspeed/", path);
        BluetoothGattService configControlService;
        // The speed characteristic sits in the LED service, so a board without that service gets
        // no speed write.
        if ((configControlService = gatt.getService(LED_SERVICE_UUID)) == null) {
            return;
        }

        Log.d(TAG, "version service supported");
        BluetoothGattCharacteristic configChar;
        if ((configChar = configControlService.getCharacteristic(SPEED_CHARACTERISTIC_UUID)) == null) {
            return;
        }

        logStatus("speed config data  = " + path);

        configChar.setValue(path.getBytes());
        boolean status = gatt.writeCharacteristic(configChar);

        Log.d(TAG, "write path status: status =" + status);

    }

    @Override
    public void sendSwapCommand(String string) {
        Log.d(TAG, "sendSwapCommand: command = " + string);
        BleDeviceManager.getInstance().enqueueWrite(string);
    }

    public void logStatus(String status) {
        status = "Sqf-status -> " + status;
        // Both branches log an entry; the only difference is the not connected prefix, so buzzer
        // data = x becomes not connected Sqf-status -> buzzer data = x when BleDeviceManager
        // reports no connection.
        if (BleDeviceManager.getInstance().isConnected()) {
            ErrorLogger.getInstance().logEntry("B", "TO", status);
        } else {
            status = "not connected " + status;
            ErrorLogger.getInstance().logEntry("B", "TO", status);
        }
    }

    void queueVersionRead2(BluetoothGatt gatt) {
        BluetoothGattService versionService;
        // Does nothing if the firmware service or its version characteristic is missing.
        if ((versionService = gatt.getService(FIRMWARE_SERVICE_UUID)) == null) {
            return;
        }
        BluetoothGattCharacteristic version;
        if ((version = versionService.getCharacteristic(VERSION_CHARACTERISTIC_UUID3)) == null) {
            return;
        }
        pendingCharacteristics.add(version);
    }


    @Override
    public void writeFirmware(byte[][] packets, FirmwareBleHandler.ProgressListener listener) {
        // Logs the previous chunkIndex before the reset; packets must not be null, since its
        // length is read here.
        Log.d(TAG, "writeFirmwaretoPro: start writing ISZE = " + chunkIndex + " bytes = " + packets.length);

        chunkIndex = 0;
        firmwareChunks = packets;
        progressListener = listener;
        // Writes chunk 0 now; later chunks are sent from onCharacteristicWrite, so the log line
        // after this runs before the upload finishes.
        sendNextPacket();

        Log.d(TAG, "writeFirmwaretoPro: writing done");
    }

    // Sends the current chunk; the next one follows from onCharacteristicWrite
    void sendNextPacket() {
        // firmwareChunks must already be set by writeFirmware. Progress is reported before
        // each write and once at the end; with 2 chunks the listener sees (2,0), (2,1), (2,2), and
        // the last call writes nothing.
        int total = firmwareChunks.length;
        Log.d(TAG, "sendPackets: total = " + total + " i = " + chunkIndex);
        // Report progress to the listener
        if (progressListener != null) {
            progressListener.onProgress(total, chunkIndex);
        }
        // Once chunkIndex reaches total, only progress is reported; an empty array gives a single
        // (0,0) call and no write.
        if (chunkIndex < total) {
            writeChunk(firmwareChunks[chunkIndex]);
        }
    }

    public BluetoothGattService getFirmwareService() {
        // Null when the connected device does not offer the firmware service.
        return gatt.getService(FIRMWARE_SERVICE_UUID);
    }
}
