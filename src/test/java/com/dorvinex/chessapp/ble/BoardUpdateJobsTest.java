package com.dorvinex.chessapp.ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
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
import com.dorvinex.chessapp.util.AppUtils;
import com.dorvinex.chessmoves.model.Player;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;
import com.google.gson.JsonObject;
import com.selmetec.home.UserConfigManager;
import com.valledor.chess.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Base64;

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
        org.robolectric.shadows.ShadowLog.stream = System.out;
        link = new BoardLink(name, ADDRESS);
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
    }

    @Test
    public void dfuUpdateHandsTheFirmwareToTheDfuServiceAndShowsItsProgress() throws Exception {
        byte[] zip = "firmware 4.1.0".getBytes(StandardCharsets.UTF_8);
        server.hold("firmware", fw("gks", "4.1.0", zip));
        connect("Square Off");
        click(R.id.connectbutton);
        click(R.id.firmwareupgraderow);
        assertEquals("UpdateFragment", screen().getClass().getSimpleName());
        assertTrue(link.board.dfuMode);
        // the board restarts into its boot loader: the link drops and it advertises as DfuTarg
        System.out.println("DBG prefs=" + PreferenceManager.getDefaultSharedPreferences(app).getAll());
        shadowOf(BleDeviceManager.getInstance().getUartService().gatt).notifyDisconnection(ADDRESS);
        idle(100);
        link.advertise();
        idle(100);
        System.out.println("DBG started=" + ReflectionHelpers.getField(screen(), "updateStarted") + " " + screen() + " " + ((TextView) ((ViewGroup) screen().getView()).getChildAt(0)).getText());
        Intent[] dfu = new Intent[1];
        for (int i = 0; i < 30; i++) { idle(100); Thread.sleep(50); }
        System.out.println("DBG after " + ((TextView) ((ViewGroup) screen().getView()).getChildAt(0)).getText() + " svc=" + shadowOf(app).peekNextStartedService());
        ScreenHost.waitFor(() -> (dfu[0] = shadowOf(app).getNextStartedService()) != null);
        assertEquals(DfuService.class.getName(), dfu[0].getComponent().getClassName());
        assertEquals(ADDRESS, dfu[0].getStringExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS));
        assertArrayEquals(zip, Files.readAllBytes(new File(dfu[0].getStringExtra(DfuBaseService.EXTRA_FILE_PATH)).toPath()));
        TextView status = (TextView) ((ViewGroup) screen().getView()).getChildAt(0);
        dfuBroadcast(40);
        assertTrue(status.getText().toString(), status.getText().toString().contains("40%"));
        dfuBroadcast(DfuBaseService.PROGRESS_COMPLETED);
        assertEquals("Firmware updated", status.getText().toString());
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
}
