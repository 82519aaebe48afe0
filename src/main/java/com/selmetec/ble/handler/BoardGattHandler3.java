/*
 * Drives a BLE chess-board connection on top of GattHandler. After service discovery it queues
 * reads and notification enables for the version, config, battery and UART characteristics, and
 * each read, notification or descriptor-write callback calls processNextCharacteristic while
 * pendingCharacteristics is non-empty. Incoming notifications and reads become local broadcasts
 * for board status, moves, version, battery level and generic data, and text exchanged with the
 * board is also recorded through ErrorLogger. Outgoing text is either written directly to a path
 * characteristic on the version service, or wrapped as a QueuedCommand and handed to
 * BleDeviceManager. Firmware upload is a chain: writeFirmware writes packet 0, and each successful
 * write callback advances packetIndex and writes the next packet; the GATT methods rely on the
 * gatt field that onServicesDiscovered stores.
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

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.UUID;

public class  BoardGattHandler3 extends GattHandler {
    private static final String TAG = "h";
    private final Context context;
    public static final UUID SERVICE_UUID  = UUID.fromString("c8659210-af91-4ad3-a995-a58d6fd26145");

    public static final UUID VERSION_CHARACTERISTIC_UUID4 = UUID
            .fromString("c8659212-af91-4ad3-a995-a58d6fd26145");

    public static final UUID WRITE_CHARACTERISTIC_UUID = UUID
            .fromString("c8659211-af91-4ad3-a995-a58d6fd26145");
    private boolean ready;
    /**
     * Replaced with lastColonSuffix(path) on every writeCommand call that has a non-null path.
     */
    private String pathSuffix;
    /**
     * Set from a notification whose text starts with "1#", after stripProtocolMarkers; stays null
     * until such a notification arrives.
     */
    private String boardInfo;

    /**
     * Commands of type 6 and 7 are recorded here as well as handed to BleDeviceManager; type 8
     * from writePath is not recorded.
     */
    private Queue<QueuedCommand> pendingCommands = new LinkedList<>();
    /**
     * Firmware image already split into packets by the caller; packets[packetIndex] is the next
     * one to write.
     */
    private  byte[][] packets;
    private FirmwareBleHandler.ProgressListener progressListener;
    /**
     * Reset by writeFirmware and incremented only after a successful write to
     * WRITE_CHARACTERISTIC_UUID.
     */
    private int packetIndex=0;

    /**
     * Text plus a numeric kind that BleDeviceManager receives; this class uses 6 for
     * enqueueCommand, 7 for sendSwapCommand and 8 for writePath.
     */
    public static class QueuedCommand {
        public String text;
        public int type;

        public QueuedCommand(String text, int type) {
            this.text = text;
            this.type = type;
        }
    }

    /**
     * Counts descriptor-write callbacks; reaching 3 triggers the handshake in onDescriptorWrite
     * and resets it to 0.
     */
    private int descriptorCount = 0;


    private static BoardGattHandler3 instance=null;

    public BoardGattHandler3(Context context) {
        this.context = context;
    }

    /**
     * Also stores the value in the inherited batteryLevel field before broadcasting; 0 and values
     * above 20 pass through unchanged, so 15 is sent as 5 while 0 stays 0.
     */
    private void broadcastBatteryLevel(int value) {
        // Levels from 1 to 20 are reported as 5
        if(value>0 && value<21)
            value=5;
        batteryLevel=value;
        Intent intent = new Intent("com.selmetec.batterylevel");
        intent.putExtra("com.nordicsemi.nrfUART.EXTRA_DATA", value);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
    /**
     * Lazily creates one shared handler; only the Context from the first call is kept, and later
     * calls ignore their argument.
     */
    public static GattHandler getInstance(Context context){
        if(instance==null)
            instance=new BoardGattHandler3(context);
        return instance;
    }



    /**
     * Writes one firmware packet to the board service's write characteristic; the result arrives
     * in onCharacteristicWrite, which decides whether the next packet follows.
     */
    private void writeCurrentPacket(byte[] data){
        BluetoothGattCharacteristic characteristic = getBoardService().getCharacteristic(WRITE_CHARACTERISTIC_UUID);
        characteristic.setValue(data);
        boolean status = gatt.writeCharacteristic(characteristic);
        Log.d(TAG, "writeAgain: status ="+status);
    }

    /**
     * Logs the command, then writes its bytes to ALT_PATH_CHARACTERISTIC_UUID on the version
     * service; a null command, missing service or missing characteristic returns without writing,
     * and the write result is only logged.
     */
    @Override
    public void onCommand(String command) {
        Log.d(TAG, "writeMovePath: solid path = "+command);
        logToBoard(command);
        if(command!=null) {
            BluetoothGattService service = gatt.getService(VERSION_SERVICE_UUID);
            if (service == null)
                return;
            Log.d(TAG, "version service supported");
            BluetoothGattCharacteristic characteristic = service.getCharacteristic(ALT_PATH_CHARACTERISTIC_UUID);
            if (characteristic == null)
                return;
            characteristic.setValue(command.getBytes());
            boolean status = gatt.writeCharacteristic(characteristic);
            Log.d(TAG, "write path status: status =" + status);
        }

    }

    /**
     * Starts an asynchronous upload: only packet 0 is written here, so the second log marks the
     * start, not the end. An empty array writes nothing and reports progress (0, 0).
     */
    @Override
    public void writeFirmware(byte[][] data, FirmwareBleHandler.ProgressListener listener) {
        Log.d(TAG, "writeFirmwaretoPro: start writing ISZE = "+packetIndex+" bytes = "+data.length);
        packets=data;
        progressListener = listener;
        packetIndex=0;
        sendNextPacket();
        Log.d(TAG, "writeFirmwaretoPro: writing done");
    }
    /**
     * Like onCommand, but targets PATH_CHARACTERISTIC_UUID and first records lastColonSuffix(path)
     * in pathSuffix.
     */
    @Override
    public void writeCommand(String path) {
        Log.d(TAG, "writeMovePath: path = "+path);
        logToBoard(path);
        if(path!=null) {
            pathSuffix=lastColonSuffix(path);
            BluetoothGattService service = gatt.getService(VERSION_SERVICE_UUID);
            if (service == null)
                return;
            Log.d(TAG, "version service supported");
            BluetoothGattCharacteristic characteristic = service.getCharacteristic(PATH_CHARACTERISTIC_UUID);
            if (characteristic == null)
                return;
            characteristic.setValue(path.getBytes());
            boolean status = gatt.writeCharacteristic(characteristic);
            Log.d(TAG, "write path status: status =" + status);
        }

    }

    /**
     * Does not touch GATT directly; the command goes to BleDeviceManager as type 8.
     */
    @Override
    public void writePath(String command) {
        QueuedCommand q = new QueuedCommand(command,8);
        BleDeviceManager.getInstance().enqueueSwapData(q);
    }

    @Override
    public void onBoardResponse(String response) {

    }

    @Override
    public void enqueueCommand(String command) {
        QueuedCommand q = new QueuedCommand(command,6);
        pendingCommands.add(q);
        BleDeviceManager.getInstance().enqueueSwapData(q);
    }

    /**
     * Queues the UART TX characteristic for processNextCharacteristic instead of enabling it here;
     * if the UART service or TX characteristic is missing it broadcasts
     * DEVICE_DOES_NOT_SUPPORT_UART and queues nothing.
     */
    public void enableTxNotification() {
        BluetoothGattService RxService = gatt.getService(UartService.UART_SERVICE_UUID);
        if (RxService == null) {
            sendBroadcastAction("com.nordicsemi.nrfUART.DEVICE_DOES_NOT_SUPPORT_UART");
            return;
        }
        BluetoothGattCharacteristic TxChar = RxService.getCharacteristic(UartService.UART_TX_UUID);
        if (TxChar == null) {
            logToBoard("Tx charateristic not found!");
            sendBroadcastAction("com.nordicsemi.nrfUART.DEVICE_DOES_NOT_SUPPORT_UART");
            return;
        }
        Log.d(TAG, "enableTXNotification:");
        pendingCharacteristics.add(TxChar);

    }

    public BluetoothGattService getBoardService() {
        return gatt.getService(SERVICE_UUID);
    }

    /**
     * Queues VERSION_CHARACTERISTIC_UUID4 from the board service once the board has sent its "1#"
     * message; it uses the gatt parameter, not the field.
     */
    void enableVersionNotification(BluetoothGatt gatt) {
        BluetoothGattService versionService = gatt.getService(SERVICE_UUID);
        if (versionService == null)
            return;
        BluetoothGattCharacteristic changeCharacteristic = versionService.getCharacteristic(VERSION_CHARACTERISTIC_UUID4);
        if (changeCharacteristic == null)
            return;
        pendingCharacteristics.add(changeCharacteristic);
    }

    /**
     * Reports progress before each write, so with 3 packets the listener sees index 0, 1 and 2 as
     * writes start and 3 once the last write succeeds, at which point nothing more is sent.
     */
    void sendNextPacket() {
        int total = packets.length;
        Log.d(TAG, "sendPackets: total = "+total+" i = "+packetIndex);
        if (progressListener != null) {
            progressListener.onProgress(total, packetIndex);
        }

        if (packetIndex < total) {
            byte[] data = packets[packetIndex];
            writeCurrentPacket(data);
            return;
        }
    }

    /**
     * Records board-to-phone traffic under origin "FR"; when BleDeviceManager reports no
     * connection the entry is still kept, with "not connected " in front.
     */
    public void logFromBoard(String msg){
        msg = "SWAP-NEO-> "+msg;
        if(BleDeviceManager.getInstance().isConnected()){
            ErrorLogger.getInstance().logEntry("B","FR",msg);
        }
        else {
            msg="not connected "+msg;
            ErrorLogger.getInstance().logEntry("B","FR",msg);
        }
    }

    /**
     * Counterpart of logFromBoard for phone-to-board traffic, recorded under origin "TO".
     */
    public void logToBoard(String msg){
        msg = "SWAP-NEO-> "+msg;
        if(BleDeviceManager.getInstance().isConnected()){
            ErrorLogger.getInstance().logEntry("B","TO",msg);
        }
        else {
            msg="not connected "+msg;
            ErrorLogger.getInstance().logEntry("B","TO",msg);
        }
    }

    /**
     * The result is handled in onCharacteristicRead, which passes it to broadcastBatteryLevel.
     */
    @Override
    public void requestBatteryLevel() {
        queueBatteryLevel(gatt);
    }

    /**
     * Returns boardInfo, the text taken from the board's "1#" notification; null until one has
     * been received.
     */
    @Override
    public String getDeviceAddress() {
        return boardInfo;
    }

    /**
     * Routes each notification by UUID: config data goes out as com.selmetec.boardstatus,
     * version-characteristic data as on.move.action, and anything else as ACTION_DATA_AVAILABLE. A
     * payload from another characteristic starting with "1#" also sets boardInfo and queues the
     * version notification, so the queue step at the end can start it.
     */
    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        final byte[] rxBytes = characteristic.getValue();
        logFromBoard(new String(rxBytes));
        Log.d(TAG, "onCharacteristicChanged:  = "+new String(rxBytes));
        if (characteristic.getUuid().equals(CONFIG_CHARACTERISTIC_UUID)) {
            Intent intent = new Intent("com.selmetec.boardstatus");
            intent.putExtra("com.nordicsemi.nrfUART.EXTRA_DATA", new String(rxBytes));
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
        else if (characteristic.getUuid().equals(VERSION_CHARACTERISTIC_UUID)) {
            Log.d(TAG, "onCharacteristicChanged:  = "+new String(rxBytes));
            Intent intent = new Intent("on.move.action");
            intent.putExtra("com.nordicsemi.nrfUART.EXTRA_DATA", new String(rxBytes));
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
        else {
            String s = new String(rxBytes);
            if(s.startsWith("1#")){
                boardInfo = stripProtocolMarkers(s);
                enableVersionNotification(gatt);
            }
            broadcastCharacteristic("com.nordicsemi.nrfUART.ACTION_DATA_AVAILABLE", characteristic);
        }
        if(pendingCharacteristics.size()>0)
            processNextCharacteristic();

    }





    /**
     * Battery reads are decoded as one unsigned byte at offset 0, VERSION_CHARACTERISTIC_UUID4 is
     * broadcast as raw bytes, and other reads are broadcast only when they carry a value; the
     * pending queue is advanced afterwards in every branch.
     */
    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        Log.d(TAG, "onCharacteristicRead:  = "+ characteristic.getUuid());
        final byte[] rxBytes = characteristic.getValue();
        Log.d(TAG, "onCharacteristicRead: value = "+(rxBytes != null ? new String(rxBytes) : null));
        if(characteristic.getUuid().equals(BATTERY_LEVEL_UUID)){
            Integer level = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
            if (level != null) {
                broadcastBatteryLevel(level);
            }
        } else if(characteristic.getUuid().equals(VERSION_CHARACTERISTIC_UUID4)){
            byte[] data = characteristic.getValue();
            Log.d(TAG, "onCharacteristicRead: version data = "+ Arrays.toString(data));
            Intent intent = new Intent("com.selmetec.boardversion");
            intent.putExtra("com.nordicsemi.nrfUART.EXTRA_DATA", data);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
        else {
            final byte[] txValue = characteristic.getValue();
            Log.d(TAG, "onCharacteristicRead: " + (txValue != null ? new String(txValue) : null));
            if (txValue != null) {
                broadcastCharacteristic("com.nordicsemi.nrfUART.ACTION_DATA_AVAILABLE", characteristic);
            }
        }
        if(pendingCharacteristics.size()>0)
            processNextCharacteristic();
    }

    /**
     * For firmware packets a failed status stops the upload with packetIndex unchanged, while
     * success moves on to the next packet; writes to any other characteristic broadcast
     * DATA_WRITEN whatever the status.
     */
    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        Log.d(TAG, "onCharacteristicWrite:  = "+characteristic.getUuid());
        if (characteristic.getUuid().equals(WRITE_CHARACTERISTIC_UUID)) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                Log.e(TAG, "onCharacteristicWrite: packet write failed, status = "+status);
                return;
            }
            packetIndex++;
            sendNextPacket();
        } else {
            sendBroadcastAction("com.nordicsemi.nrfUART.DATA_WRITEN");
        }
    }

    /**
     * Advances the notification-setup queue first, then counts this descriptor write.
     */
    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        Log.d(TAG, "onDescriptorWrite:  uuid = "+descriptor.getUuid()+" status = "+status+" queue size = "+pendingCharacteristics.size());
        if(pendingCharacteristics.size()>0)
            processNextCharacteristic();

        descriptorCount++;
        Log.d(TAG, "onDescriptorWrite: mCnt = "+descriptorCount);
        // After the third descriptor write the board setup is complete
        if (descriptorCount == 3) {
            logToBoard("on descriptor written");
            // Sent through BleDeviceManager as a type 7 command, then the UI is told setup
            // finished; resetting the count to 0 lets another three descriptor writes trigger this
            // again.
            sendSwapCommand("1#*");
            sendBroadcastAction("com.nordicsemi.nrfUART.DESCRIPTOR_WRITEN");
            descriptorCount = 0;
            ready =false;
        }

    }

    @Override
    public void onDeviceConnected(BluetoothGatt gatt) {
        Log.d(TAG, "onDeviceConnected:");
    }


    @Override
    public void onDisconnected(BluetoothGatt gatt) {

    }

    /**
     * Stores the GATT object the other methods use, then queues work for each recognised service:
     * version and config reads, a battery read, and the UART TX notification. Only the first
     * queued item is started here; the rest follow from the read, change and descriptor callbacks.
     */
    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        this.gatt=gatt;
        Log.d(TAG, "onServicesDiscovered: ");

        Log.d(TAG, "onServicesDiscovered: servicefound = "+gatt.getServices().size());
        boolean isSWAP = false;
        for (BluetoothGattService gattService : gatt.getServices()) {
            if (gattService.getUuid().equals(VERSION_SERVICE_UUID)) {
                queueVersionRead(gatt);
                queueConfigRead(gatt);
                isSWAP = true;

            } else if(gattService.getUuid().equals(BATTERY_SERVICE_UUID)){
                queueBatteryLevel(gatt);
            } else if(gattService.getUuid().equals(UartService.UART_SERVICE_UUID)){
                enableTxNotification();
            }
        }
        // Only logs when the version service is absent; the rest of discovery continues the same
        // way.
        if(!isSWAP){
            List<BluetoothGattService> gattServices = gatt.getServices();
            Log.d(TAG, "onServicesDiscovered: servicefound = "+gattServices.size());
        }
        if(pendingCharacteristics.size()>0)
            processNextCharacteristic();
    }

    /**
     * Type 7 command, recorded in pendingCommands and handed to BleDeviceManager for delivery.
     */
    @Override
    public void sendSwapCommand(String cmd) {
        QueuedCommand q = new QueuedCommand(cmd,7);
        pendingCommands.add(q);
        BleDeviceManager.getInstance().enqueueSwapData(q);

    }



}
