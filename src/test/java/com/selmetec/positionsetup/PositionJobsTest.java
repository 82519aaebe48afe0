/*
 * Robolectric tests of the position-setup jobs. They cover the tabbed picker marking the current
 * position and opening the custom editor, the FEN editor activity rejecting a position without
 * both kings and returning an edited FEN, and Discard after the editor is recreated. They also
 * cover guiding the physical board to a target position through BoardLink, a repeated board start
 * signal, and face-to-face setup from the home screen. Board tests call connectBoard first, which
 * serves the UART service, binds, scans for the advertising link and connects through the shared
 * BleDeviceManager; releaseBoard then disconnects and clears the singletons after every test.
 * connectBoard, releaseBoardState and close are public static, so other test classes can call
 * them.
 */
package com.selmetec.positionsetup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import androidx.appcompat.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.dorvinex.chessapp.ble.dfu.BleDeviceManager;
import com.dorvinex.chessapp.pojo.EngineGamePlay;
import com.dorvinex.common.positionsetup.PositionSetupActivity;
import com.dorvinex.common.positionsetup.PositionSetupFragment2;
import com.dorvinex.common.ui.ConfirmDialogFragment;
import com.dorvinex.common.views.BaseBoardView;
import com.selmetec.boardview.ActualBoardSetupScreen;
import com.selmetec.home.HomeFragment;
import com.dorvinex.chessapp.ui.GameStartFragment;
import com.dorvinex.chessapp.util.AppUtils;
import com.dorvinex.chessmoves.model.Player;
import android.widget.EditText;
import com.valledor.chess.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import no.nordicsemi.android.support.v18.scanner.ScanResult;
import standin.BoardLink;
import standin.ScreenHost;

/** The position picker, the FEN editor activity, setting up the real board, face-to-face play. */
@RunWith(RobolectricTestRunner.class)
public class PositionJobsTest {

    /**
     * Advances the main looper's clock by ms, runs the tasks that fall due, then drains whatever
     * they posted.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The stand-in board, scanned and connected as the home screen does (see BoardStandInTest). */
    public static BoardLink connectBoard() {
        Application app = RuntimeEnvironment.getApplication();
        // The link exists from here, but a scan can find it only after advertise is called.
        BoardLink link = new BoardLink("Swap", "C0:FF:EE:00:00:17");
        // The UART service is served before the manager binds to it below.
        BoardLink.serveUartService(app);
        List<ScanResult> found = new ArrayList<>();
        BleDeviceManager manager = BleDeviceManager.getInstance();
        // A dynamic Proxy implements BleListener without writing every method. Batch scan results
        // are collected into found, isReadyToScan answers true so the scan may start, and every
        // other callback returns null.
        manager.setListener((BleDeviceManager.BleListener) java.lang.reflect.Proxy.newProxyInstance(PositionJobsTest.class.getClassLoader(),
                new Class<?>[]{BleDeviceManager.BleListener.class}, (proxy, method, args) -> {
                    if (method.getName().equals("onBatchScanResult")) found.addAll((List<ScanResult>) args[0]);
                    return method.getName().equals("isReadyToScan") ? Boolean.TRUE : null;
                }));
        // The manager binds before scanning, and idle(0) lets the bind complete first.
        manager.bindUartService(app);
        idle(0);
        // The scan starts before the link advertises, and idle(3000) lets the 3000-long scan
        // window pass so that batch results reach found.
        manager.startScan(3000, true);
        link.advertise();
        idle(3000);
        // If the scan found nothing, found.get(0) throws and the test fails here, before any game
        // screen is involved.
        manager.connectToDevice(found.get(0));
        idle(0);
        assertTrue(manager.isConnected());
        return link;
    }

    @After
    public void releaseBoard() throws Exception {
        // Disconnects only a live connection, and idles so the disconnect callbacks run before the
        // manager is destroyed.
        if (BleDeviceManager.getInstance().isConnected()) {
            BleDeviceManager.getInstance().disconnect();
            idle(0);
        }
        releaseBoardState();
    }

