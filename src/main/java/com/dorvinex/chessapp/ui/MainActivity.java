/*
 * Hosts the app's screens in one activity: nearly every callback from a screen or dialog replaces
 * the fragment in R.id.content_main, and some push onto the back stack so Back can undo them.
 * Board discovery comes in through onScanResults and onDeviceScanned. Depending on the device name
 * and a stored lock flag, these either connect the board, show the product intro or route it to
 * the update screen, and lastScanResult and the delayed runnables carry that decision forward. A
 * MainActivityHelper delegate created in onCreate receives local broadcasts, notifications and
 * session events, and the lifecycle methods pair up registration and removal of the broadcast
 * receiver and the Firebase connection listener.
 */
package com.dorvinex.chessapp.ui;

import android.Manifest;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.connect4.Connect4Engine;
import com.connect4.Connect4Game;
import com.valledor.chess.R;
import com.dorvinex.chessapp.ble.dfu.BleDeviceManager;
import com.dorvinex.chessapp.ble.dfu.BoardUtil;
import com.dorvinex.chessapp.ble.dfu.BoardUtils;
import com.dorvinex.chessapp.fcm.MyFCMService;
import com.dorvinex.chessapp.fcm.NotificationHelper;
import com.dorvinex.chessapp.helper.ApiKeyProvider;
import com.dorvinex.chessapp.helper.BatteryHelper;
import com.dorvinex.chessapp.pojo.EngineGamePlay;
import com.dorvinex.chessapp.pojo.LocalChallenge;
import com.dorvinex.chessapp.pojo.VideoCallObj;
import com.dorvinex.chessapp.ui.aftergame.GameOverFragment;
import com.dorvinex.chessapp.ui.boardscreen.BaseBoardFragment;
import com.dorvinex.chessapp.ui.conversation.CallManager;
import com.dorvinex.chessapp.ui.conversation.ConversationListFragment;
import com.dorvinex.chessapp.ui.random.OngoingGameFragment;
import com.dorvinex.chessapp.util.AppUtils;
import com.dorvinex.chessmoves.model.Challenge;
import com.dorvinex.common.ui.DialogListener;
import com.selmetec.ble.message.MessageLogger;
import com.selmetec.chat.ChatFragment;
import com.selmetec.devices.DeviceListDialog;
import com.selmetec.event.ChatWebFragment;
import com.selmetec.gamesetting.EngineGameSettingFragment;
import com.selmetec.home.HomeFragment;
import com.selmetec.home.NotificationDialogFragment;
import com.selmetec.home.NotificationItem;
import com.selmetec.home.NotificationListScreen;
import com.selmetec.intro.productintro.BoardSetupFragment;
import com.selmetec.leagues.LeagueDialogFragment;
import com.selmetec.lichess.LichessLoginView;
import com.selmetec.lichess.LichessManager;
import com.selmetec.liveevent.BroadcastEventFragment;
import com.selmetec.positionsetup.ChoosePositionViewPager;
import com.selmetec.setting.PermissionDialogFragment;
import com.selmetec.store.StoreFragment;
import com.selmetec.streamgame.StreamGameFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import no.nordicsemi.android.support.v18.scanner.ScanResult;

import org.json.JSONObject;

