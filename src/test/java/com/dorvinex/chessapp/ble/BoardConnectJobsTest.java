/*
 * Robolectric tests that build MainActivity, tap the home screen's connect button and let
 * BoardLink boards advertise, answer and send frames, then check fragments, preferences, the BLE
 * manager and broadcasts; the last test parses battery and error frames without the activity.
 * signIn resets Firebase, broadcast and server state, stores a signed-in player, grants the
 * Bluetooth, location and notification permissions and marks a board as registered. release tears
 * down the connection, the activity, the BLE manager singleton, the server and the
 * UserConfigManager instance. Simulated time moves only through idle, so scan windows and
 * connection delays pass without real waiting.
 */
package com.dorvinex.chessapp.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dorvinex.chessapp.ble.dfu.BleDeviceManager;
import com.dorvinex.chessapp.helper.BatteryHelper;
import com.dorvinex.chessapp.ui.MainActivity;
import com.dorvinex.chessapp.ui.boardscreen.BoardBroadcastManager;
import com.dorvinex.chessapp.ui.boardscreen.BoardCallbacks;
import com.dorvinex.chessapp.util.AppUtils;
import com.dorvinex.chessmoves.model.Player;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;
import com.google.gson.JsonObject;
import com.selmetec.devices.DeviceListDialog;
import com.selmetec.dialogs.FirmwareUpdateDialog;
import com.selmetec.home.UserConfigManager;
import com.selmetec.setting.BoardVersionDialog;
import com.selmetec.squareoffpro.MoveHelper;
import com.valledor.chess.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import standin.BoardLink;
import standin.ScreenHost;
import standin.StandInServer;

/** Finding and connecting boards, their versions, errors and battery, and the stand-in's move events, from the home screen's connect button. */
@RunWith(RobolectricTestRunner.class)
public class BoardConnectJobsTest {

    /**
     * Used for the remembered board in signIn's preferences and as the address of most BoardLinks,
     * so the stored entries match the board that advertises.
     */
    private static final String ADDRESS = "C0:FF:EE:00:00:01";
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    private StandInServer server;
    /**
     * Stays null in tests that never call connectButton, such as the frame-parsing one, which is
     * why release checks it.
     */
    private ActivityController<MainActivity> main;

