/*
 * Bound service that owns one Bluetooth LE GATT connection to a board and relays its traffic
 * through a GattHandler. Clients bind, call initBluetooth, then connect. gattCallback updates
 * connectionState, sends local broadcasts and, on connection, builds the handler from scanResult.
 * Service discovery starts from onMtuChanged or from callers of discoverServices. Once discovery
 * succeeds, notifications on the UART TX characteristic are enabled and the handler gets the
 * services; outgoing bytes go through writeRxCharacteristic. A receiver on adapter state replaces
 * the notification when Bluetooth turns off and cancels it when Bluetooth comes back.
 */
package com.dorvinex.chessapp.ble.dfu;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.UUID;

import com.selmetec.ble.BleIconIds;
import com.selmetec.ble.BleStringIds;
import com.selmetec.ble.handler.DataHandlerFactory;
import com.selmetec.ble.handler.GattHandler;
import com.selmetec.ble.message.ErrorLogger;

import no.nordicsemi.android.support.v18.scanner.ScanResult;

/**
 * Service for managing connection and data communication with a GATT server hosted on a
 * given Bluetooth LE device.
 */
@SuppressLint("MissingPermission")
public class UartService extends Service {

    private static final String logTag = UartService.class.getSimpleName();
    /**
     * Set to CONNECTING by connect and to CONNECTED or DISCONNECTED by onConnectionStateChange.
     * Clients read it directly.
     */
    public int connectionState = BluetoothProfile.STATE_DISCONNECTED;
    public boolean autoReconnect = true;

    /**
     * Null until the first STATE_CONNECTED callback creates it; each later connection replaces it
     * with a fresh handler.
     */
    public GattHandler uartHandler;

    /**
     * Standard 16-bit Bluetooth UUIDs written in base-UUID form. CLIENT_CONFIG_UUID is the client
     * characteristic configuration descriptor that enableTxNotification writes.
     */
    public static final UUID TX_POWER_SERVICE_UUID = UUID.fromString("00001804-0000-1000-8000-00805f9b34fb");
    public static final UUID TX_POWER_LEVEL_UUID = UUID.fromString("00002a07-0000-1000-8000-00805f9b34fb");
    public static final UUID CLIENT_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    public static final UUID FIRMWARE_REV_UUID = UUID.fromString("00002a26-0000-1000-8000-00805f9b34fb");
    public static final UUID DEVICE_INFO_SERVICE_UUID = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");

    /**
     * The UART service and its two characteristics: RX is written by the app, and TX delivers
     * notifications from the device.
     */
    public static final UUID UART_SERVICE_UUID = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
    public static final UUID UART_RX_UUID = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
    public static final UUID UART_TX_UUID = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");

    private BluetoothManager bluetoothManager;
    private BluetoothAdapter bluetoothAdapter;
    // Stores the address of the last device connected
    private String deviceAddress;
    public BluetoothGatt gatt;
    /**
     * Must be set before a connection completes, because onConnectionStateChange passes it to
     * DataHandlerFactory.
     */
    public ScanResult scanResult; // the scanResult of the device this service is managing.
    public int retryCount;



