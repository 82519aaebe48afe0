package com.dorvinex.chessapp.ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dorvinex.chessapp.ble.dfu.BleDeviceManager;
import com.dorvinex.chessapp.ble.dfu.DfuService;
import com.dorvinex.chessapp.ui.MainActivity;
import com.dorvinex.chessapp.ui.UpdateFragment;
import com.dorvinex.chessapp.util.AppUtils;
import com.dorvinex.chessmoves.model.Player;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;
import com.google.gson.JsonObject;
import com.selmetec.ble.commands.BoardCommand;
import com.selmetec.home.UserConfigManager;
import com.selmetec.intro.productintro.BoardSetupFragment;
import com.selmetec.setting.BoardSettingsFragment2;
import com.selmetec.squareoffpro.ProUpdateInfoFragment;
import com.selmetec.squareoffpro.ProUpdateWifiFragment;
import com.selmetec.squareoffpro.FirmwareUpdater2;
import com.valledor.chess.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Base64;
import java.util.List;
import java.util.ArrayList;
import java.lang.reflect.Proxy;
import java.util.stream.Collectors;

import no.nordicsemi.android.dfu.DfuBaseService;
import standin.BoardLink;
import standin.ScreenHost;
import standin.StandInServer;

/** The board center and the two firmware updates, from the running app against the stand-in board and firmware server. */
@RunWith(RobolectricTestRunner.class)
public class BoardUpdateJobsTest {

    private static final String ADDRESS = "C0:FF:EE:00:00:05";
    private final Application app = RuntimeEnvironment.getApplication();
    private StandInServer server;
    private ActivityController<MainActivity> main;
    private BoardLink link;

    @Before
    public void signIn() {
        FirebaseDatabase.resetForTests();
        FirebaseAuth.getInstance().signOut();
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        server = StandInServer.start();
        Player player = new Player().setPlayerId("ann").setDisplayName("Ann");
        player.setEmail("ann@example.com");
        AppUtils.setPlayer(app, player);
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("isboardregistered", true)
                .putString("lastconnectedboard", "[\"" + ADDRESS + "\"]").commit();
    }

