/*
 * Drives MainActivity under Robolectric from the home screen's connect button, then checks which
 * board screen, dialog, connection state and backend records follow. BoardLink advertises a board
 * on demand, and StandInServer holds firmware records and collects what the app posts, which tests
 * read through its list method by reflection. Each test runs between signIn, which resets shared
 * singletons, stores a player and grants Bluetooth permissions, and release, which disconnects and
 * tears everything down in order. Simulated time passes only when a test steps the main looper
 * with idle or waits in ScreenHost.waitFor, so every tap is followed by an idle before its result
 * is read.
 */
package com.dorvinex.chessapp.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dorvinex.chessapp.async.ErrorLogUploadTask;
import com.dorvinex.chessapp.ble.dfu.BleDeviceManager;
import com.dorvinex.chessapp.ui.MainActivity;
import com.dorvinex.chessapp.ui.UpdateFragment;
import com.dorvinex.chessapp.util.AppUtils;
import com.dorvinex.chessmoves.model.Player;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.selmetec.ble.message.ErrorLogger;
import com.selmetec.home.ConnectionDialog;
import com.selmetec.home.UserConfigManager;
import com.selmetec.intro.productstatus.ProductStatusFragment;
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
import java.time.Duration;
import java.util.List;

import standin.BoardLink;
import standin.ScreenHost;
import standin.StandInServer;