/**
 * The fragment tags used here ("HomeScreen", "NewBoardFragment", "updatefragment", "videocall")
 * also serve as lookup keys elsewhere in this class, so renaming a tag in one place breaks the
 * checks in another.
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener, DialogListener,
        GameCallbacks, EngineGameSettingFragment.PositionListener, LichessLoginView.ILichessLoginListener {

    public static String defaultLabel;
    /**
     * Static, so every instance shares it; onDestroy clears it.
     */
    public static boolean alive = false;
    public static int activeCount = 0;
    public static final String TAG = "MainActivity";
    /**
     * Set to true just before a board connection screen's initDfu is started from a granted
     * permission result, and nothing in this class resets it.
     */
    public boolean isRunning;
    /**
     * True from onStop until the next onStart; onDeviceScanned and handleBoardConnection return
     * early while it is set, so neither commits fragment transactions on a stopped activity, where
     * commit() can throw once state has been saved.
     */
    public boolean stopped = false;
    /**
     * Read by both update-screen paths (the delayed runnable and handleBoardConnection); while it
     * is true neither one pushes UpdateFragment. This class never assigns it.
     */
    public boolean dfuLoading;
    /**
     * The no-argument Handler binds to the Looper of the thread that builds the activity, so both
     * runnables below run on that thread; dfuScreenRunnable is posted with a 2000 ms delay and
     * boardLockRunnable with a 60000 ms delay.
     */
    Handler handler = new Handler();
    /**
     * Runs two seconds after handleBoardConnection finds neither the board nor the home screen
     * showing, and pushes the update screen onto the back stack under the "updatefragment" tag.
     */
    Runnable dfuScreenRunnable = new Runnable() {
        @Override
        public void run() {
            // The name comes from BleDeviceManager's connected device at run time, not from the
            // scan that triggered the post, so the check reflects whatever is connected when the
            // delay expires.
            if (BoardUtil.isFactoryName(BleDeviceManager.getInstance().connectedDevice.getScanRecord().getDeviceName())) {
                if (!dfuLoading) {
                    activityDelegate.logMessage("A", "__", "MA  mChangeLayoutRunnable load dfu screen");
                    UpdateFragment fragment = UpdateFragment.newInstance(false);
                    getSupportFragmentManager().beginTransaction().addToBackStack(null).replace(R.id.content_main, fragment, "updatefragment").commit();
                }
            }
        }
    };
    /**
     * Posted when a locked board reappears in DFU mode; after the delay it clears the lock and
     * starts a new filtered scan, so if that board is reported again to onDeviceScanned the lock
     * check there no longer holds and it takes the update-screen branch.
     */
    Runnable boardLockRunnable = new Runnable() {
        @Override
        public void run() {
            // The flag is removed before the scan starts so that a result arriving quickly is not
            // treated as locked again.
            AppUtils.removePreference("boardlockflag", MainActivity.this);
            if (BleDeviceManager.getInstance() != null) {
                BleDeviceManager.getInstance().startScan(10000, ApiKeyProvider.getScanFilter());
            }
        }
    };
    private LinearLayout callingLayout;
    private AppDialogFragment appUpdateDialog;
    private MainActivityHelper activityDelegate;
    /**
     * Overwritten by every onDeviceScanned call, even when that call connects nothing, and read
     * later by handleBoardConnection.
     */
    private ScanResult lastScanResult;
    /**
     * Registered in onStart for the actions listed in registerBleReceiver; each matching broadcast
     * is handed unchanged to the delegate.
     */
    BroadcastReceiver bleReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            activityDelegate.onBroadcast(context, intent);
        }
    };

    // TO check connect4
    private Connect4Engine connect4Engine;
    /**
     * Created only on a fresh onCreate; when the activity is recreated with saved state, this
     * field and connect4Engine stay null and their getters return null.
     */
    private Connect4Game connect4Game;
    private LoadingDialogFragment loadingDialog;
    /**
     * Kept so onPause can remove the same listener instance that observeConnection attached.
     */
    private com.google.firebase.database.ValueEventListener connectionListener;

    /**
     * Returns the permissions whose check comes back PERMISSION_DENIED, in input order; for
     * example, [SCAN granted, CONNECT denied, FINE_LOCATION denied] gives [CONNECT,
     * FINE_LOCATION]. An empty input gives an empty array, and a permission whose check throws is
     * left out, so it counts as granted.
     */
    String[] filterUngrantedPermissions(Context context, String[] permissions) {
        List<String> listPermissionsNeeded = new ArrayList<>();
        for (int p = 0; p < permissions.length; p++) {
            try {
                int permission;
                // Collect each permission that is not granted
                permission = context.checkSelfPermission(permissions[p]);
                if (permission == PackageManager.PERMISSION_DENIED) {
                    listPermissionsNeeded.add(permissions[p]);
                }
            } catch (Exception ex) {
            }
        }
        // Passing a zero-length array lets toArray allocate one of the exact size.
        return listPermissionsNeeded.toArray(new String[0]);
    }

    /**
     * Only acts when the activity is started and the scan reported no error. On the board or home
     * screen it decides at once from lastScanResult; on any other screen it defers to
     * dfuScreenRunnable.
     */
    private void handleBoardConnection(boolean scanError) {
        if (!stopped && !scanError) {
            Fragment boardFragment = getSupportFragmentManager().findFragmentByTag("NewBoardFragment");
            Fragment homeFragment = getSupportFragmentManager().findFragmentByTag("HomeScreen");
            boolean isBoardScreen = boardFragment instanceof BaseBoardFragment;
            boolean isHomeScreen = homeFragment instanceof HomeFragment;
            // Both lookups are by tag, so a screen only counts as the board or home screen if it
            // was committed under "NewBoardFragment" or "HomeScreen".
            if (!isBoardScreen && !isHomeScreen) {
                handler.postDelayed(dfuScreenRunnable, 2000);
            } else {
                // Boards passing isSelmeTecPro never get the update screen from here, even with a
                // factory name, and nothing is shown while a DFU load is running.
                if (lastScanResult != null && BoardUtil.isFactoryName(lastScanResult.getScanRecord().getDeviceName()) &&
                        !dfuLoading && !BoardUtil.isSelmeTecPro(lastScanResult)) {
                    activityDelegate.logMessage("A", "__", "MA handleBoardConnection load dfu screen");
                    UpdateFragment updateFragment = UpdateFragment.newInstance(false);
                    getSupportFragmentManager().beginTransaction().addToBackStack(null).replace(R.id.content_main, updateFragment, "updatefragment").commit();
                }
            }
        }
    }

    /**
     * Called from every onStart. LocalBroadcastManager delivers only broadcasts sent inside this
     * process, so these action strings never arrive from other apps.
     */
    private void registerBleReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.nordicsemi.nrfUART.ACTION_GATT_DISCONNECTED");
        filter.addAction("com.nordicsemi.nrfUART.DESCRIPTOR_WRITEN");
        filter.addAction("refresh-ongoing-games");
        filter.addAction("notificationrcvd");
        filter.addAction("com.nordicsemi.nrfUART.ACTION_GATT_CONNECTED");
        filter.addAction("com.nordicsemi.nrfUART.BLE_ON");
        filter.addAction("com.nordicsemi.nrfUART.BLE_TERN_OFF");
        filter.addAction("achievementdata");
        filter.addAction("leagueOver");
        LocalBroadcastManager.getInstance(this)
                .registerReceiver(bleReceiver, filter);
    }

    /**
     * Asks the user whether to stream. On confirm, a null or literal "null" list opens
     * StreamGameFragment, and any other string is handed to BroadcastEventFragment; both screens
     * go onto the back stack. Cancel does nothing beyond the dialog closing.
     */
    private void showStreamGameDialog(final String list) {
        appUpdateDialog = AppDialogFragment.newInstance(new DialogListener() {
            @Override
            public void onNegativeClick(int requestCode) {
            }

            @Override
            public void onPositiveClick(int requestCode) {
                // Checking the text "null" as well as a Java null covers a value that arrives as a
                // string, for example from an intent extra or JSON.
                if (list == null || list.equals("null")) {
                    Log.d(TAG, "onPositiveClick: pager = " + list);
                    StreamGameFragment fragment = new StreamGameFragment();
                    getSupportFragmentManager().beginTransaction().addToBackStack(null).replace(R.id.content_main, fragment).commit();
                } else {
                    Log.d(TAG, "onPositiveClick: list= " + list);
                    BroadcastEventFragment event = BroadcastEventFragment.Companion.newInstance(list);
                    getSupportFragmentManager().beginTransaction().addToBackStack(null).replace(R.id.content_main, event).commit();
                }
            }
        }, getString(R.string.stream_game), getString(R.string.do_you_want_to_stream),
                R.string.btn_okay, R.string.cancel, 0);

        appUpdateDialog.show(getSupportFragmentManager(), "app_update");
    }

    /**
     * Logs a "league" analytics event with action "showleaguepopover" before showing the league
     * dialog for the given url.
     */
    @Override
    public void onTextUpdate(String url) {
        HashMap<String, Object> map = new HashMap<>();
        map.put("action", "showleaguepopover");
        AppUtils.logEvent(MainActivity.this, "league", map);
        LeagueDialogFragment fragment = LeagueDialogFragment.newInstance(url);
        fragment.show(getSupportFragmentManager(), "leaguedialog");
    }

    /**
     * msgData must be a JSON object that contains every key read below. getString throws if any
     * key is missing, and the catch then logs it and shows no dialog, so one absent field
     * suppresses the whole notification.
     */
    @Override
    public void onConfirm(String msgData, boolean b) {
        try {
            JSONObject object = new JSONObject(msgData);
            String title = object.getString(NotificationListScreen.titleKey);
            String iamgeLink = object.getString(NotificationListScreen.imgLinkKey);
            String btnTxt = object.getString(NotificationListScreen.actionTitleKey);
            String notificationURL = object.getString(NotificationListScreen.webLinkKey);
            String notificationId = object.getString(NotificationListScreen.notiIdKey);
            String desc = object.getString(NotificationListScreen.descriptionKey);
            String countdownTs = object.getString(NotificationListScreen.showCountdownKey);


            // b is true for a tap, which is tracked as "notif_tapped" before the dialog opens;
            // otherwise the dialog is shown without tracking.
            if (b) { // tap
                NotificationListScreen.trackEvent(notificationId,
                        "notif_tapped", "notification", MainActivity.this);
            }

            NotificationItem item = new NotificationItem(title, iamgeLink, btnTxt, notificationURL, null,
                    notificationId, desc, countdownTs);
            System.out.println("show Notif dialog");
            NotificationDialogFragment.newInstance(item).
                    show(getSupportFragmentManager(), "bottomsheetdialog");
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("show Notif dialog exception  = " + e);
        }
    }

    /**
     * Opens the store on the back stack, tagged "store".
     */
    @Override
    public void onHide() {
        StoreFragment fragment = StoreFragment.newInstance();
        getSupportFragmentManager().beginTransaction().addToBackStack(null).replace(R.id.content_main, fragment, "store").commit();
    }

    // Add a listener to connection state
    void observeConnection() {
        connectionListener = new com.google.firebase.database.ValueEventListener() {
            @Override
            public void onDataChange(com.google.firebase.database.DataSnapshot snapshot) {
                boolean connected = snapshot.getValue(Boolean.class);
                if (connected) {
                    Log.d(TAG, "connected");
                } else {
                    Log.d(TAG, "not connected");
                }
            }

            @Override
            public void onCancelled(com.google.firebase.database.DatabaseError error) {
                Log.w(TAG, "Listener was cancelled");
            }
        };
        com.google.firebase.database.FirebaseDatabase.getInstance().getReference(".info/connected").addValueEventListener(connectionListener);
    }

    /**
     * Restarts the app through SplashActivity and finishes this activity, so the whole screen
     * stack here is discarded.
     */
    @Override
    public void onResume2() {

        AppUtils.log("player is null loading app again");
        Intent intent = new Intent(MainActivity.this, SplashActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * The result for request code 101 comes back through onActivityResult, which forwards it to
     * BleDeviceManager.handleActivityResult.
     */
    public void requestBluetoothEnable() {
        Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        startActivityForResult(enableIntent, 101);
    }

    @Override
    public void onReset() {
        getSupportFragmentManager().beginTransaction().replace(R.id.content_main, OngoingGameFragment.newInstance(null),
                "OngoingScreen").addToBackStack(null).commit();
    }

    /**
     * Request code 99 is also forwarded to BleDeviceManager.handleActivityResult in
     * onActivityResult.
     */
    public void openLocationSettings() {
        Intent myIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        startActivityForResult(myIntent, 99);
    }

    public Connect4Game getConnect4Game() {
        return connect4Game;
    }

    public Connect4Engine getConnect4Engine() {
        return connect4Engine;
    }

    /**
     * A null gamePlay means the PGN or FEN could not be used, so only a toast is shown. The start
     * screen replaces the content without being added to the back stack, and
     * commitAllowingStateLoss lets this run even after state is saved.
     */
    @Override
    public void onEngineGame(EngineGamePlay gamePlay) {
        if (gamePlay != null) {
            GameStartFragment fragment = GameStartFragment.newInstance(gamePlay, 0);
            getSupportFragmentManager().beginTransaction().replace(R.id.content_main, fragment).commitAllowingStateLoss();
        } else {
            Toast.makeText(MainActivity.this, getString(R.string.incorrect_pgn_fen), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onFinish() {
        getSupportFragmentManager().beginTransaction().replace(R.id.content_main, new OngoingGameFragment()).addToBackStack(null).commit();
    }


    /**
     * The battery timestamp is reset before the stopped check, so it happens even for scans that
     * arrive after onStop. Factory, DFU-mode and that exact name (compared case-insensitively)
     * drop the stored "boardtype" and "version" preferences before routing.
     */
    public void onDeviceScanned(ScanResult device) {
        BatteryHelper.getInstance().lastBatteryTime = 0;
        if (stopped) {
            return;
        }
        if (BoardUtil.isFactoryName(device.getScanRecord().getDeviceName()) ||
                BoardUtil.isDfuMode(device.getScanRecord().getDeviceName()) ||
                "square off pro".equalsIgnoreCase(device.getScanRecord().getDeviceName())) {
            // clear shared pref
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor spe = sp.edit();
            spe.remove("boardtype");
            spe.remove("version");
            spe.apply();
        }

        // Looked up so that a DFU device reported while the update screen already exists is handed
        // to that screen rather than stacking a second one.
        UpdateFragment updateFragment = (UpdateFragment) getSupportFragmentManager().findFragmentByTag("updatefragment");

        HomeFragment homeFragment = (HomeFragment) getSupportFragmentManager().findFragmentByTag("HomeScreen");
        // Stored before routing, so a later checkBoardConnection sees this device even when the
        // branches below do nothing with it.
        this.lastScanResult = device;
        // A board passing isSelmeTecName, isSelmeTecPro or isSwapNeoOrGksx is connected straight
        // away. Only DFU-mode devices take the update path below.
        if (BoardUtil.isSelmeTecName(device.getScanRecord().getDeviceName()) || BoardUtil.isSelmeTecPro(device) || BoardUtil.isSwapNeoOrGksx(device)) {
            if (homeFragment != null) {
                homeFragment.onBoardConnecting();
            }
            if (BleDeviceManager.getInstance() != null) {
                BleDeviceManager.getInstance().connectToDevice(device);
            }
        } else if (BoardUtil.isDfuMode(device.getScanRecord().getDeviceName())) {
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
            boolean boardlock = sharedPreferences.getBoolean("boardlockflag", false);
            String macid = sharedPreferences.getString("macid", null);

            // The lock only applies to the board whose address was saved as "macid"; any other
            // DFU-mode board, or the same board with the flag cleared, falls through to the update
            // screen.
            if (boardlock && macid != null &&
                    macid.equals(device.getDevice().getAddress())) {   // now we have macid check for 1st board
                activityDelegate.logMessage("A",
                        "__", "Board was locked");
                // After 60000 ms boardLockRunnable clears the flag and rescans. In the meantime
                // the home screen, if present, shows a non-cancellable progress dialog.
                handler.postDelayed(boardLockRunnable, 60000);
                if (homeFragment != null) {
                    homeFragment.showProgressDialog(getString(R.string.please_wait_this_this_may_take), false);
                }
            } else if (updateFragment == null) {
                updateFragment = UpdateFragment.newInstance(false);
                getSupportFragmentManager().beginTransaction().addToBackStack(null).replace(R.id.content_main, updateFragment, "updatefragment").commit();
            } else updateFragment.onDeviceFound(device);
        }
    }

    /**
     * Public entry that always reports no scan error, so only the stopped flag and the current
     * screen decide the outcome.
     */
    public void checkBoardConnection() {
        handleBoardConnection(false);
    }

    /**
     * The connection is started before the intro check, so the board connects whether or not the
     * intro is shown. The intro replaces the content without a back stack entry, and only when
     * BoardUtils.shouldShowProductIntro approves this address.
     */
    public void showProductIntro(ScanResult result) {
        int boardType = BoardUtils.getBoardType(result);
        if (BleDeviceManager.getInstance() != null) {
            BleDeviceManager.getInstance().connectToDevice(result);
        }
        if (BoardUtils.shouldShowProductIntro(this, result.getDevice().getAddress())) {
            BoardSetupFragment boardSetupFragment = BoardSetupFragment.newInstance(
                    result.getScanRecord().getDeviceName(),
                    boardType, result.getDevice().getAddress());
            getSupportFragmentManager().beginTransaction().replace(R.id.content_main, boardSetupFragment).commit();
        }
    }

    /**
     * With a stored address, every result with that address goes to showProductIntro, and nothing
     * happens if none matches. Without one, the count decides: for example, 3 results open a
     * non-cancellable picker, 1 result goes straight to the intro, and a null or empty list does
     * nothing.
     */
    public void onScanResults(List<ScanResult> scanResultList) {
        String storedAddress = BleDeviceManager.getInstance().getStoredAddress();
        if (storedAddress != null) {
            for (ScanResult result : scanResultList) {
                if (storedAddress.equals(result.getDevice().getAddress())) {
                    showProductIntro(result);
                }
            }
        } else if (scanResultList != null && scanResultList.size() > 1) {
            DeviceListDialog newFragment = new DeviceListDialog(scanResultList);
            newFragment.setCancelable(false);
            newFragment.show(getSupportFragmentManager(), "dialog");
        } else if (scanResultList != null && scanResultList.size() > 0) {
            showProductIntro(scanResultList.get(0));
        }
    }

    /**
     * Passing this as the position listener is what routes the settings screen's onChoosePosition
     * back to this activity.
     */
    @Override
    public void onEngineGameStart(EngineGamePlay engineGamePlay, boolean b) {
        EngineGameSettingFragment fragment = EngineGameSettingFragment.newInstance(this, b, engineGamePlay, true);
        getSupportFragmentManager().beginTransaction().replace(R.id.content_main, fragment).addToBackStack(null).commit();
    }

    /**
     * The request code comes from the clock, truncated to int, so successive invites usually get
     * different PendingIntents instead of one updating the other. Tapping any of them opens
     * MainActivity.
     */
    public void showInviteNotification(Challenge challenge) {
        Intent notificationIntent = new Intent(this, MainActivity.class);

        String msg;
        msg = getString(R.string.msg_new_invite, challenge.getP1().getDisplayName());
        PendingIntent intent = PendingIntent.getActivity(this, (int) System.currentTimeMillis(), notificationIntent, MyFCMService.getPendingIntentFlags());
        NotificationHelper.showNotification("Game Notification", getString(R.string.new_invitation), msg, intent, null, MainActivity.this);
    }

    /**
     * Tagged "videocall" so onBackPressed can find and minimise the call. onClick passes null data
     * when reopening it from the calling banner.
     */
    @Override
    public void onVideoCall(VideoCallObj callData) {
        VideoCallFragment fragment = VideoCallFragment.newInstance(callData, null);
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.content_main, fragment, "videocall")
                .addToBackStack(null)
                .commitAllowingStateLoss();
    }

    /**
     * Below Android 12 (API 31) this always returns true. From Android 12 on, any missing scan,
     * connect or fine-location permission is requested under code 100 and the method returns
     * false; the answer arrives in onRequestPermissionsResult, case 100.
     */
    public boolean checkBluetoothPermissions() {
        /*
        For android 12 - check for the BT scan, blueetooth connect
         */
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Check for location, blueetooth scan and connect permission granted
            String[] filterUngrantedPermissions = filterUngrantedPermissions(this, new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION});
            if (filterUngrantedPermissions.length > 0) {
                //call request permission
                int MY_PERMISSIONS_REQUEST_LOCATION = 100;
                requestPermissions(filterUngrantedPermissions, MY_PERMISSIONS_REQUEST_LOCATION);
                return false;
            }
        }
        return true;
    }

    public void showPermissionDialog() {
        PermissionDialogFragment.newInstance(this).show(getSupportFragmentManager(), "permission_dialog");
    }

    /**
     * s is the link and s1 the notification id; with a null link nothing is tracked or opened.
     */
    @Override
    public void onNameUpdate(String s, String s1) {
        if (s != null) {
            NotificationListScreen.trackEvent(s1,
                    "notifposclick", "notification", MainActivity.this);
            AppUtils.openLink(MainActivity.this, s);
        }
    }

    @Override
    public void onChallenge(Challenge challenge) {
        showInviteNotification(challenge);
    }

    /**
     * GONE, not INVISIBLE, so the hidden banner takes no space in the layout.
     */
    public void setCallingLayoutVisible(boolean visible) {
        if (visible)
            callingLayout.setVisibility(View.VISIBLE);
        else callingLayout.setVisibility(View.GONE);
    }

    /**
     * Only a fresh start (no saved state) builds the home screen; "shouldshowhl" defaults to true
     * when the extra is absent.
     */
    @Override
    public void onResultReceived(Bundle savedInstanceState, Intent intent) {
        if (savedInstanceState == null) {
            onStateChanged(intent.getBooleanExtra("shouldshowhl", true), intent
                    .getStringExtra("deeplink"));
        }
    }

    /**
     * Opens the conversation list preselected to selectedId, on the back stack.
     */
    @Override
    public void onMessage(String selectedId) {
        ConversationListFragment fragment = ConversationListFragment.newInstance(selectedId);
        getSupportFragmentManager().beginTransaction().replace(R.id.content_main, fragment).addToBackStack(null).commit();
    }

    @Override
    public void onError(String list) {
        showStreamGameDialog(list);
    }

    @Override
    public void onDismiss() {
        HashMap<String, Object> map = new HashMap<>();
        map.put("action", "showevent");
        AppUtils.logEvent(MainActivity.this, "league", map);
        ChatWebFragment fragment = new ChatWebFragment();
        getSupportFragmentManager().beginTransaction().replace(R.id.content_main, fragment, "OngoingScreen").addToBackStack(null).commit();
    }

    /**
     * The chat screen is committed with commitAllowingStateLoss, so it can be shown even after the
     * activity has saved its state.
     */
    @Override
    public void onLocalChallenge(LocalChallenge challenge) {
        ChatFragment fragment = ChatFragment.newInstance(challenge, 65, true);
        getSupportFragmentManager().beginTransaction().replace(R.id.content_main, fragment).addToBackStack(null).commitAllowingStateLoss();
    }

    /**
     * Dismisses and forgets the loading dialog only while it is attached; otherwise the field is
     * left as it is.
     */
    @Override
    public void onOpen() {
        if (loadingDialog != null && loadingDialog.isAdded()) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    /**
     * Every request code is passed to BleDeviceManager.handleActivityResult, including 99 from
     * location settings and 101 from the Bluetooth enable prompt.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        BleDeviceManager.handleActivityResult(requestCode, resultCode, MainActivity.this);
    }

    /**
     * The branches are checked in a fixed order, so the first screen present wins: update screen,
     * started game-over screen, visible board pager, visible board screen, visible pro screen,
     * then the current content fragment.
     */
    @Override
    public void onBackPressed() {
        AppUtils.log("MA onBackPressed");
        GameOverFragment gameOverFragment = (GameOverFragment) getSupportFragmentManager().findFragmentByTag("gameoverfragment");
        Fragment boardFragment = getSupportFragmentManager().findFragmentByTag("NewBoardFragment");
        Fragment updateFragment = getSupportFragmentManager().findFragmentByTag("updatefragment");
        Fragment boardPagerFragment = getSupportFragmentManager().findFragmentByTag("boardpagerfragment");
        getSupportFragmentManager().findFragmentByTag("analysisfrag");
        Fragment proFragment = getSupportFragmentManager().findFragmentByTag("squareoffpro");

        // An update screen takes precedence even if a board screen is also present. A continuous
        // update swallows Back entirely; any other update screen gets the default handling.
        if (updateFragment != null) {
            // Intercept back press only if its a continous update fragment
            if (!((UpdateFragment) updateFragment).continuousUpdate) {
                super.onBackPressed();
            }
        } else if (gameOverFragment != null && gameOverFragment.isStarted) {
            // Back press is ignored on a started game over screen
        } else if (boardPagerFragment != null && boardPagerFragment.isVisible()) {
            // On page 1 Back returns to page 0. On page 0 it goes to the embedded board's
            // controller, and does nothing if that board fragment is null.
            if (boardPagerFragment instanceof BoardPagerFragment) {
                BoardPagerFragment pagerFragment = (BoardPagerFragment) boardPagerFragment;
                if (pagerFragment.viewPager.getCurrentItem() == 1) {
                    pagerFragment.viewPager.setCurrentItem(0);
                } else if (pagerFragment.viewPager.getCurrentItem() == 0) {
                    if (pagerFragment.boardFragment != null)
                        pagerFragment.boardFragment.controller.onBackPressed();

                }
            }
        } else if (boardFragment != null && boardFragment.isVisible()) {
            // which is visible
            if (boardFragment instanceof BaseBoardFragment) { // boardfragmnet
                ((BaseBoardFragment) boardFragment).controller.onBackPressed();
            }
        } else if (proFragment != null && proFragment.isVisible()) {
            // Back press is ignored while the Square Off Pro screen is visible
        } else {
            Fragment contentFragment = getSupportFragmentManager()
                    .findFragmentById(R.id.content_main);
            // A ForegroundCheck fragment decides for itself. When shouldPopBackStack is true,
            // popBackStack() runs in place of the default handling, and a video call that is not yet
            // minimised gets minimised.
            if (!(contentFragment instanceof MainActivityHelper.ForegroundCheck))
                super.onBackPressed();
            else {
                if (((MainActivityHelper.ForegroundCheck) contentFragment).shouldPopBackStack()) {
                    getSupportFragmentManager().popBackStack();
                    // Minimise video call
                    Fragment callFragment = getSupportFragmentManager().findFragmentByTag("videocall");
                    if (callFragment instanceof VideoCallFragment) {
                        if (!CallManager.getInstance().callMinimized) {
                            ((VideoCallFragment) callFragment).minimize();
                        }
                    }
                } else super.onBackPressed();
            }
        }
    }

    /**
     * Only the FEN is forwarded; puzzleGameId is not used, and the pager receives null as its
     * second argument.
     */
    @Override
    public void onChoosePosition(String fen, String puzzleGameId) {
        ChoosePositionViewPager fragment = ChoosePositionViewPager.newInstance(
                fen,
                null);
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.content_main, fragment)
                .addToBackStack(null)
                .commit();
    }

    /**
     * Only the calling banner is registered with this listener in onCreate; tapping it reopens the
     * call screen with null call data.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.callingui) {
            onVideoCall(null);
        }
    }

    /**
     * setContentView must come before findViewById, and the delegate must exist before
     * handleSendIntent and the lifecycle methods use it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        callingLayout = findViewById(R.id.callingui);
        Intent intent = getIntent();
        activityDelegate = new MainActivityHelper(this, this);
        activityDelegate.onCreateSetup(savedInstanceState, getIntent());
        if (savedInstanceState == null) {
            connect4Engine = new Connect4Engine(this);
            connect4Game = new Connect4Game(connect4Engine);
            // The engine is built first, the game is built around it, and setGame then gives the
            // engine its game, so each holds the other.
            connect4Engine.setGame(connect4Game);
        }
        activityDelegate.handleSendIntent(intent);

        callingLayout.setOnClickListener(this);
        Log.d(TAG, "onCreate kotlin event name: Board");
        MessageLogger.getInstance().logMessage("A", "__", "app varsion = 1.0.12");
    }

    /**
     * The battery helper is stopped with the application context, and the delegate's session is
     * ended before the superclass tears down.
     */
    @Override
    protected void onDestroy() {
        BatteryHelper.getInstance().stop(getApplicationContext());
        activityDelegate.onDestroySession();
        alive = false;
        super.onDestroy();
    }

    /**
     * Records a failed Lichess login in analytics, then tells LichessManager.
     */
    @Override
    public void onLichessLoginFailed() {
        HashMap<String, Object> event = new HashMap<>();
        event.put("auth", "failed");
        AppUtils.logEvent(MainActivity.this, "lichess", event);
        LichessManager.getInstance().onLoginFailed();
    }

    /**
     * On success: log, toast, let the delegate connect, and only then pass the authorisation code
     * to LichessManager.
     */
    @Override
    public void onLichessLoginSuccess(String code) {
        HashMap<String, Object> event = new HashMap<>();
        event.put("auth", "success");
        AppUtils.logEvent(MainActivity.this, "lichess", event);
        Toast.makeText(MainActivity.this, R.string.lichess_login_success, Toast.LENGTH_SHORT).show();
        activityDelegate.connectLichess();
        LichessManager.getInstance().onLoginSuccess(code);
    }

    /**
     * Only request code 12 is handled. The field is cleared even when no dialog was stored.
     */
    @Override
    public void onNegativeClick(int requestCode) {
        if (requestCode == 12) {
            if (appUpdateDialog != null)
                appUpdateDialog.dismiss();
            appUpdateDialog = null;
        }
    }

    /**
     * setIntent makes later getIntent calls return this intent, so both delegate calls below see
     * the new data rather than the launch intent.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        activityDelegate.handleSendIntent(getIntent());
        Log.d(TAG, "showpromo: oncreate new intent");
        activityDelegate.handleNotification(getIntent(), true);
    }

    /**
     * Removing the listener from the same reference path undoes observeConnection; clearing the
     * field keeps a later pause from removing it twice.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (connectionListener != null) {
            com.google.firebase.database.FirebaseDatabase.getInstance().getReference(".info/connected").removeEventListener(connectionListener);
            connectionListener = null;
        }
        activityDelegate.logMessage("A",
                "__", "on pause");
    }

    /**
     * requestCode is ignored. Without location permission the request goes out under code 99, but
     * only on API 23 and above. With the permission, location settings open, and their result also
     * uses code 99.
     */
    @Override
    public void onPositiveClick(int requestCode) {
        if (!BoardUtils.hasLocationPermission(MainActivity.this)) {
            if (Build.VERSION.SDK_INT >= 23) {
                requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 99);
            }
        } else {
            openLocationSettings();
        }
    }

    /**
     * A denied first result opens the app details settings and skips the switch, except for the
     * notification permission (code 101, asked on every resume), whose denial is left alone. So the
     * cases below only see a granted first result or an empty array, which is what a cancelled
     * request gives.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != 101 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED) {
            //User has Denied Permission
            Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            // A "package:" URI built from this app's package name makes the settings screen open
            // on this app's own details page.
            Uri uri = Uri.fromParts("package", getPackageName(), null);
            intent.setData(uri);
            startActivity(intent);
            return;
        }
        switch (requestCode) {
            // A granted location permission goes straight to the BLE status check.
            case 99: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (BleDeviceManager.getInstance() != null) {
                        BleDeviceManager.getInstance().checkBleStatus(this);
                    }
                }
                return;
            }
            // Code 100 comes from checkBluetoothPermissions (and the screens' AppUtils.checkBlePermissions,
            // which held back their start). Only a granted answer goes on: an empty (cancelled) or
            // denied one ends the attempt.
            case 100: {
                // Every result must be granted; for example, [GRANTED, DENIED] returns here. A
                // cancelled request gives an empty array, which the loop lets through and the next
                // line stops.
                for (int result : grantResults) if (result != PackageManager.PERMISSION_GRANTED) return;
                if (grantResults.length == 0) return;
                // The current content fragment, found by container id, decides the next step: a
                // board connection screen starts its DFU flow, and any other screen goes to the
                // BLE status check.
                Fragment screen = getSupportFragmentManager().findFragmentById(R.id.content_main);
                if (screen instanceof BoardConnectionFragment) {
                    isRunning = true;
                    ((BoardConnectionFragment) screen).initDfu();
                    break;
                }
                BleDeviceManager.getInstance().checkBleStatus(this);
                break;
            }
            // Every other code, including 101 for notifications, goes to the superclass.
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * The connection status is only queried when the GATT link is ready, and its return value is
     * not used here. The Firebase listener and the notification permission request are repeated on
     * every resume.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (BleDeviceManager.getInstance() != null && BleDeviceManager.getInstance().gattReady) {
            BleDeviceManager.getInstance().isConnected();
        }
        observeConnection();
        activityDelegate.requestNotificationPermission();
        activityDelegate.logMessage("A", "__", "on resume");
    }

    /**
     * stopped is cleared before the receiver is registered, so broadcasts and scans handled from
     * here on are no longer ignored.
     */
    @Override
    protected void onStart() {
        super.onStart();
        stopped = false;
        activityDelegate.logMessage("A",
                "__", "on start");
        registerBleReceiver();
        activityDelegate.onResumeSession();
    }

    /**
     * stopped is set only after pending handler messages are cleared. The receiver is unregistered
     * only while the delegate reports connected.
     */
    @Override
    protected void onStop() {
        super.onStop();
        handler.removeMessages(0);
        stopped = true;
        if (activityDelegate.connected) {
            LocalBroadcastManager.getInstance(this)
                    .unregisterReceiver(bleReceiver);
        }
        activityDelegate.onPauseSession();
    }

    /**
     * The home screen replaces everything in the content area without a back stack entry, under
     * the "HomeScreen" tag that onDeviceScanned and handleBoardConnection look up.
     */
    @Override
    public void onStateChanged(boolean val, String deepLink) {
        HomeFragment firstFragment = HomeFragment.newInstance(val, deepLink);
        getSupportFragmentManager().beginTransaction().replace(R.id.content_main, firstFragment, "HomeScreen").commitAllowingStateLoss();
    }

    /**
     * Records the "isnavimagehighlightershown" flag through AppUtils.setFlag.
     */
    public void showDrawerImgHighlight(View view) {
        AppUtils.setFlag(MainActivity.this,
                "isnavimagehighlightershown");
    }
}