    @After
    public void release() {
        BleDeviceManager.getInstance().disconnect();
        idle(0);
        if (main != null) main.pause().stop().destroy();
        BleDeviceManager.destroyInstance();
        server.stop();
        ReflectionHelpers.setStaticField(UserConfigManager.class, "instance", null);
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Fragment screen() {
        return main.get().getSupportFragmentManager().findFragmentById(R.id.content_main);
    }

    private void click(int id) {
        screen().getView().findViewById(id).performClick();
        idle(0);
    }

    private String text(int id) {
        return ((TextView) screen().getView().findViewById(id)).getText().toString();
    }

    /** Starts the main screen, taps connect and lets the one board found connect. */
    private void connect(String name) {
        connect(new BoardLink(name, ADDRESS));
    }

    private void connect(BoardLink board) {
        link = board;
        BoardLink.serveUartService(app);
        main = Robolectric.buildActivity(MainActivity.class, new Intent()).setup();
        idle(0);
        click(R.id.connectbutton);
        link.advertise();
        for (int i = 0; i < 80 && !BleDeviceManager.getInstance().gattReady; i++) idle(100);
        idle(500);
        assertTrue(BleDeviceManager.getInstance().isConnected());
    }

    @Test
    public void boardCenterShowsTheBoardAndActsOnIt() {
        connect("ghostsqf");
        click(R.id.connectbutton);
        assertEquals("BoardSettingsFragment2", screen().getClass().getSimpleName());
        assertEquals(ADDRESS, text(R.id.macid));
        assertTrue(text(R.id.boardname), text(R.id.boardname).length() > 0);
        assertTrue(text(R.id.firmwareversion), text(R.id.firmwareversion).contains("4.0.2"));
        assertEquals(View.VISIBLE, screen().getView().findViewById(R.id.batteryicon).getVisibility());
        assertEquals("80", text(R.id.batterytext));
        click(R.id.boardsoundrow);
        DialogFragment sound = (DialogFragment) screen().getChildFragmentManager().findFragmentByTag("dialog");
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) sound.getDialog();
        dialog.getListView().performItemClick(dialog.getListView().getChildAt(0), 0, 0);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        assertEquals("0", link.board.buzzer);
        click(R.id.manualparkingswitch);
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("ismanualparking", false));
        click(R.id.locktheboard);
        ((ViewGroup) screen().getView()).getChildAt(1).performClick();
        idle(0);
        assertTrue(link.board.locked);
        assertEquals("BoardSettingsFragment2", screen().getClass().getSimpleName());
        click(R.id.disconnect);
        assertFalse(BleDeviceManager.getInstance().isConnected());
        // the board center again (as from the profile), and its connect switch: it scans and connects anew
        main.get().getSupportFragmentManager().beginTransaction().replace(R.id.content_main, BoardSettingsFragment2.newInstance()).commit();
        idle(0);
        click(R.id.connectionswitch);
        link.advertise();
        for (int i = 0; i < 80 && !BleDeviceManager.getInstance().gattReady; i++) idle(100);
        assertTrue(BleDeviceManager.getInstance().isConnected());
    }

    @Test
    public void dfuUpdateHandsTheFirmwareToTheDfuServiceAndShowsItsProgress() throws Exception {
        byte[] zip = "firmware 4.1.0".getBytes(StandardCharsets.UTF_8);
        server.hold("firmware", fw("gks", "4.1.0", zip));
        connect("Square Off");
        click(R.id.connectbutton);
        click(R.id.firmwareupgraderow);
        restartsIntoDfuAndGetsTheFirmware(zip);
        TextView status = (TextView) ((ViewGroup) screen().getView()).getChildAt(0);
        dfuBroadcast(40);
        assertTrue(status.getText().toString(), status.getText().toString().contains("40%"));
        dfuBroadcast(DfuBaseService.PROGRESS_COMPLETED);
        assertEquals("Firmware updated", status.getText().toString());
    }

    @Test
    public void dfuUpdateRestartsEachBoardKindThroughItsOwnSender() throws Exception {
        byte[] zip = "firmware 4.1.0".getBytes(StandardCharsets.UTF_8);
        // BoardCommandSender (Neoz, GKSX), StatusCommandSender (Swap, Neo, Nb, Pro 3.0.5), BoardCommandSender2 (those on 2.3.5)
        for (String[] kind : new String[][]{{"Neoz", "4.0.2", "GKS"}, {"Neo", "4.0.2", "neo"}, {"Swap", "2.3.5", "swap"}}) {
            server.hold("firmware", fw(kind[2], "4.1.0", zip));
            BoardLink board = new BoardLink(kind[0], ADDRESS);
            board.board.firmwareVersion = kind[1];
            board.board.setBattery(80); // its version characteristic follows
            connect(board);
            click(R.id.connectbutton);
            click(R.id.firmwareupgraderow);
            restartsIntoDfuAndGetsTheFirmware(zip);
            release();
            main = null;
            signIn();
        }
    }

    @Test
    public void boardCenterShowsTheVersionOfTheBoardUpdatedThroughIt() throws Exception {
        byte[] zip = "firmware 4.1.0".getBytes(StandardCharsets.UTF_8);
        server.hold("firmware", fw("neo", "4.1.0", zip));
        connect("Neo");
        click(R.id.connectbutton);
        click(R.id.firmwareupgraderow);
        restartsIntoDfuAndGetsTheFirmware(zip);
        dfuBroadcast(DfuBaseService.PROGRESS_COMPLETED);
        // the board restarts on its new firmware and the app connects to it again, the board center open
        link.board.dfuMode = false;
        link.board.firmwareVersion = "4.1.0";
        link.board.setBattery(80); // its version characteristic follows
        link.advertise();
        for (int i = 0; i < 80 && !BleDeviceManager.getInstance().gattReady; i++) idle(100);
        await(() -> !text(R.id.updateavailtext).equals(app.getString(R.string.checking)));
        assertEquals("BoardSettingsFragment2", screen().getClass().getSimpleName());
        assertEquals("Firmware upgrade(4.1.0)", text(R.id.firmwareversion));
        assertEquals(app.getString(R.string.updated), text(R.id.updateavailtext));
    }

    @Test
    public void gksxBoardGetsTheUpdateThatTheBoardCenterOffers() throws Exception {
        byte[] zip = "firmware 4.1.0".getBytes(StandardCharsets.UTF_8);
        server.hold("firmware", fw("gks", "4.1.0", zip)); // under the type that the board center's check asks for
        connect("GKSX");
        click(R.id.connectbutton);
        await(() -> !text(R.id.updateavailtext).equals(app.getString(R.string.checking)));
        assertEquals(app.getString(R.string.update_available), text(R.id.updateavailtext));
        click(R.id.firmwareupgraderow);
        restartsIntoDfuAndGetsTheFirmware(zip);
    }

    @Test
    public void updateOfferedByANewBoardsSetupInstalls() throws Exception {
        TextView status = setupsUpdateIsFlashed("ann@swapupdate.test", false);
        dfuBroadcast(DfuBaseService.PROGRESS_COMPLETED);
        assertEquals("Firmware updated", status.getText().toString());
        // the board takes a while to restart: the answer to a check sent meanwhile comes first
        for (long end = System.currentTimeMillis() + 2000; System.currentTimeMillis() < end; Thread.sleep(20)) idle(0);
        dropsAndComesBack();
        // the steps check the version that it tells and end on the set-up screen, with no second update
        await(() -> screen() instanceof BoardSetupFragment);
        assertFalse(link.board.dfuMode);
        assertEquals("BoardSetupFragment", screen().getClass().getSimpleName());
        dropsAndComesBack();
    }

    @Test
    public void updateOfferedByANewBoardsSetupInstallsWhileTheBoardRestarts() throws Exception {
        TextView status = setupsUpdateIsFlashed("ann@swaprestart.test", false);
        // the board restarts out of its update mode as the update ends: the link is down
        link.off = true;
        link.restart();
        idle(100);
        dfuBroadcast(DfuBaseService.PROGRESS_COMPLETED);
        assertEquals("Firmware updated", status.getText().toString());
        for (long end = System.currentTimeMillis() + 2000; System.currentTimeMillis() < end; Thread.sleep(20)) idle(0);
        link.off = false;
        link.advertise();
        // the steps connect the board again, check the version that it tells and end on the set-up screen
        await(() -> screen() instanceof BoardSetupFragment);
        assertEquals("BoardSetupFragment", screen().getClass().getSimpleName());
        assertFalse(link.board.dfuMode);
    }

    @Test
    public void updateOfferedByANewBoardsSetupInstallsAfterBackBeforeTheBoardRestarts() throws Exception {
        TextView status = setupsUpdateIsFlashed("ann@swapback.test", true);
        dfuBroadcast(DfuBaseService.PROGRESS_COMPLETED);
        assertEquals("Firmware updated", status.getText().toString());
    }

    /**
     * A new board's set-up steps offer 4.1.0 for its 4.0.3; the update screen gets it to the board in its update mode, which is flashed.
     * With backOnce, back is pressed on the update screen before the board has restarted: the steps check again and offer it again.
     */
    private TextView setupsUpdateIsFlashed(String email, boolean backOnce) throws Exception {
        FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, "secret1");
        FirebaseDatabase.getInstance().getReference("users/ann/playerinfo").setValue(AppUtils.getPlayer(app));
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("lastconnectedboard", "[\"C0:FF:EE:00:00:09\"]").commit();
        byte[] zip = "firmware 4.1.0".getBytes(StandardCharsets.UTF_8);
        server.hold("firmware", fw("swap", "4.1.0", zip));
        BoardLink board = new BoardLink("Swap 2", ADDRESS);
        board.board.firmwareVersion = "4.0.3";
        connect(board);
        // a new board: its set-up screen, whose steps check the firmware and offer the update
        idle(8000);
        main.get().findViewById(R.id.letsconnect).performClick();
        ScreenHost.waitFor(() -> screen() instanceof UpdateFragment);
        if (backOnce) {
            idle(300);
            main.get().onBackPressed();
            idle(0);
            ScreenHost.waitFor(() -> screen() instanceof UpdateFragment);
        }
        restartsIntoDfuAndGetsTheFirmware(zip);
        // the DFU service flashes 4.1.0, which the board runs once it restarts
        link.board.dfuMode = false;
        link.board.firmwareVersion = "4.1.0";
        link.board.setBattery(80); // its version characteristic follows
        return (TextView) ((ViewGroup) screen().getView()).getChildAt(0);
    }

    private void dropsAndComesBack() {
        link.restart();
        idle(100);
        link.advertise();
        for (int i = 0; i < 80 && !BleDeviceManager.getInstance().isConnected(); i++) idle(100);
        idle(8000);
    }

    /** The update screen has restarted the board: it comes back in DFU mode, and the DFU service gets the firmware for it. */
    private void restartsIntoDfuAndGetsTheFirmware(byte[] zip) throws Exception {
        assertEquals("UpdateFragment", screen().getClass().getSimpleName());
        assertTrue(link.board.name(), link.board.dfuMode);
        // the board restarts into its boot loader: the link drops and it advertises as DfuTarg
        shadowOf(BleDeviceManager.getInstance().getUartService().gatt).notifyDisconnection(ADDRESS);
        idle(100);
        link.advertise();
        idle(100);
        Intent[] dfu = new Intent[1];
        ScreenHost.waitFor(() -> {
            for (Intent started; dfu[0] == null && (started = shadowOf(app).getNextStartedService()) != null; )
                if (started.getComponent().getClassName().equals(DfuService.class.getName())) dfu[0] = started;
            return dfu[0] != null;
        });
        assertEquals(ADDRESS, dfu[0].getStringExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS));
        assertArrayEquals(zip, Files.readAllBytes(new File(dfu[0].getStringExtra(DfuBaseService.EXTRA_FILE_PATH)).toPath()));
    }

    /** What the DFU service broadcasts while it sends the image (the DFU protocol itself is the board's part). */
    private void dfuBroadcast(int progress) {
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(DfuBaseService.BROADCAST_PROGRESS)
                .putExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS, ADDRESS).putExtra(DfuBaseService.EXTRA_DATA, progress));
        idle(0);
    }

    private static JsonObject fw(String boardType, String version, byte[] data) {
        JsonObject fw = new JsonObject();
        fw.addProperty("boardtype", boardType);
        fw.addProperty("version", version);
        fw.addProperty("data", Base64.getEncoder().encodeToString(data));
        return fw;
    }

    @Test
    public void wifiBoardUpdateIsLoggedFetchedAndCheckedByTheBoardsVersion() throws Exception {
        server.hold("firmware", fw("pro", "4.1.0", "4.1.0".getBytes(StandardCharsets.UTF_8)));
        connect("ghostsqf");
        click(R.id.connectbutton);
        click(R.id.firmwareupgraderow);
        // The board fetches the firmware on its own thread; the screen's progress animation loops (and
        // draws) in every frame until the result: short simulated steps up to a real-time deadline.
        await(() -> screen() instanceof ProUpdateInfoFragment && shown(R.id.dfusuccess) && logged().size() >= 2);
        assertEquals("4.1.0", link.board.firmwareVersion);
        assertEquals(View.VISIBLE, screen().getView().findViewById(R.id.dfusuccess).getVisibility());
        assertEquals("VERSION 4.1.0", text(R.id.currentversion));
        // one update: logged once as started (0), then as done without the app's download (6)
        assertEquals(List.of("0", "6"), logged());
        // with the version read from the board as the one it replaces
        assertEquals(List.of("4.0.2", "4.0.2"), logged("currentFwVer"));
        assertEquals(2, main.get().getSupportFragmentManager().getBackStackEntryCount());
        click(R.id.home);
        assertEquals("HomeFragment", screen().getClass().getSimpleName());
    }

    /** Steps the looper in short simulated steps (the board works on its own thread) up to a real-time deadline. */
    private void await(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end && !done.getAsBoolean(); Thread.sleep(2))
            idle(250);
    }

    private boolean shown(int id) {
        return screen() instanceof ProUpdateWifiFragment && screen().getView().findViewById(id).getVisibility() == View.VISIBLE;
    }

    private List<String> logged() {
        return logged("status");
    }

    private List<String> logged(String field) {
        List<JsonObject> log = ReflectionHelpers.callInstanceMethod(server, "list", ReflectionHelpers.ClassParameter.from(String.class, "fwupdate"));
        return log.stream().map(l -> l.get(field).getAsString()).collect(Collectors.toList());
    }

    @Test
    public void wifiBoardUpdateFailureOffersTryAgainWifiSetupAndLater() throws Exception {
        JsonObject release = fw("pro", "4.1.0", new byte[0]);
        release.remove("data"); // the release is listed, but its file is missing on the firmware server
        server.hold("firmware", release);
        connect("ghostsqf");
        click(R.id.connectbutton);
        click(R.id.firmwareupgraderow);
        await(() -> shown(R.id.dfufailed) && logged().size() >= 3);
        // the board's fetch failed, its version afterwards is the old one, the app's own download failed too
        assertTrue(shown(R.id.dfufailed));
        assertFalse(shown(R.id.dfusuccess));
        assertEquals("4.0.2", link.board.firmwareVersion);
        assertEquals(List.of("0", "10", "15"), logged().subList(0, 3));
        int logs = logged().size();
        screen().getView().findViewById(R.id.tryagain).performClick();
        assertFalse(shown(R.id.dfufailed));
        int before = logs;
        await(() -> shown(R.id.dfufailed) && logged().size() >= before + 3);
        // started again: a new update logged as started (0) and failed the same way
        assertEquals(List.of("0", "10", "15"), logged().subList(logs, logs + 3));
        // Wi-Fi setup: the network name and password go to the board, and the update starts again
        click(R.id.wifisetting);
        assertEquals("WifiSetupFragment", screen().getClass().getSimpleName());
        ViewGroup form = (ViewGroup) screen().getView();
        ((TextView) form.getChildAt(1)).setText("home-net");
        ((TextView) form.getChildAt(2)).setText("secret");
        logs = logged().size();
        form.getChildAt(3).performClick();
        int setup = logs;
        await(() -> shown(R.id.dfufailed) && logged().size() > setup);
        assertEquals("home-net,secret", link.board.wifi);
        assertEquals("0", logged().get(logs));
        // later: back home, which asks the board for its Wi-Fi state; it answers that it is set up
        click(R.id.comebacklater);
        assertEquals("HomeFragment", screen().getClass().getSimpleName());
        assertEquals(0, main.get().getSupportFragmentManager().getBackStackEntryCount());
        idle(500);
        assertTrue((Boolean) ReflectionHelpers.getField(ReflectionHelpers.getField(screen(), "profileHelper"), "wifiConnected"));
    }

    @Test
    public void wifiBoardUpdateFallsBackToTheAppsDownloadAndChecksTheRestartedBoard() throws Exception {
        JsonObject release = fw("pro", "4.1.0", new byte[0]);
        release.remove("data");
        server.hold("firmware", release);
        connect("ghostsqf");
        click(R.id.connectbutton);
        // frames do not move the clock (the screen's progress animation loops): the steps below are the only time that passes
        ShadowChoreographer.setPaused(true);
        click(R.id.firmwareupgraderow);
        // the board's own fetch fails; the app logs its fallback (10) a simulated second before it downloads the file
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end && !logged().contains("10"); Thread.sleep(2))
            idle(10);
        assertEquals("4.0.2", link.board.firmwareVersion);
        // the file reaches the firmware server now: the app's own download gets it
        server.hold("firmware", fw("pro", "4.1.0", "4.1.0".getBytes(StandardCharsets.UTF_8)));
        await(() -> shown(R.id.dfusuccess) && logged().size() >= 3);
        // written in blocks, installed on "35#*"; the board restarts, the app connects again and reads its version
        assertEquals("4.1.0", link.board.firmwareVersion);
        assertTrue(BleDeviceManager.getInstance().isConnected());
        assertEquals("VERSION 4.1.0", text(R.id.currentversion));
        assertEquals(List.of("0", "10", "16"), logged());
    }

    @Test
    public void firmwareGoesToTheBoardIn512ByteBlocksWithProgress() throws Exception {
        assertEquals(3, FirmwareUpdater2.splitIntoBlocks(new byte[1025]).length);
        assertEquals(1, FirmwareUpdater2.splitIntoBlocks(new byte[1025])[2].length);
        assertEquals(2, FirmwareUpdater2.splitIntoBlocks(new byte[1024]).length);
        connect("ghostsqf");
        Files.write(new File(app.getFilesDir(), "pro.bin").toPath(), String.format("%-1100s", "4.2.0").getBytes(StandardCharsets.UTF_8));
        List<Object> progress = new ArrayList<>();
        // as the platform: a status request is still being written as the first block goes, which the stack refuses
        link.oneOperationAtATime = true;
        BleDeviceManager.getInstance().enqueueWrite("30#R*");
        new FirmwareUpdater2((FirmwareUpdater2.FirmwareUpdateListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{FirmwareUpdater2.FirmwareUpdateListener.class}, (proxy, method, args) -> {
                    progress.add(args == null ? method.getName() : args[0]);
                    return null;
                }), app).sendStoredFirmware(app);
        idle(100);
        assertEquals(List.of(0.0, 1.0 / 3 * 100, 2.0 / 3 * 100, 100.0, "onDownloadComplete"), progress);
        BoardCommand.selectCommandForVersion(MainActivity.defaultLabel).sendFileCommand(BoardCommand.FileCommand.fileuplodcompleted);
        idle(100);
        assertEquals("4.2.0", link.board.firmwareVersion);
    }

    @Test
    public void neozBoardGetsTheBlockThatTheStackRefusedOnceItIsFree() throws Exception {
        connect("Neoz");
        Files.write(new File(app.getFilesDir(), "pro.bin").toPath(), String.format("%-600s", "4.2.0").getBytes(StandardCharsets.UTF_8));
        List<Object> progress = new ArrayList<>();
        // the Neoz board's own handler: its first block, too, is refused while the status request is written
        link.oneOperationAtATime = true;
        BleDeviceManager.getInstance().enqueueWrite("30#R*");
        new FirmwareUpdater2((FirmwareUpdater2.FirmwareUpdateListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{FirmwareUpdater2.FirmwareUpdateListener.class}, (proxy, method, args) -> {
                    progress.add(args == null ? method.getName() : args[0]);
                    return null;
                }), app).sendStoredFirmware(app);
        idle(100);
        assertEquals(List.of(0.0, 50.0, 100.0, "onDownloadComplete"), progress);
    }
}
