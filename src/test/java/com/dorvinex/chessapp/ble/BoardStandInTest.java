/*
 * Connects BleDeviceManager to a BoardLink board named "Swap" in connect before every test: it
 * binds UartService, scans, and connects to the single result. A dynamic proxy records every
 * listener call, and a receiver keeps the latest EXTRA_DATA of each watched local broadcast. The
 * tests check scanning, GATT setup, moves, LEDs, the battery read and status polling against those
 * records. release disconnects and destroys the manager singleton, so the next test starts with a
 * new one.
 */
package com.dorvinex.chessapp.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dorvinex.chessapp.ble.dfu.BleDeviceManager;
import com.selmetec.ble.commands.BoardCommand;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import no.nordicsemi.android.support.v18.scanner.ScanResult;
import standin.BoardLink;

/** The app's BLE stack (BleDeviceManager, UartService, the handlers and senders) against the stand-in board. */
@RunWith(RobolectricTestRunner.class)
public class BoardStandInTest {

    /**
     * Each entry is the method name plus its arguments in Arrays.toString form, for example
     * "onVersionReceived[4.0.2]".
     */
    private final List<String> calls = new ArrayList<>();
    private final List<ScanResult> found = new ArrayList<>();
    /**
     * Keeps only the latest value for each action; an intent without extras is stored as "".
     */
    private final Map<String, Object> broadcasts = new HashMap<>();
    private BoardLink link;
    private BleDeviceManager manager;

    /** Binds UartService, scans, and connects to the board the scan found, as the home screen does. */
    @Before
    public void connect() {
        Application app = RuntimeEnvironment.getApplication();
        link = new BoardLink("Swap", "C0:FF:EE:00:00:01");
        BoardLink.serveUartService(app);
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"com.nordicsemi.nrfUART.ACTION_GATT_CONNECTED", "com.nordicsemi.nrfUART.DESCRIPTOR_WRITEN",
                "on.move.action", "com.selmetec.boardstatus", "com.selmetec.batterylevel"}) filter.addAction(action);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.put(intent.getAction(), intent.getExtras() == null ? "" : intent.getExtras().get("com.nordicsemi.nrfUART.EXTRA_DATA"));
            }
        }, filter);
        manager = BleDeviceManager.getInstance();
        manager.setListener((BleDeviceManager.BleListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{BleDeviceManager.BleListener.class}, (proxy, method, args) -> {
                    // A call without arguments is recorded as its bare method name.
                    calls.add(method.getName() + (args == null ? "" : Arrays.toString(args)));
                    if (method.getName().equals("onBatchScanResult")) found.addAll((List<ScanResult>) args[0]);
                    // Answering TRUE to isReadyToScan lets the manager scan; every other method
                    // gets null.
                    return method.getName().equals("isReadyToScan") ? Boolean.TRUE : null;
                }));
        manager.bindUartService(app);
        idle(0);
        manager.startScan(3000, true);
        link.advertise();
        // Three simulated seconds let the three-second scan run to its end and report its batch,
        // which must hold exactly the one advertised board.
        idle(3000);
        assertEquals(1, found.size());
        manager.connectToDevice(found.get(0));
        idle(0);
    }

    @After
    public void release() {
        manager.disconnect();
        idle(0);
        BleDeviceManager.destroyInstance();
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void scanFindsTheBoardAndConnects() {
        assertEquals("Swap", found.get(0).getScanRecord().getDeviceName());
        assertTrue(manager.serviceBound);
        assertTrue(manager.isConnected());
        assertEquals(6, manager.getUartService().gatt.getServices().size());
        assertTrue(broadcasts.containsKey("com.nordicsemi.nrfUART.ACTION_GATT_CONNECTED"));
        assertTrue(broadcasts.containsKey("com.nordicsemi.nrfUART.DESCRIPTOR_WRITEN"));
        assertTrue(calls.toString(), calls.stream().anyMatch(c -> c.startsWith("onBoardConnected")));
        assertEquals("C0:FF:EE:00:00:01", manager.getStoredAddress());
    }

    @Test
    public void moveOnTheBoardReachesTheApp() {
        link.board.move("e2e4");
        idle(0);
        // The status is 64 characters, eight groups running from rank 8 down to rank 1, files a to
        // h; after e2e4, the fifth character of the rank-2 group is 0 and that of the rank-4 group
        // is 1.
        assertEquals("e4d", broadcasts.get("on.move.action"));
        assertEquals("11111111" + "11111111" + "00000000" + "00000000" + "00001000" + "00000000" + "11110111" + "11111111",
                broadcasts.get("com.selmetec.boardstatus"));
    }

    @Test
    public void moveLedsFromTheSenderLightTheBoard() {
        // The sender is chosen by the firmware version read on connect; the board records what it
        // was told to light.
        BoardCommand.selectCommandForVersion(manager.firmwareVersion).sendMoveLed("e2e4");
        idle(0);
        assertEquals("M:e2e4", link.board.leds);
    }

    @Test
    public void batteryReadReachesTheApp() {
        // The battery level is read during connect, so it has already arrived both as a broadcast
        // and as the manager's board value.
        assertEquals(80, broadcasts.get("com.selmetec.batterylevel"));
        assertEquals(Integer.valueOf(80), manager.getBoardValue());
    }

    @Test
    public void idAndFirmwareVersionAreReadAndStatusIsPolled() {
        assertEquals("4.0.2", manager.firmwareVersion);
        assertTrue(calls.toString(), calls.contains("onVersionReceived[4.0.2]"));
        assertEquals("C0:FF:EE:00:00:01", manager.getUartService().uartHandler.getDeviceAddress());
        link.board.setPosition("8/8/8/8/8/8/8/K6k");
        manager.startProStatusHandler();
        // A hundred simulated milliseconds let the started handler poll the board at least once
        // before it is stopped.
        idle(100);
        manager.stopProStatusHandler();
        // With only a1 and h1 occupied, the last group, rank 1, reads 10000001 and all other
        // squares are 0.
        assertEquals("00000000".repeat(7) + "10000001", broadcasts.get("com.selmetec.boardstatus"));
    }
}