    @Before
    public void signIn() {
        FirebaseDatabase.resetForTests();
        FirebaseAuth.getInstance().signOut();
        // Clearing the singleton gives each test a new LocalBroadcastManager, so receivers
        // registered by an earlier test do not see this test's broadcasts.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        server = StandInServer.start();
        Player player = new Player().setPlayerId("ann").setDisplayName("Ann");
        player.setEmail("ann@example.com");
        AppUtils.setPlayer(app, player);
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS);
        // a known board: no setup intro, so the home screen stays
        prefs.edit().putBoolean("isboardregistered", true).putString("lastconnectedboard", "[\"" + ADDRESS + "\"]").commit();
    }

    @After
    public void release() {
        // The disconnect comes first, and idle(0) lets its queued callbacks run while the activity
        // still exists; only then is the activity taken down and the manager singleton dropped.
        // UserConfigManager's instance is cleared so that the next test builds a fresh one.
        BleDeviceManager.getInstance().disconnect();
        idle(0);
        if (main != null) main.pause().stop().destroy();
        BleDeviceManager.destroyInstance();
        server.stop();
        ReflectionHelpers.setStaticField(UserConfigManager.class, "instance", null);
    }

    /**
     * Advances the main looper's clock by ms and runs every task that falls due, then drains what
     * is queued at the new time; idle(0) only drains. Scans end on this clock, so idle(8000)
     * passes the whole scan window at once.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Fragment home() {
        // The home screen is whatever fragment sits in content_main; the connection sheet and
        // several dialogs are its children, while the picker, the update screen and the battery
        // warning live on the activity's own fragment manager.
        return main.get().getSupportFragmentManager().findFragmentById(R.id.content_main);
    }

    /**
     * Starts the main screen and taps the home screen's connect button: the connection sheet. The main
     * window is not made visible (no dispatchAppVisibility): the connected home screen animates without
     * end, and drawing a frame each simulated millisecond would stall idleFor.
     */
    private DialogFragment connectButton() {
        BoardLink.serveUartService(app);
        main = Robolectric.buildActivity(MainActivity.class, new Intent()).setup();
        idle(0);
        home().getView().findViewById(R.id.connectbutton).performClick();
        idle(0);
        return (DialogFragment) home().getChildFragmentManager().findFragmentByTag("dialog");
    }

    /** Connect button, the boards advertise, the scan ends (8 s). */
    private void connect(BoardLink... links) {
        connectButton();
        // Advertising after the tap lets the scan that the tap started see each board.
        for (BoardLink link : links) link.advertise();
        idle(8000);
    }

    /**
     * Returns the first fragment that is an instance of kind, or null, which makes it usable as a
     * polling condition for ScreenHost.waitFor.
     */
    private <T> T shown(Class<T> kind, List<Fragment> fragments) {
        for (Fragment f : fragments) if (kind.isInstance(f)) return kind.cast(f);
        return null;
    }

    private static JsonObject record(String... kv) {
        JsonObject o = new JsonObject();
        // Reads kv as key, value pairs: record("boardtype", "swap") gives {"boardtype":"swap"}; an
        // odd count throws at kv[i + 1].
        for (int i = 0; i < kv.length; i += 2) o.addProperty(kv[i], kv[i + 1]);
        return o;
    }

    private static String title(DialogFragment sheet) {
        return ((TextView) sheet.getDialog().findViewById(R.id.title)).getText().toString();
    }

    private static int activeScans() {
        // Counts the scans still registered with the shadow LE scanner: 1 while a scan runs, 0
        // once the sheet is cancelled.
        return shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getActiveScans().size();
    }

    @Test
    public void noBoardFoundShowsTheFailureThenScanAgainAndCancelWork() {
        // Denying these three makes the connect tap ask for them first. The test then walks
        // through the permission request, the Bluetooth prompt, an 8 s scan with no board, the
        // failure title, scan again and cancel.
        String[] ble = {Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION};
        shadowOf(app).denyPermissions(ble);
        DialogFragment sheet = connectButton();
        // the permissions are missing: the app asks for them (code 100); once granted, it goes on
        IntentForResult asked = shadowOf(main.get()).getNextStartedActivityForResult();
        // Robolectric surfaces the permission request as an activity started for result, so the
        // test answers it through receiveResult like any other result.
        assertEquals(100, asked.requestCode);
        assertEquals(Arrays.asList(ble), Arrays.asList(shadowOf(main.get()).getLastRequestedPermission().requestedPermissions));
        shadowOf(app).grantPermissions(ble);
        // new int[3] holds three zeros, and 0 is PackageManager.PERMISSION_GRANTED, so all three
        // permissions read as granted.
        shadowOf(main.get()).receiveResult(asked.intent, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, ble).putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[3]));
        idle(0);
        // Bluetooth is off: the app asks to turn it on; once it is on, it scans
        Intent ask = shadowOf(main.get()).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, ask.getAction());
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(main.get()).receiveResult(ask, Activity.RESULT_OK, null);
        // Checked before any idle, so the scan has to start while the enable result is being
        // handled.
        assertEquals(1, activeScans());
        idle(8000);
        List<String> failed = Arrays.asList(app.getString(R.string.alas_the_quest_gose_on_we_couldnt_find_board),
                app.getString(R.string.even_our_knight_came_up_short), app.getString(R.string.it_appears_our_queen_has_encountered_an_unexpected_hurdle));
        // The failure title may be any of these three strings; the title is passed as the message
        // so that a failing run shows what was displayed.
        assertTrue(title(sheet), failed.contains(title(sheet)));
        View scanAgain = sheet.getDialog().findViewById(R.id.scanagain);
        assertEquals(View.VISIBLE, scanAgain.getVisibility());
        scanAgain.performClick();
        idle(0);
        // Scan again restarts exactly one scan and takes the sheet out of its failure title.
        assertEquals(1, activeScans());
        assertTrue(title(sheet), !failed.contains(title(sheet)));
        sheet.getDialog().findViewById(R.id.cancelicon).performClick();
        idle(0);
        // Cancelling stops the scan and removes the sheet from the home screen's children.
        assertEquals(0, activeScans());
        assertNull(home().getChildFragmentManager().findFragmentByTag("dialog"));
    }

    @Test
    public void cancelledBluetoothPromptEndsTheAttempt() {
        shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        // Bluetooth is on from the start, so the permission request is the only prompt.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        connectButton();
        IntentForResult asked = shadowOf(main.get()).getNextStartedActivityForResult();
        assertEquals(100, asked.requestCode);
        // cancelled (an empty answer): with Bluetooth on, going on would scan and ask again at once
        shadowOf(main.get()).receiveResult(asked.intent, Activity.RESULT_CANCELED, null);
        idle(0);
        // Null means no further activity was started for result: neither a second permission
        // request nor a Bluetooth prompt.
        assertNull(shadowOf(main.get()).getNextStartedActivityForResult());
    }

    @Test
    public void severalBoardsAreListedAndATapConnectsThatOne() {
        connect(new BoardLink("Swap", ADDRESS), new BoardLink("Neo", "C0:FF:EE:00:00:02"));
        // With two boards found, the picker opens on the activity's fragment manager under the
        // same "dialog" tag that the sheet uses under the home screen.
        DeviceListDialog picker = (DeviceListDialog) main.get().getSupportFragmentManager().findFragmentByTag("dialog");
        RecyclerView list = picker.getDialog().findViewById(R.id.recyclerview);
        // A RecyclerView attaches no rows until it is measured and laid out; 1000 by 1000 pixels
        // gives both rows room.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 1000);
        assertEquals(2, list.getChildCount());
        // Tapping the second row must connect to the second board's address, not the remembered
        // one; the 3000 ms after the tap give the connection time to finish.
        list.getChildAt(1).performClick();
        idle(3000);
        assertTrue(BleDeviceManager.getInstance().isConnected());
        assertEquals("C0:FF:EE:00:00:02", BleDeviceManager.getInstance().connectedDevice.getDevice().getAddress());
    }

    @Test
    public void storedNeozBoardConnectsAgainWhenTheAppStartsAnew() {
        // connected once from home (its address stored), the app started again: connect, and it advertises
        prefs.edit().putString("bleaddress", ADDRESS).commit();
        connect(new BoardLink("Neoz", ADDRESS));
        assertTrue(BleDeviceManager.getInstance().isConnected());
        assertEquals(ADDRESS, BleDeviceManager.getInstance().connectedDevice.getDevice().getAddress());
    }

    @Test
    public void connectAfterTheBoardWentOffConnectsTheLastBoard() {
        BoardLink link = new BoardLink("Neoz", ADDRESS);
        connect(link);
        // the board goes off (the app's reconnect does not reach it), then on again: connect
        link.off = true;
        link.restart();
        idle(0);
        // off is cleared only after idle(0) has run what restart set off, so only the later tap on
        // connect can reach the board.
        link.off = false;
        home().getView().findViewById(R.id.connectbutton).performClick();
        idle(3000);
        assertTrue(BleDeviceManager.getInstance().isConnected());
    }

    @Test
    public void storedBoardUnderAFactoryNameOpensTheUpdateScreen() {
        prefs.edit().putString("bleaddress", ADDRESS).commit();
        // The advertised name SQFSL together with a stored address sends the app to the update
        // screen instead of a normal connection.
        connect(new BoardLink("SQFSL", ADDRESS));
        assertNotNull(main.get().getSupportFragmentManager().findFragmentByTag("updatefragment"));
    }

    @Test
    public void boardInDfuModeOpensTheUpdateScreen() {
        BoardLink link = new BoardLink("Swap", ADDRESS);
        // Set before advertising, so the first advertisement already comes from a board in DFU
        // mode; idle(0) shows that the update screen opens without waiting out the scan.
        link.board.dfuMode = true;
        connectButton();
        link.advertise();
        idle(0);
        assertNotNull(main.get().getSupportFragmentManager().findFragmentByTag("updatefragment"));
    }

    @Test
    public void versionIsSavedAndCheckedAndBoardErrorsAreReported() throws Exception {
        // StandInServer answers with a swap board record and firmware 4.1.0, whose data is the
        // Base64 of the text 4.1.0. The board itself reports 4.0.2, which is saved to prefs, and
        // the newer server version brings up FirmwareUpdateDialog.
        server.hold("board", record("board_id", ADDRESS, "boardtype", "swap"));
        server.hold("firmware", record("boardtype", "swap", "version", "4.1.0",
                "data", Base64.getEncoder().encodeToString("4.1.0".getBytes())));
        BoardLink link = new BoardLink("Swap", ADDRESS);
        connect(link);
        assertEquals("4.0.2", prefs.getString("version", null));
        ScreenHost.waitFor(() -> shown(FirmwareUpdateDialog.class, home().getChildFragmentManager().getFragments()) != null);
        // Error code 12 from the board ends up in the analytics user property board_error as the
        // frame 0#12*.
        link.board.error(12);
        idle(0);
        assertEquals("0#12*", FirebaseAnalytics.getInstance(app).userProperties.get("board_error"));
    }

    @Test
    public void boardNamedNbShowsTheVersionDialog() {
        connect(new BoardLink("nb", ADDRESS));
        assertTrue(BleDeviceManager.getInstance().isConnected());
        // once, with the versions read from the board
        assertEquals(1, home().getChildFragmentManager().getFragments().stream().filter(f -> f instanceof BoardVersionDialog).count());
        DialogFragment dialog = shown(BoardVersionDialog.class, home().getChildFragmentManager().getFragments());
        String info = ((TextView) dialog.getDialog().findViewById(android.R.id.message)).getText().toString();
        assertTrue(info, info.contains("Firmware: 4.0.2") && info.contains("Hardware: 1.0"));
    }

    @Test
    public void textProtocolBoardTellsItsVersionAndTakesCommands() {
        BoardLink link = new BoardLink("Square Off", ADDRESS);
        // Set to a value other than the 4.0.2 the other tests see, so the assertion below proves
        // that the version was read from this board.
        link.board.firmwareVersion = "3.9.0";
        connect(link);
        // told that it is connected (its LEDs show it) and asked for its type, it answers with its version
        assertEquals("CONNECTED", link.board.ledState);
        assertEquals("3.9.0", BleDeviceManager.getInstance().firmwareVersion);
        // the board center locks it
        home().getView().findViewById(R.id.connectbutton).performClick();
        idle(0);
        home().getView().findViewById(R.id.locktheboard).performClick();
        idle(0);
        ((ViewGroup) home().getView()).getChildAt(1).performClick();
        idle(0);
        // locked turns true only after all three taps, each followed by idle(0) so that its screen
        // step runs before the next lookup.
        assertTrue(link.board.locked);
    }

    @Test
    public void lowBatteryReachesTheHomeScreenAndWarnsOnce() {
        BoardLink link = new BoardLink("Swap", ADDRESS);
        // A level of 10 at connect makes the app show WarningCustomDialog on the activity's
        // fragment manager.
        link.board.setBattery(10);
        connect(link);
        DialogFragment warning = (DialogFragment) main.get().getSupportFragmentManager().findFragmentByTag("WarningCustomDialog");
        assertNotNull(warning);
        warning.dismiss();
        idle(0);
        // the board's next reading, as its handler broadcasts it
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("com.selmetec.batterylevel").putExtra("com.nordicsemi.nrfUART.EXTRA_DATA", 9));
        idle(0);
        // The second reading of 9 is still low, yet once the warning has been dismissed it must
        // not come back.
        assertNull(main.get().getSupportFragmentManager().findFragmentByTag("WarningCustomDialog"));
    }

    @Test
    public void movesOnTheBoardAreReadAsLiftAndDropEvents() {
        BoardLink link = new BoardLink("Swap", ADDRESS);
        link.oneOperationAtATime = true; // as the platform: the move characteristic is read, then subscribed
        connect(link);
        List<String> moves = new ArrayList<>();
        // Every method of this listener does nothing and returns null, so parseMoves only has to
        // hand back the move strings.
        MoveHelper.Listener screen = (MoveHelper.Listener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{MoveHelper.Listener.class}, (proxy, method, args) -> null);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Each move broadcast is parsed by MoveHelper and its results are appended in
                // order, so moves records lifts and drops as they arrive.
                moves.addAll(Arrays.asList(MoveHelper.getInstance().parseMoves(intent.getStringExtra("com.nordicsemi.nrfUART.EXTRA_DATA"), screen)));
            }
        }, new IntentFilter("on.move.action"));
        link.board.move("e2e4");
        idle(0);
        // a lifted piece shows its square; the put-down makes the move
        assertEquals(Arrays.asList("e2", "e2e4"), moves);
    }

    @Test
    public void batteryAndErrorFramesAreParsed() {
        BatteryHelper battery = BatteryHelper.getInstance();
        // Voltage frames start with 4# and end with *: 1900 maps to 15, 2200 to 65 and 2600 to
        // 100.
        assertEquals(15, battery.parseVoltageData("4#1900*"));
        assertEquals(65, battery.parseVoltageData("4#2200*"));
        assertEquals(100, battery.parseVoltageData("4#2600*"));
        assertEquals(76, battery.parseBatteryData("2-76*"));
        // A level frame such as 2-76* gives the number before the *; 22#3.9* is not read as one
        // and gives -1.
        assertEquals(-1, battery.parseBatteryData("22#3.9*"));
        List<String> calls = new ArrayList<>();
        BoardCallbacks game = (BoardCallbacks) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{BoardCallbacks.class},
                (proxy, method, args) -> calls.add(method.getName() + Arrays.toString(args)) ? null : null);
        new BoardBroadcastManager(app, game).register(0);
        // An error frame 0#3* sent on the move action reaches the game only as showStatus, and it
        // is also saved under the board_error preference.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("on.move.action").putExtra("com.nordicsemi.nrfUART.EXTRA_DATA", "0#3*"));
        idle(0);
        assertEquals(Arrays.asList("showStatus[0#3*]"), calls);
        assertEquals("0#3*", prefs.getString("board_error", null));
    }
}