    /**
     * Goes through LocalBroadcastManager, so only receivers registered with it inside this app
     * process get these actions.
     */
    private void broadcastAction(final String action) {
        final Intent intent = new Intent(action);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * From Android 12 (S) every PendingIntent must declare its mutability, so FLAG_IMMUTABLE is
     * used there; older versions get FLAG_UPDATE_CURRENT.
     */
    public static int pendingIntentFlags() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return PendingIntent.FLAG_IMMUTABLE;
        } else {
            return PendingIntent.FLAG_UPDATE_CURRENT;
        }
    }

    private void logError(String msg) {
        Log.e(logTag, msg);
    }

    private void logUart(String msg) {
        Log.d(logTag, msg);
        // Besides logcat, the line goes to the shared ErrorLogger at level D with a "UART "
        // prefix.
        ErrorLogger.getInstance().logEntry("D", "__", "UART " + msg);
    }

    /**
     * Implements callback methods for GATT events that the app cares about.  For example,
     * connection change and services discovered.
     */
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,
                                            BluetoothGattCharacteristic characteristic) {

            uartHandler.onCharacteristicChanged(gatt, characteristic);

        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,
                                         BluetoothGattCharacteristic characteristic,
                                         int status) {

            // Reads that did not succeed are not passed on; the handler only sees successes.
            if (status == BluetoothGatt.GATT_SUCCESS) {

                uartHandler.onCharacteristicRead(gatt, characteristic, status);
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt,
                                          BluetoothGattCharacteristic characteristic,
                                          int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
            Log.d(logTag, "onCharacteristicWrite: char status = " + status);
            // Likewise, failed writes never reach the handler.
            if (status == BluetoothGatt.GATT_SUCCESS) {

                uartHandler.onCharacteristicWrite(gatt, characteristic, status);

            }
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            String intentAction;
            logUart("UA connstate chg =  " + newState);
            // A fresh handler is built and attached to this gatt before onDeviceConnected, so no
            // state carries over from an earlier connection.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                intentAction = "com.nordicsemi.nrfUART.ACTION_GATT_CONNECTED";
                connectionState = BluetoothProfile.STATE_CONNECTED;
                broadcastAction(intentAction);
                Log.d(logTag, "onConnectionStateChange:gatt = " + gatt.getDevice().getName());

                uartHandler = DataHandlerFactory.create(scanResult, getBaseContext(), null);

                uartHandler.attach(gatt, getBaseContext());
                uartHandler.onDeviceConnected(gatt);

                logUart(uartHandler.toString());

            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // The gatt is neither closed nor forgotten here, so a later connect to the same
                // address reconnects it through gatt.connect().
                connectionState = BluetoothProfile.STATE_DISCONNECTED;
                logUart("UA Dictd frm GAT sver.");
                broadcastAction("com.nordicsemi.nrfUART.ACTION_GATT_DISCONNECTED");
                if (uartHandler != null)
                    uartHandler.onDisconnected(gatt);

            }

        }


        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorWrite(gatt, descriptor, status);
            Log.d(logTag, "onDescriptorWrite: ");
            logUart("onDiscr Write status =" + status + " uuid = " + descriptor.getUuid());
            if (status == BluetoothGatt.GATT_SUCCESS) {

                uartHandler.onDescriptorWrite(gatt, descriptor, status);
            }
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            super.onMtuChanged(gatt, mtu, status);
            Log.d(logTag, "onMtuChanged:  = " + mtu);
            // Discovery starts here only after a successful MTU change; a failed exchange starts
            // nothing.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // discover services now the mtu has been changed.
                discoverServices();
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            Log.d(logTag, "Services discovered status: " + status);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // Notifications are enabled before the handler sees the services. When the UART
                // service or TX characteristic is missing, enableTxNotification broadcasts the
                // unsupported action and returns.
                enableTxNotification();
                logUart("serv discovered success = " + status);

                // A successful discovery with zero services is handled as a failure: disconnect
                // leads to a DISCONNECTED state callback.
                if (gatt.getServices().size() > 0) {

                    uartHandler.onServicesDiscovered(gatt, status);
                } else{
                    disconnect();
                    // this will call onconnstatechange with desconnected
                }
            } else {
                logUart("serv discovered fail = " + status);
                disconnect();
            }
        }
    };

    /**
     * The same binder is returned for every bind; getService gives in-process clients direct
     * access to this instance.
     */
    private final IBinder binder = new LocalBinder();

    /**
     * Class used for the client Binder.  Since this service runs in the same process as its
     * clients, we don't need to deal with IPC.
     */
    public class LocalBinder extends Binder {
        public UartService getService() {
            return UartService.this;
        }
    }

    @Override
    public IBinder onBind(final Intent intent) {
        logUart("onBind mBinder " + binder);
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Close the gatt so that its resources are released.
        logUart("unbind uart");
        // Also clears deviceAddress, so after unbinding the next connect builds a new connection,
        // even to the same device.
        closeGatt();
        return super.onUnbind(intent);
    }

    /**
     * Close gatt and set to null
     */
    public void closeGatt() {
        // Returns at once when there is no gatt, so calling it again after a close does nothing.
        if (gatt == null) {
            return;
        }
        logUart("mBluetoothGatt closed");
        deviceAddress = null;
        gatt.close();
        gatt = null;
    }

    /**
     * Connects to the GATT server hosted on the Bluetooth LE device.
     *
     * @param address The device address of the destination device.
     * @return Return true if the connection is initiated successfully. The connection result
     *         is reported asynchronously through the
     *         {@code BluetoothGattCallback#onConnectionStateChange(android.bluetooth.BluetoothGatt, int, int)}
     *         callback.
     */

    public boolean connect(final String address, boolean autoConnect) {
        logUart("connect to = " + address + " mBluetoothGatt " + this.gatt);
        if (bluetoothAdapter == null || address == null) {
            logUart("bleAdap not init or unspecified address.");
            return false;
        }


        // Previously connected device.  Try to reconnect.
        if (deviceAddress != null && address.equals(deviceAddress)
                && gatt != null) {
            logUart("Trying to use an existing gatt for conn.");
            if (gatt.connect()) {
                connectionState = BluetoothProfile.STATE_CONNECTING;
                return true;
            } else {
                return false;
            }
        }

        final BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
        Log.d(logTag, "bluetooth device " + device + " callback " + gattCallback);

        if (device == null) {
            logUart("Dev not found. Unable to connect.");
            return false;
        }
        // Closing first means the service holds at most one BluetoothGatt. closeGatt also clears
        // deviceAddress, which is set again just below.
        closeGatt();
        // From API 23 (M) the transport is forced to LE, which matters for dual-mode devices.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            gatt = device.connectGatt(this, autoConnect, gattCallback,
                    BluetoothDevice.TRANSPORT_LE);
        } else {
            gatt = device.connectGatt(this, autoConnect, gattCallback);
        }
        logUart("Trying to create a new connection.");
        deviceAddress = address;
        connectionState = BluetoothProfile.STATE_CONNECTING;
        return true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        logUart("onStartCommand");
        // not recreated by the system after being killed
        return START_NOT_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        // Paired with unregisterReceiver in onDestroy, so the receiver lives exactly as long as
        // the service.
        registerReceiver(bluetoothStateReceiver, intentFilter);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(bluetoothStateReceiver);
    }

    public void disconnect() {
        logUart("UART disconnect");
        // Only requests the disconnect; the result arrives as a DISCONNECTED state change, and the
        // gatt stays open for reuse.
        if (bluetoothAdapter == null || gatt == null) {
            logUart("BluetoothAdapter not initialized");
            return;
        }

        logUart("disconnect gatt");
        gatt.disconnect();
    }


    public void discoverServices() {

        if (gatt != null) {
            // The logged boolean only says whether discovery started; results arrive in
            // onServicesDiscovered.
            logUart("discoverServices = " + gatt.discoverServices());

        } else {

            logUart("US dS: mGatt is null");

        }
    }

    /**
     * Enables notifications on the UART TX characteristic.
     */

    public void enableTxNotification() {

        // Requires a non-null gatt; the shown caller is onServicesDiscovered, which runs while one
        // is held.
        BluetoothGattService RxService = gatt.getService(UART_SERVICE_UUID);
        BluetoothGattCharacteristic txCharacteristic;
        if (RxService == null) {
            logError("Rx service not found!");
            logUart("Rx service not found!");
            broadcastAction("com.nordicsemi.nrfUART.DEVICE_DOES_NOT_SUPPORT_UART");

            return;
        }
        txCharacteristic = RxService.getCharacteristic(UART_TX_UUID);
        if (txCharacteristic == null) {
            logUart("Tx charateristic not found!");
            logError("Tx charateristic not found!");
            broadcastAction("com.nordicsemi.nrfUART.DEVICE_DOES_NOT_SUPPORT_UART");

            return;
        }
        // This only turns on local delivery. The descriptor write below tells the device to start
        // sending notifications, and it completes in onDescriptorWrite.
        gatt.setCharacteristicNotification(txCharacteristic, true);
        Log.d(logTag, "enableTXNotification:");

        BluetoothGattDescriptor descriptor = txCharacteristic.getDescriptor(CLIENT_CONFIG_UUID);
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        gatt.writeDescriptor(descriptor);
    }

    public PendingIntent createPendingIntent() {
        Intent notificationIntent = new Intent(getApplicationContext(), UartService.class);
        // The current time cast to int serves as the request code, so successive calls usually get
        // distinct codes.
        return PendingIntent.getActivity(getApplicationContext(), (int) System.currentTimeMillis(),
                notificationIntent, UartService.pendingIntentFlags());
    }

    /**
     * For API level 18 and above, get a reference to BluetoothAdapter through
     * BluetoothManager.
     */
    public boolean initBluetooth() {
        // Must succeed before connect will do anything. The manager is fetched once, while the
        // adapter is looked up again on every call.
        if (bluetoothManager == null) {
            bluetoothManager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
            if (bluetoothManager == null) {
                logUart("Unable to initialize bleMgr.");
                return false;
            }
        }

        bluetoothAdapter = bluetoothManager.getAdapter();
        if (bluetoothAdapter == null) {
            logUart("Unable to obtain a BleAdap.");
            return false;
        }

        return true;
    }

    public void setAutoReconnect(boolean autoConnect) {
        this.autoReconnect = autoConnect;
    }

    public void startForegroundNotification(PendingIntent pendingIntent) {

        Log.d(logTag, "startNotificationChannel: ");

        // Notification id 1 is shared with updateNotification and with the receiver's cancel(1),
        // so all three act on the same notification.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "selmetec_bt");
        notificationBuilder
                .setOngoing(true)
                .setWhen(System.currentTimeMillis())
                .setSmallIcon(BleIconIds.drawableRes)
                .setOngoing(true)
                .setContentIntent(pendingIntent)
                .setPriority(-1)
                .setContentTitle(getString(BleStringIds.dialogTitleRes));

        Notification notification = notificationBuilder.build();
        startForeground(1, notification);

    }

    public void updateNotification(int stringid, boolean playTone, PendingIntent intent) {

        Log.d(logTag, "updateNOtification:");
        NotificationManager mNotifyMgr =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        Notification notification = new NotificationCompat.Builder(this, "selmetec_bt")
                .setOngoing(true)
                .setWhen(System.currentTimeMillis())
                .setSmallIcon(BleIconIds.drawableRes)
                .setContentIntent(intent)
                .setPriority(-1)
                .setContentTitle(getString(stringid)).build();

        // stopForeground(true) drops the foreground state and its notification. notify then
        // reposts id 1 as an ordinary notification, so the service is no longer in the foreground
        // after this.
        stopForeground(true);
        mNotifyMgr.notify(1, notification);
    }


    /**
     * send commands in string format, used for testing
     * @param data
     */
    public void writeData(String data) {

        // String.getBytes uses the platform default charset, which is UTF-8 on Android.
        writeRxCharacteristic(data.getBytes());
    }

    /**
     * Writes data to Consumer remote rx characteristic.
     *
     * @param value
     */

    public void writeRxCharacteristic(byte[] value) {
        // Each failed check returns without writing. A missing service or characteristic also
        // broadcasts the unsupported action, as enableTxNotification does.
        if (gatt == null) {
            logUart("mBluetooth Gatt is null");
            return;
        }
        BluetoothGattService RxService = gatt.getService(UART_SERVICE_UUID);
        BluetoothGattCharacteristic RxChar;
        if (RxService == null) {
            logError("Rx service not found!");
            logUart("Rx service not found");
            broadcastAction("com.nordicsemi.nrfUART.DEVICE_DOES_NOT_SUPPORT_UART");

            return;
        }
        RxChar = RxService.getCharacteristic(UART_RX_UUID);
        if (RxChar == null) {
            logError("Rx charateristic not found!");
            logUart("Rx charateristic not found!");
            broadcastAction("com.nordicsemi.nrfUART.DEVICE_DOES_NOT_SUPPORT_UART");

            return;
        }
        RxChar.setValue(value);
        // The return value only says whether the write was queued; it is logged, and completion
        // arrives in onCharacteristicWrite.
        boolean status = gatt.writeCharacteristic(RxChar);

        Log.d(logTag, "write TXchar - status=" + status);
    }

    private final BroadcastReceiver bluetoothStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();
            Log.d(logTag, "onreceive bt change " + action);

            // The state of the bluetooth adapter
            if(BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                // A missing extra yields ERROR, which matches neither case, so nothing happens.
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);

                Log.d(logTag, "bt state "+ state);

                switch (state) {
                    // When Bluetooth turns off, clients are told and the foreground notification
                    // is replaced by a message one through updateNotification.
                    case BluetoothAdapter.STATE_OFF: {

                        broadcastAction("com.nordicsemi.nrfUART.BLE_TERN_OFF");
                        updateNotification(BleStringIds.dialogMessageRes, false
                                ,createPendingIntent());
                        break;
                    }

                    case BluetoothAdapter.STATE_ON: {
                        Log.d(logTag, "bluetooth state ON");
                        broadcastAction("com.nordicsemi.nrfUART.BLE_ON");
                        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(1);
                        break;
                    }
                }
            }
        }
    };
}