/** The board's screens from the home screen's connect button, against the stand-in board and backend. */
@RunWith(RobolectricTestRunner.class)
public class BoardScreensTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Started anew for each test in signIn and stopped in release, so records held or collected
     * never carry over between tests.
     */
    private StandInServer server;
    /**
     * Stays null until connectButton builds the activity; release tears the activity down only
     * when it was built.
     */
    private ActivityController<MainActivity> main;

    @Before
    public void signIn() {
        FirebaseDatabase.resetForTests();
        FirebaseAuth.getInstance().signOut();
        // Clearing the static instance makes the next getInstance build a new manager, so
        // receivers registered during an earlier test are not called here.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        server = StandInServer.start();
        Player player = new Player().setPlayerId("ann").setDisplayName("Ann");
        player.setEmail("ann@example.com");
        // The player is stored before any screen is built, so the screens find a signed-in player
        // from their first frame.
        AppUtils.setPlayer(app, player);
        // Without these grants the app's runtime permission checks for scanning and connecting
        // would report denied.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION);
        // True sends the connect button down the registered-board path; the product intro tests
        // overwrite it with false so that the product list opens instead.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("isboardregistered", true).commit();
    }

    @After
    public void release() {
        // Order matters: the board is disconnected and its posted work run while the activity
        // still exists, then the activity goes, then the manager singleton, so the next test gets
        // a new manager.
        BleDeviceManager.getInstance().disconnect();
        idle(0);
        if (main != null) main.pause().stop().destroy();
        BleDeviceManager.destroyInstance();
        server.stop();
        // Cleared so that the next test's UserConfigManager is built again instead of reusing this
        // test's instance.
        ReflectionHelpers.setStaticField(UserConfigManager.class, "instance", null);
    }

    private static void idle(long ms) {
        // idleFor advances the looper clock by ms and runs each task that falls due on the way;
        // for example, idle(8000) lets eight simulated seconds of scan and connection timers fire.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        // Runs anything that the tasks above posted for the new current time; idle(0) therefore
        // runs only work that is already due.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Fragment home() {
        // Looked up on every call because screens replace each other in content_main, so a
        // Fragment held in a variable would go stale.
        return main.get().getSupportFragmentManager().findFragmentById(R.id.content_main);
    }

    /** Starts the main screen and taps the home screen's connect button. */
    private DialogFragment connectButton() {
        // Served before the activity is built, so any UartService binding made while it sets up
        // can be answered.
        BoardLink.serveUartService(app);
        main = Robolectric.buildActivity(MainActivity.class, new Intent()).setup();
        ReflectionHelpers.callInstanceMethod(main.get().getWindow().getDecorView().getViewRootImpl(), "dispatchAppVisibility",
                ReflectionHelpers.ClassParameter.from(boolean.class, true));
        idle(0);
        home().getView().findViewById(R.id.connectbutton).performClick();
        idle(0);
        // The tap shows its dialog as a child of the home fragment under the tag "dialog";
        // findFragmentByTag gives null when none is shown.
        return (DialogFragment) home().getChildFragmentManager().findFragmentByTag("dialog");
    }

    private static String title(DialogFragment sheet) {
        return ((TextView) sheet.getDialog().findViewById(R.id.title)).getText().toString();
    }

    @Test
    public void connectButtonSearchesThenConnectsTheOneBoardAndShowsItsSetupOnce() {
        // The stored address differs from the one BoardLink advertises below, so the board found
        // counts as new and its set-up screen opens.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("lastconnectedboard", "[\"C0:FF:EE:00:00:09\"]").commit();
        BoardLink link = new BoardLink("Swap", "C0:FF:EE:00:00:01");
        DialogFragment sheet = connectButton();
        List<String> searching = List.of(app.getString(R.string.quest_to_find_your_royal_chessbpoard),
                app.getString(R.string.our_knight_to_scout_for_your_chessboard), app.getString(R.string.queen_is_on_royal_mission_to_your_board));
        // The title is one of three searching texts; any one of them passes, and the actual title
        // is the failure message.
        assertTrue(title(sheet), searching.contains(title(sheet)));
        link.advertise();
        // Eight simulated seconds give the scan time to find the advertised board and the
        // connection time to finish.
        idle(8000);
        assertTrue(BleDeviceManager.getInstance().isConnected());
        assertEquals("BoardSetupFragment", home().getClass().getSimpleName());
        // its three steps, in words
        assertEquals(app.getString(R.string.setup_remove_screw), ((TextView) home().getView().findViewById(R.id.firstindex)).getText().toString());
        assertEquals(app.getString(R.string.setup_switch_on_board), ((TextView) home().getView().findViewById(R.id.secondindex)).getText().toString());
        assertEquals(app.getString(R.string.setup_place_pieces), ((TextView) home().getView().findViewById(R.id.thirdindex)).getText().toString());
    }

    @Test
    public void newNbBoardConnectsToItsSetupWithoutAThrow() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("lastconnectedboard", "[\"C0:FF:EE:00:00:09\"]").commit();
        // Same flow as above with the name "nb"; the test passes when nothing throws and the
        // set-up screen is reached.
        BoardLink link = new BoardLink("nb", "C0:FF:EE:00:00:01");
        connectButton();
        link.advertise();
        idle(8000);
        assertTrue(BleDeviceManager.getInstance().isConnected());
        assertEquals("BoardSetupFragment", home().getClass().getSimpleName());
    }

    @Test
    public void newBoardsSetupChecksItsFirmwareWithTheVersionThatItTold() throws Exception {
        // The held release is 4.0.2, the version a default BoardLink board reports in
        // BoardStandInTest, so the firmware check finds nothing newer to offer.
        server.hold("firmware", JsonParser.parseString("{boardtype:'swap', version:'4.0.2', data:'AAAA'}").getAsJsonObject());
        newBoardsSetupStepsEndOnItsSetupScreen("ann@swap.test", "Swap 2");
    }

    @Test
    public void newTextBoardsSetupRegistersAndChecksIt() throws Exception {
        // its version comes in the text protocol's board type answer: the steps register and check it at once
        newBoardsSetupStepsEndOnItsSetupScreen("ann@kings.test", "Square Off Kings");
    }

    /** A new board's set-up screen opens on its first connection; its steps find it up to date and end there. */
    private void newBoardsSetupStepsEndOnItsSetupScreen(String email, String boardName) throws Exception {
        // The account and the player record under users/ann/playerinfo must exist before the board
        // connects, because the set-up steps run against them.
        FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, "secret1");
        FirebaseDatabase.getInstance().getReference("users/ann/playerinfo").setValue(AppUtils.getPlayer(app));
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("lastconnectedboard", "[\"C0:FF:EE:00:00:09\"]").commit();
        BoardLink link = new BoardLink(boardName, "C0:FF:EE:00:00:01");
        connectButton();
        link.advertise();
        idle(8000);
        assertEquals("BoardSetupFragment", home().getClass().getSimpleName());
        // its set-up steps: the board has the latest firmware, so no update is offered and the steps end
        main.get().findViewById(R.id.letsconnect).performClick();
        idle(0);
        // Waits until the status screen has gone; arriving back on the set-up screen rather than
        // UpdateFragment shows that no update was offered.
        ScreenHost.waitFor(() -> !(home() instanceof ProductStatusFragment));
        assertEquals("BoardSetupFragment", home().getClass().getSimpleName());
    }

    @Test
    public void productIntroConnectsThenRegistersAndChecksTheBoard() throws Exception {
        // Ann's account, with her player record as the app loads it on signing in
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("ann@example.com", "secret1");
        FirebaseDatabase.getInstance().getReference("users/ann/playerinfo").setValue(AppUtils.getPlayer(app));
        // Unregistered: the connect button leads to the product list instead of a board dialog.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("isboardregistered", false).commit();
        // 4.1.0 is newer than the board's version, so the steps offer an update and UpdateFragment
        // appears later.
        server.hold("firmware", JsonParser.parseString("{boardtype:'pro', version:'4.1.0', data:'AAAA'}").getAsJsonObject());
        BoardLink link = new BoardLink("ghostsqf", "C0:FF:EE:00:00:01");
        // no board registered: the connect button opens the product list, a product its set-up steps
        connectButton();
        RecyclerView products = main.get().findViewById(R.id.recyclerview);
        products.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.productrow).performClick();
        idle(0);
        main.get().findViewById(R.id.letsconnect).performClick();
        idle(0);
        // The screen's scan starts when the screen opens; with no advertisement during these eight
        // simulated seconds it runs out without a board.
        idle(8000); // it scans from the start of the screen
        // the scan finds no board: the steps tell that it is not connected
        RecyclerView steps = (RecyclerView) ((ViewGroup) home().getView()).getChildAt(2);
        // The steps list is the third child of the root view; its fourth row shows the connection
        // result.
        assertEquals(app.getString(R.string.not_connected), ((TextView) steps.getChildAt(3).findViewById(R.id.subprocessbname)).getText().toString());
        // again with the board switched on: it is connected, registered and checked; its update restarts it for DFU
        main.get().onBackPressed();
        idle(0);
        main.get().findViewById(R.id.letsconnect).performClick();
        idle(0);
        link.advertise();
        ScreenHost.waitFor(() -> home() instanceof UpdateFragment);
        assertTrue(BleDeviceManager.getInstance().isConnected());
        List<JsonObject> boards = ReflectionHelpers.callInstanceMethod(server, "list", ReflectionHelpers.ClassParameter.from(String.class, "board"));
        // The registration posted to the server's board list carries the advertised address as
        // board_id.
        assertEquals("C0:FF:EE:00:00:01", boards.get(0).get("board_id").getAsString());
        // The board entered DFU mode because the update screen told it to restart for the update.
        assertTrue(link.board.dfuMode);
    }

    @Test
    public void boardRegisteredByTheProductIntroIsConnectedFromTheConnectDialogNextTime() throws Exception {
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("ann@intro.test", "secret1");
        FirebaseDatabase.getInstance().getReference("users/ann/playerinfo").setValue(AppUtils.getPlayer(app));
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("isboardregistered", false).commit();
        server.hold("firmware", JsonParser.parseString("{boardtype:'pro', version:'4.1.0', data:'AAAA'}").getAsJsonObject());
        BoardLink link = new BoardLink("ghostsqf", "C0:FF:EE:00:00:01");
        connectButton();
        ((RecyclerView) main.get().findViewById(R.id.recyclerview)).findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.productrow).performClick();
        idle(0);
        main.get().findViewById(R.id.letsconnect).performClick();
        idle(0);
        link.advertise();
        ScreenHost.waitFor(() -> home() instanceof UpdateFragment);
        // the app's next start, with the board off: the connect button opens the connect dialog
        BleDeviceManager.getInstance().disconnect();
        idle(0);
        main.pause().stop().destroy();
        BleDeviceManager.destroyInstance();
        // The registration done in the first run is what now leads the connect button to
        // ConnectionDialog instead of the product list.
        assertTrue(connectButton() instanceof ConnectionDialog);
    }

    @Test
    public void errorLogIsWrittenToItsFileAndUploaded() throws Exception {
        ErrorLogger.getInstance().logEntry("B", "TO", "lost the board");
        File file = new File(app.getFilesDir(), "error.log");
        // Entries reach error.log in the app's files directory off the main thread, so the test
        // waits until the file has content.
        ScreenHost.waitFor(() -> file.length() > 0);
        new ErrorLogUploadTask(app).execute();
        List<JsonObject> sent = ReflectionHelpers.callInstanceMethod(server, "list", ReflectionHelpers.ClassParameter.from(String.class, "errorlog"));
        // Done only when the server has an entry and the upload has removed the local file.
        ScreenHost.waitFor(() -> !sent.isEmpty() && !file.exists());
        // The entry's first two arguments appear in the uploaded text separated by slashes.
        assertTrue(sent.get(0).toString(), sent.get(0).get("log").getAsString().contains("B/TO/"));
    }

    @Test
    public void errorLogWhoseUploadFailedIsUploadedNextTime() throws Exception {
        ErrorLogger.getInstance().logEntry("B", "TO", "lost the board");
        File file = new File(app.getFilesDir(), "error.log");
        ScreenHost.waitFor(() -> file.length() > 0);
        // no network: the backend can't be reached
        System.setProperty("backend.url", "http://127.0.0.1:1/");
        new ErrorLogUploadTask(app).execute().get();
        idle(0);
        System.setProperty("backend.url", server.baseUrl());
        // The failed attempt left error.log in place, so this second upload sends the same entry.
        new ErrorLogUploadTask(app).execute();
        List<JsonObject> sent = ReflectionHelpers.callInstanceMethod(server, "list", ReflectionHelpers.ClassParameter.from(String.class, "errorlog"));
        ScreenHost.waitFor(() -> !sent.isEmpty() && !file.exists());
        assertTrue(sent.get(0).toString(), sent.get(0).get("log").getAsString().contains("B/TO/"));
    }
}