    /** Drops the board manager and the command sender (it remembers the last LED state sent) for the next test. */
    public static void releaseBoardState() throws ReflectiveOperationException {
        // Destroying the instance makes the next getInstance build a new manager with no listener
        // or connection.
        BleDeviceManager.destroyInstance();
        // Setting the private static instance to null by reflection makes the next use build a
        // fresh sender; if the field is renamed, getDeclaredField throws NoSuchFieldException.
        Field sender = com.selmetec.ble.commands.StatusCommandSender.class.getDeclaredField("instance");
        sender.setAccessible(true);
        sender.set(null, null);
    }

    /** Ends the activity, so that its game screens stop listening to the board before the next test. */
    public static void close(ActivityController<?> controller) {
        // Goes through pause, stop and destroy in lifecycle order, then idles so the work posted
        // by those steps runs.
        controller.pause().stop().destroy();
        idle(0);
    }

    /** Presses the positive button of the dialog the fragment shows. */
    private static void positive(DialogFragment dialog) {
        ((AlertDialog) dialog.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idles so that whatever the button posts, such as closing the dialog or navigating, has
        // run before the caller looks again.
        idle(0);
    }

    /**
     * Sends a down and an up 50 ms apart at the same point, both stamped from the current uptime,
     * which the board view takes as one tap at (x, y); idle runs what the tap posts.
     */
    private static void tap(View view, float x, float y) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle(0);
    }

