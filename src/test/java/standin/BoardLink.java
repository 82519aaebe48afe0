package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothStatusCodes;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.dorvinex.chessapp.ble.dfu.BleDeviceManager;
import com.dorvinex.chessapp.ble.dfu.UartService;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * Wires a StandInBoard to Robolectric's Bluetooth shadows: its advertisement reaches the active platform
 * scans (the Nordic scanner-compat wraps BluetoothLeScanner on API 26+), a GATT connection to its address
 * gets its services as discoverable services, every characteristic write is handed to the board, and the
 * board's frames arrive as notifications of subscribed characteristics. The shadows call the GATT callbacks
 * synchronously; here every callback is posted to the main looper, as the platform delivers them.
 */
public class BoardLink implements StandInBoard.Link {

    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private final Handler main = new Handler(Looper.getMainLooper());
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    public final StandInBoard board;
    /** Switched off: a connection to the board is not made (GATT connect() still connects at once). */
    public boolean off;
    /**
     * The platform's rule, when set: while a read or write waits for its callback, the stack refuses another one (a
     * characteristic write returns false; a refused read or notification switch-on gets no callback, nor reaches the board).
     */
    public boolean oneOperationAtATime;
    private int outstanding;
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;

    public BoardLink(String name, String address) {
        board = new StandInBoard(name, address, this);
        shadowOf(adapter).setEnabled(true);
        shadowOf(device()).setName(board.name());
        shadowOf(device()).setGattConnectionInterceptor(this::connecting);
    }

    /** Makes bindService(UartService) connect to a created UartService, as the system does. */
    public static void serveUartService(Application application) {
        UartService service = Robolectric.setupService(UartService.class);
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(new Intent(application, UartService.class),
                new ComponentName(application, UartService.class), service.onBind(null));
    }

    /** Connects the app's BleDeviceManager to this board the way a scan does, with no screen listening. */
    @SuppressWarnings("unchecked")
    public void connectManager(Application application) {
        serveUartService(application);
        BleDeviceManager manager = BleDeviceManager.getInstance();
        List<no.nordicsemi.android.support.v18.scanner.ScanResult> found = new ArrayList<>();
        manager.setListener((BleDeviceManager.BleListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{BleDeviceManager.BleListener.class}, (proxy, method, args) -> {
                    if (method.getName().equals("onBatchScanResult")) found.addAll((List<no.nordicsemi.android.support.v18.scanner.ScanResult>) args[0]);
                    return method.getName().equals("isReadyToScan") ? Boolean.TRUE : null;
                }));
        manager.bindUartService(application);
        shadowOf(Looper.getMainLooper()).idle();
        manager.startScan(3000, true);
        advertise();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        manager.connectToDevice(found.get(0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    private BluetoothDevice device() {
        return adapter.getRemoteDevice(board.address());
    }

    /** The board advertises once: each active scan whose filters match gets it as a scan result. */
    public void advertise() {
        ScanResult result = new ScanResult(device(), ScanRecord.parseFromBytes(board.advertisement()), -50,
                SystemClock.elapsedRealtimeNanos());
        for (ShadowBluetoothLeScanner.ScanParams scan : shadowOf(adapter.getBluetoothLeScanner()).getActiveScans())
            if (scan.scanCallback() != null && (scan.scanFilters().isEmpty() || scan.scanFilters().stream().anyMatch(f -> f.matches(result))))
                scan.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
    }

    private void connecting(BluetoothGatt newGatt) {
        ShadowBluetoothGatt shadow = shadowOf(newGatt);
        gatt = newGatt;
        app = shadow.getGattCallback();
        for (BluetoothGattService service : board.services()) shadow.addDiscoverableService(service);
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int state) {
                main.post(() -> app.onConnectionStateChange(g, status, state));
            }

            @Override
            public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
                main.post(() -> app.onMtuChanged(g, mtu, status));
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                main.post(() -> app.onServicesDiscovered(g, status));
            }

            @Override
            public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                if (refused(g)) return;
                main.post(() -> {
                    done(g);
                    app.onCharacteristicRead(g, c, c.getValue(), status);
                });
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                byte[] value = c.getValue().clone();
                if (refused(g)) return;
                main.post(() -> {
                    done(g);
                    app.onCharacteristicWrite(g, c, status);
                    board.onWrite(c.getUuid(), value);
                });
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
                if (refused(g)) {
                    d.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                    return;
                }
                main.post(() -> {
                    done(g);
                    app.onDescriptorWrite(g, d, status);
                });
            }
        });
        if (!off) main.post(() -> shadow.notifyConnection(board.address()));
    }

    /** An operation starts, unless another one waits for its callback under oneOperationAtATime. */
    private boolean refused(BluetoothGatt g) {
        if (oneOperationAtATime && outstanding > 0) return true;
        if (outstanding++ == 0 && oneOperationAtATime) shadowOf(g).setWriteCharacteristicResult(BluetoothStatusCodes.ERROR_GATT_WRITE_REQUEST_BUSY);
        return false;
    }

    private void done(BluetoothGatt g) {
        if (--outstanding == 0) shadowOf(g).setWriteCharacteristicResult(BluetoothStatusCodes.SUCCESS);
    }

    @Override
    public void restart() {
        main.post(() -> {
            if (gatt != null && shadowOf(gatt).isConnected()) shadowOf(gatt).notifyDisconnection(board.address());
        });
    }

    /** A frame of the board: a notification, if the app has subscribed to that characteristic. */
    @Override
    public void send(UUID characteristic, byte[] value) {
        main.post(() -> {
            if (gatt == null || !shadowOf(gatt).isConnected()) return;
            for (BluetoothGattService service : gatt.getServices()) {
                BluetoothGattCharacteristic c = service.getCharacteristic(characteristic);
                if (c == null || c.getDescriptor(CCCD) == null
                        || !Arrays.equals(c.getDescriptor(CCCD).getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) continue;
                c.setValue(value);
                app.onCharacteristicChanged(gatt, c, value);
                return;
            }
        });
    }
}
