/*
 * Drives a board over Android's BluetoothGatt. It writes text to the board's characteristics,
 * reads version, config and battery values, and turns notifications into LocalBroadcastManager
 * intents. onServicesDiscovered stores the gatt and queues the first reads. The read, notify and
 * descriptor callbacks then keep the shared pendingCharacteristics queue moving. Multi-segment
 * commands from writeCommand wait in pendingQueue and are released one segment per "ok"
 * notification. Firmware chunks from writeFirmware advance packetIndex one completed write at a
 * time. pendingQueue is emptied on connect, disconnect and reset.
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

public class BoardGattHandler extends GattHandler {

    private static final String logTag = BoardGattHandler.class.getSimpleName();
    public static final UUID SERVICE_UUID = UUID.fromString("c8659210-af91-4ad3-a995-a58d6fd26145");
    public static final UUID FIRMWARE_CHAR_UUID = UUID.fromString("c8659212-af91-4ad3-a995-a58d6fd26145");
    public static final UUID DATA_WRITE_CHAR_UUID = UUID.fromString("c8659211-af91-4ad3-a995-a58d6fd26145");
    public static final UUID DEVICE_INFO_SERVICE_UUID = UUID.fromString("0000180A-0000-1000-8000-00805f9b34fb");
    public static final UUID FIRMWARE_REVISION_UUID = UUID.fromString("00002A26-0000-1000-8000-00805f9b34fb");
    public static final UUID HARDWARE_REVISION_UUID = UUID.fromString("00002A27-0000-1000-8000-00805f9b34fb");
    public static final UUID SOFTWARE_REVISION_UUID = UUID.fromString("00002A28-0000-1000-8000-00805f9b34fb");
    public static final UUID LED_SERVICE_UUID = UUID.fromString("3d0869ef-e8a4-4088-9459-5454e16820ac");
    public static final UUID MOVE_PATH_CHAR_UUID = UUID.fromString("f9664d70-93ff-4cfe-9bfe-b5866aa5bef2");
    public static final UUID COMMAND_CHAR_UUID = UUID.fromString("4496994f-2600-4e7e-81d5-e0f7b67ebd48");
    public static final UUID BOARD_STATUS_CHAR_UUID = UUID.fromString("777ac5a4-6fa8-474b-841d-091bd57d28c4");
    public static final UUID LED_CHAR_UUID = UUID.fromString("c7d64c44-42f0-11ec-81d3-0242ac130003");
    public static final UUID FEN_CHAR_UUID = UUID.fromString("c7d64c44-42f0-11ec-81d3-0242ac130004");
    public static final UUID BUZZER_SERVICE_UUID = UUID.fromString("d804b643-6ce7-4e81-9f8a-ce0f699085eb");
    public static final UUID BUZZER_CHAR_UUID = UUID.fromString("d804b644-6ce7-4e81-9f8a-ce0f699085eb");
    public static final UUID SPEED_CHAR_UUID = UUID.fromString("c7d64c45-42f0-11ec-81d3-0242ac130003");
    public static final UUID WIFI_CHAR_UUID = UUID.fromString("d804b648-6ce7-4e81-9f8a-ce0f699085eb");
    public static final UUID CONFIG_CHAR_UUID = UUID.fromString("d804b649-6ce7-4e81-9f8a-ce0f699085eb");
    public static final UUID BOARD_CONFIG_CHAR_UUID = UUID.fromString("d804b650-6ce7-4e81-9f8a-ce0f699085eb");
    private static BoardGattHandler instance;
    /**
     * Used only to reach LocalBroadcastManager. It is the context from the first getInstance call,
     * because later calls reuse the same object.
     */
    private final Context context2;
    /**
     * Chunks of the current firmware transfer, replaced on each writeFirmware call.
     */
    private byte[][] firmwareChunks;
    private FirmwareBleHandler.ProgressListener firmwareListener;
    /**
     * Last notification value taken as a device address, after stripProtocolMarkers;
     * getDeviceAddress returns it, and it is null until one arrives.
     */
    private String lastValue;
    /**
     * Index of the next chunk to write; it equals firmwareChunks.length once every chunk has been
     * acknowledged.
     */
    private int packetIndex = 0;
    /**
     * True when the most recent chunk write was refused by writeCharacteristic;
     * onCharacteristicWrite then retries that chunk after the next non-firmware write completes.
     */
    private boolean packetRefused;
    /**
     * Counts descriptor writes since the last discovery or since the last write to the fixed-UUID
     * descriptor; it is only logged.
     */
    private int descriptorCount = 0;
    /**
     * Segments of a writeCommand string that have not been written yet, oldest first.
     */
    private Queue<String> pendingQueue = new LinkedList<>();

    public BoardGattHandler(Context context) {
        this.context2 = context;
    }


    private void updateBatteryLevel(int value) {
        // Readings from 1 to 20 are reported as 5, so 12 becomes 5, while 0, 20 and 21 pass
        // through unchanged; the value is stored and then broadcast.
        if (value > 0 && value < 21) {
            value = 5;
        }
        batteryLevel = value;
        final Intent intent = new Intent("com.selmetec.batterylevel");

        intent.putExtra("com.nordicsemi.nrfUART.EXTRA_DATA", value);
        LocalBroadcastManager.getInstance(context2).sendBroadcast(intent);
    }

    public static GattHandler getInstance(Context context) {
        // Lazy singleton: once an instance exists, the context argument of later calls is ignored.
        if (instance == null) {
            instance = new BoardGattHandler(context);
        }
        return instance;
    }

    private boolean isMacAddress(String value) {
        // Matches any 17-character string that contains at least one colon; nothing else in the
        // string is checked.
        return value.length() == 17 && value.contains(":");
    }

    private void broadcastData(byte[] value, BluetoothGattCharacteristic characteristic) {
        final Intent intent = new Intent("on.move.action");

        // Each notification yields one broadcast on "on.move.action": the raw value as a String.
        intent.putExtra("com.nordicsemi.nrfUART.EXTRA_DATA", new String(value));
        LocalBroadcastManager.getInstance(context2).sendBroadcast(intent);
    }

    private void writePacket(byte[] packetChunk) {

        // Chunks always go to DATA_WRITE_CHAR_UUID under SERVICE_UUID.
        BluetoothGattCharacteristic firmwareCharacteristic = getBoardService().
                getCharacteristic(DATA_WRITE_CHAR_UUID);
        firmwareCharacteristic.setValue(packetChunk);
        // Only a completed write callback on DATA_WRITE_CHAR_UUID advances the packet sequence. A
        // false result here leaves packetIndex where it is, and the packet goes again once the
        // next other write completes.
        final boolean result = gatt.writeCharacteristic(firmwareCharacteristic);
        packetRefused = !result;
        Log.d(logTag, "writeAgain: status =" + result);

    }



    private void writePathData2(String path) {
        // Writes go to the path characteristic of the superclass's config service. When either the
        // service or the characteristic is missing, the method returns without writing; a failed
        // write is only logged.
        final BluetoothGattService version = gatt.getService(GattHandler.CONFIG_SERVICE_UUID);
        if (version == null) {
            return;
        }
        Log.d(logTag, "version service supported");
        final BluetoothGattCharacteristic fenChar = version.getCharacteristic(GattHandler.PATH_CHARACTERISTIC_UUID);
        if (fenChar == null)
            return;
        logFenCommand("movepath data  = " + path);
        fenChar.setValue(path.getBytes());
        Log.d(logTag, "write path status: status =" + gatt.writeCharacteristic(fenChar));
    }


    @Override
    public void onCommand(String command) {
        Log.d(logTag, "WRITE COMMAND:  led = " + command);
        if (command == null) {
            return;
        }
        // Writes the command text to LED_CHAR_UUID, doing nothing when the LED service or
        // characteristic is absent.
        final BluetoothGattService version = gatt.getService(LED_SERVICE_UUID);
        if (version == null) {
            return;
        }
        Log.d(logTag, "version service supported");
        final BluetoothGattCharacteristic fenChar = version.getCharacteristic(LED_CHAR_UUID);
        if (fenChar == null)
            return;
        logFenCommand("solidled data  = " + command);
        fenChar.setValue(command.getBytes());
        Log.d(logTag, "write path status: status =" + gatt.writeCharacteristic(fenChar));
    }

    @Override
    public void writePathData(String path) {
        // The superclass write runs first, and then the same path is also written to the config
        // path characteristic.
        super.writePathData(path);
        writePathData2(path);
    }

    @Override
    public void writeConfigData(String data) {
        final BluetoothGattService version = gatt.getService(GattHandler.CONFIG_SERVICE_UUID);
        if (version == null) {
            return;
        }
        // Config data goes to FEN_CHAR_UUID, looked up under the superclass's config service.
        final BluetoothGattCharacteristic persistentChar = version.getCharacteristic(FEN_CHAR_UUID);
        if (persistentChar == null)
            return;


        Log.d(logTag, "writeFenOnService version service supported");
        logFenCommand("move fen data  = " + data);
        Log.d(logTag, "WRITE COMMAND: " + data);
        persistentChar.setValue(data.getBytes());
        Log.d(logTag, "write fen data  status =" + gatt.writeCharacteristic(persistentChar));

    }

    @Override
    public void writeFirmware(byte[][] packets, FirmwareBleHandler.ProgressListener listener) {

        Log.d(logTag, "writeFirmwaretoPro: start writing ISZE = " + packetIndex + " bytes = " + +packets.length);
        // Starting a transfer replaces any earlier chunks and listener and restarts from index 0.
        // Only the first chunk is written here; onCharacteristicWrite drives the rest, so the
        // "writing done" log means only that the first write was issued.
        this.firmwareChunks = packets;
        this.firmwareListener = listener;
        packetIndex = 0;
        sendNextPacket();
        Log.d(logTag, "writeFirmwaretoPro: writing done");

    }



    @Override
    public void writeCommand(String command) {
        Log.d(logTag, "WRITE COMMAND  path = " + command);
        // Null or empty commands are ignored, and pendingQueue is left untouched.
        if (command == null || command.length() <= 0) {
            return;
        }
        // Only the first "|"-separated segment is written now; the rest follow on each "ok" from the board
        String[] path1 = command.split("\\|");
        // Segments are appended behind any leftovers. For example, "a|b|c" with an empty queue
        // gives [a, b, c]; "a|" is written now and b and c wait for "ok".
        pendingQueue.addAll(Arrays.asList(path1));
        // Leftovers from an earlier command sit at the head, so one of them, not the new first
        // segment, is written now.
        if (pendingQueue.size() > 1) {
            command = pendingQueue.remove() + "|";
        } else {
            // Reached only with an empty queue and a single segment. The command is then written
            // unchanged; since split drops a trailing empty segment, "a|" also lands here and goes
            // out as "a|".
            pendingQueue.clear();
        }
        writePathData2(command);
    }

    @Override
    public void writePath(String path) {

    }

    @Override
    public void enqueueCommand(String command) {

    }

    @Override
    public void writeWifiDetails(String ssid, String credentials) {
        super.writeWifiDetails(ssid, credentials);
        // The superclass write runs first. Then "ssid,credentials" goes to WIFI_CHAR_UUID under
        // SERVICE_UUID; only the SSID is logged.
        final BluetoothGattService version = gatt.getService(SERVICE_UUID);
        if (version == null) {
            return;
        }
        Log.d(logTag, "version service supported");
        final BluetoothGattCharacteristic fenChar = version.getCharacteristic(WIFI_CHAR_UUID);
        if (fenChar == null)
            return;
        final String data = ssid + "," + credentials;
        logFenCommand("wifi detail = " + ssid);
        fenChar.setValue(data.getBytes());
        Log.d(logTag, "write path status: status =" + gatt.writeCharacteristic(fenChar));
    }


    public BluetoothGattService getBoardService() {
        return gatt.getService(SERVICE_UUID);
    }

    void queueFirmwareCharacteristic(BluetoothGatt gatt) {

        // Only adds FIRMWARE_CHAR_UUID to pendingCharacteristics. The caller,
        // onCharacteristicChanged, starts the queue afterwards because it is then non-empty.
        final BluetoothGattService boardinfoService = gatt.getService(SERVICE_UUID);
        if (boardinfoService == null)
            return;
        final BluetoothGattCharacteristic firmwareCharacteristic = boardinfoService
                .getCharacteristic(FIRMWARE_CHAR_UUID);
        if (firmwareCharacteristic == null)
            return;

        pendingCharacteristics.add(firmwareCharacteristic);

    }

    void sendNextPacket() {
        int total = firmwareChunks.length;
        // Progress is reported before each write. For 3 chunks: writes happen at indexes 0, 1 and
        // 2, then onProgress(3, 3) is reported with no write, which marks the end.
        Log.d(logTag, "sendPackets: total = " + total + " i = " + packetIndex);
        if (firmwareListener != null) {
            firmwareListener.onProgress(total, packetIndex);
        }
        if (packetIndex < total) {
            byte[] data = firmwareChunks[packetIndex];
            writePacket(data);
        }
    }


    public void logFenCommand(String data) {
        // Every entry is tagged "FEN-> ", and it is also prefixed "not connected " when
        // BleDeviceManager reports no connection.
        data = "FEN-> " + data;
        if (BleDeviceManager.getInstance().isConnected()) {
            ErrorLogger.getInstance().logEntry("B", "TO", data);
        } else {
            ErrorLogger.getInstance().logEntry("B", "TO", "not connected " + data);
        }
    }

    @Override
    public void reset() {
        super.reset();
        // Drops unsent segments so they are not written after the reset.
        pendingQueue.clear();
    }

    @Override
    public void requestBatteryLevel() {
        queueBatteryLevel(gatt);
    }

    @Override
    public String getDeviceAddress() {


        // Null until a notification that starts with "1#" or looks like a MAC address has been
        // seen.
        return lastValue;
    }


    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        byte[] value = characteristic.getValue();

        if (characteristic.getUuid().equals(BOARD_STATUS_CHAR_UUID)) {
            // A status notification marks the handler connected and is rebroadcast as text on
            // "com.selmetec.boardstatus".
            connected = true;
            Intent broadcastValue = new Intent("com.selmetec.boardstatus");

            broadcastValue.putExtra("com.nordicsemi.nrfUART.EXTRA_DATA", new String(value));

            LocalBroadcastManager.getInstance(context2).sendBroadcast(broadcastValue);
        } else if (characteristic.getUuid().equals(COMMAND_CHAR_UUID)) {
            Log.d(logTag, "COMMAND RECEIVED: " + new String(value));

            // An "ok", in any letter case, releases the next queued segment with a "|" appended.
            // Once the queue is empty, the "ok" itself is broadcast.
            if ("ok".equalsIgnoreCase(new String(value))) {


                if (pendingQueue.size() > 0) {
                    String fen = pendingQueue.remove();
                    fen = fen + "|";
                    writePathData2(fen);
                } else {
                    pendingQueue.clear();
                    broadcastData(value, characteristic);
                }

            } else {
                // Any other reply on the command characteristic is broadcast unchanged.
                broadcastData(value, characteristic);
            }


        } else {
            Log.d(logTag, "COMMAND RECEIVED: " + new String(value));
            String rawValue = new String(value);
            // Such values are kept, stripped of protocol markers, for getDeviceAddress, and they
            // trigger a queued firmware-characteristic read. The original characteristic is still
            // broadcast below.
            if (rawValue.startsWith("1#") || isMacAddress(rawValue)) {
                rawValue = stripProtocolMarkers(rawValue);
                lastValue = rawValue;
                queueFirmwareCharacteristic(gatt);

            }
            broadcastCharacteristic("com.nordicsemi.nrfUART.ACTION_DATA_AVAILABLE", characteristic);
        }
        // Keeps the queued characteristic work going after each notification.
        if (pendingCharacteristics.size() > 0) {
            processNextCharacteristic();
        }
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        Log.d(logTag, "onCharacteristicRead:  = " + characteristic.getUuid());
        byte[] value = characteristic.getValue();
        Log.d(logTag, "COMMAND RECEIVED: " + (value != null ? new String(value) : null));
        if (characteristic.getUuid().equals(BATTERY_LEVEL_UUID)) {
            // The battery level is one unsigned byte at offset 0. getIntValue returns null when
            // the value is too short, and then no update happens.
            Integer value2 = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
            if (value2 != null) {
                updateBatteryLevel(value2);
            }
        } else if (characteristic.getUuid().equals(FIRMWARE_CHAR_UUID)) {
            final byte[] data = characteristic.getValue();
            Log.d(logTag, "onCharacteristicRead: firmware version data = " + Arrays.toString(data));
            final Intent intent = new Intent("com.selmetec.boardversion");

            // The version is broadcast as the raw byte array rather than a String, so receivers
            // must read a byte[] extra.
            intent.putExtra("com.nordicsemi.nrfUART.EXTRA_DATA", data);
            LocalBroadcastManager.getInstance(context2).sendBroadcast(intent);
        } else if (characteristic.getUuid().equals(BOARD_CONFIG_CHAR_UUID)) {
            final byte[] data = characteristic.getValue();
            final Intent intent = new Intent("selmetec.boardconfig");

            // Board config is broadcast as text on "selmetec.boardconfig".
            intent.putExtra("com.nordicsemi.nrfUART.EXTRA_DATA", new String(data));
            LocalBroadcastManager.getInstance(context2).sendBroadcast(intent);
        } else {
            final byte[] data = characteristic.getValue();
            // Reads of other characteristics with a null value are skipped and not broadcast.
            if (data != null) {
                Log.d(logTag, "onCharacteristicRead: " + new String(data));
                broadcastCharacteristic("com.nordicsemi.nrfUART.ACTION_DATA_AVAILABLE", characteristic);
            }
        }
        if (pendingCharacteristics.size() > 0) {
            processNextCharacteristic();
        }
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        Log.d(logTag, "onCharacteristicWrite:  = " + characteristic.getUuid());

        if (characteristic.getUuid().equals(DATA_WRITE_CHAR_UUID)) {


            // A successful write callback on this characteristic moves to the next packet; a
            // failed one sends the same packet again.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                packetIndex++;
            }
            this.sendNextPacket();

        } else {
            // Every other completed write is reported as DATA_WRITEN; a packet that the stack
            // refused while it was pending goes again.
            sendBroadcastAction("com.nordicsemi.nrfUART.DATA_WRITEN");
            if (packetRefused) {
                writePacket(firmwareChunks[packetIndex]);
            }
        }
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {

        Log.d(logTag, "onDescriptorWrite:  uuid = " + descriptor.getUuid() + " status = " + status + " queue size = " + pendingCharacteristics.size());
        // Moves the characteristic queue on after each descriptor write.
        if (pendingCharacteristics.size() > 0) {
            processNextCharacteristic();
        }

        descriptorCount++;
        Log.d(logTag, "onDescriptorWrite: mCnt = " + descriptorCount);
        // Only the descriptor on this fixed characteristic UUID triggers DESCRIPTOR_WRITEN and the
        // "1#*" command, which goes out through sendSwapCommand, and it resets the counter.
        if ("6e400003-b5a3-f393-e0a9-e50e24dcca9e".equals(descriptor.getCharacteristic().getUuid().toString())) {
            sendBroadcastAction("com.nordicsemi.nrfUART.DESCRIPTOR_WRITEN");
            sendSwapCommand("1#*");
            descriptorCount = 0;
        }
    }

    @Override
    public void onDeviceConnected(BluetoothGatt gatt) {
        Log.d(logTag, "onDeviceConnected:");
        pendingQueue.clear();
    }

    @Override
    public void onDisconnected(BluetoothGatt gatt) {
        pendingQueue.clear();
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        // Every later write and lookup in this class uses this stored gatt, so they depend on
        // discovery having run first.
        this.gatt = gatt;
        descriptorCount = 0;


        Log.d(logTag, "onServicesDiscovered: ");
        boolean isSelmeTec = false;
        Log.d(logTag, "onServicesDiscovered: servicefound = " + gatt.getServices().size());
        // Boards with the LED service get version and config reads queued, and a battery service
        // adds a battery read.
        for (final BluetoothGattService gattService : gatt.getServices()) {
            if (gattService.getUuid().equals(LED_SERVICE_UUID)) {
                queueVersionRead(gatt);
                queueConfigRead(gatt);
                isSelmeTec = true;
            } else if (gattService.getUuid().equals(BATTERY_SERVICE_UUID)) {
                queueBatteryLevel(gatt);
            }
        }
        // Boards without the LED service are only logged.
        if (!isSelmeTec) {
            final List<BluetoothGattService> services = gatt.getServices();

            Log.d(logTag, "onServicesDiscovered: servicefound = " + services.size());
        }

        // Starts whatever reads the loop queued.
        if (pendingCharacteristics.size() > 0) {
            processNextCharacteristic();

        }
    }

    @Override
    public void onReady() {
        super.onReady();
        // After the base readiness work, the board config characteristic is looked up under the
        // buzzer service and read through the queue. Without that service or characteristic,
        // nothing more happens.
        BluetoothGattService buzzerService = gatt.getService(BUZZER_SERVICE_UUID);
        if (buzzerService == null) {
            return;
        }
        BluetoothGattCharacteristic characteristic = buzzerService
                .getCharacteristic(BOARD_CONFIG_CHAR_UUID);
        if (characteristic == null)
            return;
        // The board config read lives under the buzzer service. Its result is broadcast as
        // "selmetec.boardconfig" from onCharacteristicRead.
        pendingCharacteristics.add(characteristic);
        processNextCharacteristic();
    }

    @Override
    public void writeBuzzerData(String data) {
        super.writeBuzzerData(data);
        // The superclass write runs first; then the data goes to BUZZER_CHAR_UUID when that
        // service and characteristic exist.
        final BluetoothGattService version = gatt.getService(BUZZER_SERVICE_UUID);
        if (version == null) {
            return;
        }
        Log.d(logTag, "version service supported");
        final BluetoothGattCharacteristic fenChar = version.getCharacteristic(BUZZER_CHAR_UUID);
        if (fenChar == null)
            return;
        logFenCommand("buzzer data  = " + data);
        fenChar.setValue(data.getBytes());
        Log.d(logTag, "write path status: status =" + gatt.writeCharacteristic(fenChar));
    }

    @Override
    public void sendSwapCommand(String command) {

        Log.d(logTag, "sendSwapCommand: command = " + command);
        // Not a GATT write here: the text goes to BleDeviceManager.enqueueWrite.
        BleDeviceManager.getInstance().enqueueWrite(command);

    }

    @Override
    public void writeSpeedConfig(String speed) {
        Log.d(logTag, "writeMovePath: blicking path = " + speed);
        // The ErrorLogger entry is made before the service check, so it appears even when nothing
        // is written.
        ErrorLogger.getInstance().logEntry("BLE To board->", " boardspeed/", speed);
        final BluetoothGattService version = gatt.getService(LED_SERVICE_UUID);
        if (version == null) {
            return;
        }
        Log.d(logTag, "version service supported");
        final BluetoothGattCharacteristic fenChar = version.getCharacteristic(SPEED_CHAR_UUID);
        if (fenChar == null)
            return;
        logFenCommand("speed config data  = " + speed);
        fenChar.setValue(speed.getBytes());
        Log.d(logTag, "write path status: status =" + gatt.writeCharacteristic(fenChar));
    }

    @Override
    public void onBoardResponse(String data) {
        Log.d(logTag, "WRITE COMMAND: info led = " + data);
        // Writes to the same LED characteristic as onCommand, but logs to ErrorLogger first,
        // whether or not the service exists.
        ErrorLogger.getInstance().logEntry("BLE To board->", " infoled/ ", data.toString());
        final BluetoothGattService version = gatt.getService(LED_SERVICE_UUID);
        if (version == null) {
            return;
        }
        Log.d(logTag, "version service supported");
        final BluetoothGattCharacteristic fenChar = version.getCharacteristic(LED_CHAR_UUID);
        if (fenChar == null)
            return;
        logFenCommand("infoled data  = " + data);
        fenChar.setValue(data.getBytes());
        Log.d(logTag, "write path status: status =" + gatt.writeCharacteristic(fenChar));
    }


}