    @Test
    public void pickerMarksTheChosenPositionAndCustomOpensTheEditor() {
        // The second argument picks the tab: with middle, the pager opens on index 1, as checked
        // next.
        ScreenHost host = ScreenHost.show(ChoosePositionViewPager.newInstance("Giuoco Pianissimo", "middle"));
        ViewPager pager = host.findViewById(R.id.viewpager);
        assertEquals(1, pager.getCurrentItem());
        // ViewPager keeps several page views as children at once, so the grid is found by its
        // state rather than by child index: it is the one whose item 1 shows the check mark.
        RecyclerView grid = null;
        for (int i = 0; i < pager.getChildCount(); i++) {
            RecyclerView g = pager.getChildAt(i).findViewById(R.id.gridview);
            if (g.getAdapter() != null && g.getAdapter().getItemCount() > 1
                    && g.findViewHolderForAdapterPosition(1) != null && g.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.checkmarkicon).getVisibility() == View.VISIBLE)
                grid = g;
        }
        assertNotNull("no grid marks Giuoco Pianissimo", grid);
        // Only the chosen position is marked, so item 0 of the same grid has its check mark gone.
        assertEquals(View.GONE, grid.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.checkmarkicon).getVisibility());

        // The custom button replaces the picker in content_main with the editor.
        host.findViewById(R.id.custompositionbtn).performClick();
        idle(0);
        assertTrue(host.getSupportFragmentManager().findFragmentById(R.id.content_main) instanceof PositionSetupFragment);
    }

    @Test
    public void editorNeedsBothKingsAndReturnsTheFen() {
        // 4k3 is the only piece rank: four empty squares, a black king on e8, then three empty
        // squares. There is no white king.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PositionSetupActivity.class)
                .putExtra("KEY_FEN", "4k3/8/8/8/8/8/8/8 w - - 0 1");
        ActivityController<PositionSetupActivity> controller = Robolectric.buildActivity(PositionSetupActivity.class, intent).setup();
        PositionSetupActivity activity = controller.get();
        View root = activity.getSupportFragmentManager().findFragmentByTag("posfrag").getView();
        // Done with a king missing shows a toast; any of the four invalid-position messages is
        // accepted, and the activity must stay open.
        root.findViewById(R.id.btn_done).performClick();
        assertTrue(Arrays.asList(activity.getString(R.string.invalid_position_1), activity.getString(R.string.invalid_position_2),
                activity.getString(R.string.invalid_position_3), activity.getString(R.string.invalid_position_4)).contains(ShadowToast.getTextOfLatestToast()));
        assertTrue(!activity.isFinishing());

        // a white king on e1, then Back: asked to save, Save returns the new position
        BaseBoardView board = root.findViewById(R.id.board_view);
        root.findViewWithTag("16").performClick();
        int s = board.squareSize;
        // x = 4*s + s/2 is the centre of column 4 (the e-file) and y = 7*s + s/2 is the centre of
        // the bottom row, so the selected piece lands on e1.
        tap(board, 4 * s + s / 2f, 7 * s + s / 2f);
        // Back with an unsaved change asks before leaving, with a dialog tagged dlgdis in the
        // editor's child fragment manager.
        activity.onBackPressed();
        idle(0);
        PositionSetupFragment2 editor = (PositionSetupFragment2) activity.getSupportFragmentManager().findFragmentByTag("posfrag");
        ConfirmDialogFragment ask = (ConfirmDialogFragment) editor.getChildFragmentManager().findFragmentByTag("dlgdis");
        // The positive button saves: the activity finishes with RESULT_OK and the new FEN.
        positive(ask);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The bottom rank reads 4K3: the king sits on e1, matching the tap above.
        assertEquals("4k3/8/8/8/8/8/8/4K3 w - - 0 1", shadowOf(activity).getResultIntent().getStringExtra("KEY_FEN"));
    }

    @Test
    public void discardAskedBeforeTheEditorIsRecreatedStillLeaves() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PositionSetupActivity.class)
                .putExtra("KEY_FEN", "4k3/8/8/8/8/8/8/4K3 w - - 0 1");
        ActivityController<PositionSetupActivity> controller = Robolectric.buildActivity(PositionSetupActivity.class, intent).setup();
        View root = controller.get().getSupportFragmentManager().findFragmentByTag("posfrag").getView();
        BaseBoardView board = root.findViewById(R.id.board_view);
        root.findViewWithTag("16").performClick();
        int s = board.squareSize;
        // Places the selected piece in column 3 of the bottom row, so the editor has an unsaved
        // change when Back is pressed.
        tap(board, 3 * s + s / 2f, 7 * s + s / 2f);
        controller.get().onBackPressed();
        idle(0);
        // the screen turns while the save question shows; Discard then leaves the editor
        controller.recreate();
        idle(0);
        PositionSetupActivity activity = controller.get();
        Fragment editor = activity.getSupportFragmentManager().findFragmentByTag("posfrag");
        DialogFragment ask = (DialogFragment) editor.getChildFragmentManager().findFragmentByTag("dlgdis");
        ((AlertDialog) ask.getDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle(0);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    @Test
    public void realBoardIsSetUpSquareBySquareBeforeTheGameStarts() throws Exception {
        BoardLink link = connectBoard();
        // A one-element array lets the lambda record the game it is given.
        EngineGamePlay[] started = new EngineGamePlay[1];
        // The target differs from the start position only by the e-pawn: rank 4 reads 4P3 and rank
        // 2 reads PPPP1PPP.
        String target = "rnbqkbnr/pppppppp/8/8/4P3/8/PPPP1PPP/RNBQKBNR b KQkq - 0 1";
        // The callback runs once the board matches the target; until then started[0] stays null.
        ActualBoardSetupScreen sheet = ActualBoardSetupScreen.newInstance(target, (play, fen) -> started[0] = play);
        ScreenHost host = ScreenHost.show(new androidx.fragment.app.Fragment());
        sheet.show(host.getSupportFragmentManager(), "dialog");
        idle(0);
        // a pawn put on the wrong square: the screen marks where it belongs, the board lights both squares
        link.board.move("e2e3");
        idle(0);
        // markedSquares is private in BaseBoardView and is read by reflection to see which square
        // the sheet highlights.
        Field marked = BaseBoardView.class.getDeclaredField("markedSquares");
        marked.setAccessible(true);
        assertEquals(Arrays.asList(36), ((List<Integer>) marked.get(sheet.getView().findViewById(R.id.boardimage))));
        // The failure message is the LED string itself, and it must name both the wrong square and
        // the right one.
        assertTrue(link.board.leds, link.board.leds.contains("e3") && link.board.leds.contains("e4"));
        assertNull(started[0]);

        // Moving the pawn on to its target square completes the setup, so the callback fires.
        link.board.move("e3e4");
        idle(0);
        assertNotNull(started[0]);
        assertEquals(1, started[0].mode);
    }


    @Test
    public void boardStartSignalSentTwiceStartsOneGame() throws Exception {
        BoardLink link = connectBoard();
        // A list counts every start, so a repeated callback would show up as a size above 1.
        List<EngineGamePlay> started = new ArrayList<>();
        ActualBoardSetupScreen sheet = ActualBoardSetupScreen.newInstance(
                "rnbqkbnr/pppppppp/8/8/4P3/8/PPPP1PPP/RNBQKBNR b KQkq - 0 1", (play, fen) -> started.add(play));
        ScreenHost host = ScreenHost.show(new androidx.fragment.app.Fragment());
        sheet.show(host.getSupportFragmentManager(), "dialog");
        idle(0);
        // the board sends its start signal twice before the sheet has closed
        link.send(standin.StandInBoard.UART_TX, "14#GO*".getBytes());
        link.send(standin.StandInBoard.UART_TX, "14#GO*".getBytes());
        idle(0);
        // The sheet starts exactly one game, however many times the signal arrives.
        assertEquals(1, started.size());
    }

    @Test
    public void faceToFaceSettingsStartALocalGame() {
        // This class has no @Before, so the test sets its own current player.
        Player me = new Player().setPlayerId("me").setDisplayName("Me");
        me.setEmail("me@example.com");
        AppUtils.setPlayer(RuntimeEnvironment.getApplication(), me);
        standin.StandInServer.start();
        // The board screen binds the analysis service, so it is registered here as Android would
        // bind it.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new android.content.ComponentName(RuntimeEnvironment.getApplication(), com.selmetec.analysis.ThreatAndHintService.class),
                Robolectric.buildService(com.selmetec.analysis.ThreatAndHintService.class).create().get().onBind(null));
        ActivityController<com.dorvinex.chessapp.ui.MainActivity> main = Robolectric.buildActivity(com.dorvinex.chessapp.ui.MainActivity.class).setup();
        com.dorvinex.chessapp.ui.MainActivity host = main.get();
        // dispatchAppVisibility is called by reflection to mark the window visible before the home
        // screen is used.
        org.robolectric.util.ReflectionHelpers.callInstanceMethod(host.getWindow().getDecorView().getViewRootImpl(), "dispatchAppVisibility",
                org.robolectric.util.ReflectionHelpers.ClassParameter.from(boolean.class, true));
        idle(0);
        Fragment home = host.getSupportFragmentManager().findFragmentById(R.id.content_main);
        assertTrue(String.valueOf(home), home instanceof HomeFragment);
        home.getView().findViewById(R.id.facetofacelayout).performClick();
        idle(0);
        // The dialog tag is reused: the first confirmation is answered here, and the same tag then
        // holds the settings dialog. Each lookup must therefore come after the step before it.
        positive((DialogFragment) home.getChildFragmentManager().findFragmentByTag("dialog"));
        // The settings dialog is fetched only after the previous positive click has idled, so the
        // tag now points to it.
        DialogFragment settings = (DialogFragment) home.getChildFragmentManager().findFragmentByTag("dialog");
        ((EditText) settings.getView().findViewById(R.id.opponame)).setText("Zoe");
        settings.getView().findViewById(R.id.playgame).performClick();
        idle(0);
        // Another confirmation under the tag dialog follows playgame and must be accepted before
        // the game start screen appears.
        positive((DialogFragment) home.getChildFragmentManager().findFragmentByTag("dialog"));
        Fragment start = host.getSupportFragmentManager().findFragmentById(R.id.content_main);
        assertTrue(String.valueOf(start), start instanceof GameStartFragment);
        // GameStartFragment carries the game in its arguments under the key gp.
        com.dorvinex.chessapp.pojo.GamePlay play = start.getArguments().getParcelable("gp");
        assertEquals(11, play.mode);
        // The typed name belongs to whichever side the user is not playing.
        assertEquals("Zoe", play.isUserWhite ? play.black.displayName : play.white.displayName);
        // After 2000 ms the start screen has been replaced by the board, tagged NewBoardFragment.
        idle(2000);
        assertEquals("NewBoardFragment", host.getSupportFragmentManager().findFragmentById(R.id.content_main).getTag());
        close(main);
    }
}
