/*
 * Drives a firmware update of the connected chess board from one screen along two paths. The
 * server path, startUpdate, waits for FirmwareUpdater2 to hand an id to onUpdationIdReceived,
 * sends the board the firmware URL with that id and then polls progress through UpdateHandler. The
 * download path, startDownload, clears the board's file, has the updater download the firmware URL
 * and, in onDownloadSuccess, send the stored firmware to the board. A board-version broadcast
 * decides the result: a matching version shows success, and any other version switches to the
 * download path. The flags updateFinished, viable and versionChecked are shared by the UI
 * callbacks, the handler and the broadcast receiver.
 */
package com.selmetec.squareoffpro;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.BulletSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.valledor.chess.R;
import com.dorvinex.chessapp.ble.dfu.BleDeviceManager;
import com.dorvinex.chessapp.ble.dfu.BoardUtil;
import com.dorvinex.chessapp.ble.dfu.BoardUtils;
import com.dorvinex.chessapp.ui.MainActivity;
import com.dorvinex.chessapp.util.AppUtils;
import com.dorvinex.chessmoves.model.Player;
import com.selmetec.ble.commands.BoardCommand;
import com.selmetec.home.FirmwareResult;
import com.selmetec.home.HomeEvent;
import com.selmetec.home.HomeFragment;
import com.selmetec.home.HomeScreenHelper;
import com.selmetec.wifisetup.WifiSetupFragment;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * FirmwareUpdater2 is created with this fragment as its listener and reports steps, progress and
 * download results back through the overridden callbacks.
 */
public class ProUpdateWifiFragment extends Fragment implements FirmwareUpdater2.FirmwareUpdateListener, View.OnClickListener {
    private static final String TAG = "j";
    private ProgressBar verticalProgress;
    private ProgressBar horizontalProgress;
    private TextView currentSizeText;
    private TextView totalSizeText;
    private LinearLayout successLayout;
    private LinearLayout failureLayout;
    /**
     * Once true, the looping progress animations stop restarting and settle on savedProgress.
     */
    private boolean updateFinished;
    private Button tryAgainButton;
    private Button comeBackLaterButton;
    private Button wifiSettingButton;
    private Button homeButton;
    private TextView currentVersionText;
    private LinearLayout timeWarningLayout;
    private ImageView errorIcon;
    private TextView bulletText;
    private ImageView boardImage;
    private RecyclerView statusList;
    private UpdateStatusAdapter statusAdapter;
    private FirmwareUpdater2 updater;
    private String pendingPayload;
    private Player player;
    /**
     * Board address in lowercase without colons, e.g. AA:BB:CC:DD:EE:FF becomes aabbccddeeff; it
     * stays null when no board was connected in onCreate.
     */
    private String deviceAddress;
    private ProUpdate update;
    private TextView timeText;
    private boolean timeoutExpired;

    /**
     * Multiplies by the display density, e.g. 10 dp at density 2.0 gives 20.0 px.
     */
    private float dpToPx(int dp) {
        return dp * getResources().getDisplayMetrics().density;
    }

    /**
     * popBackStack is asynchronous, so the count does not shrink during the loop and one pop is
     * queued per entry; the home screen then replaces the content container under the tag
     * HomeScreen.
     */
    private void returnToHome() {
        FragmentManager f = getActivity().getSupportFragmentManager();
        for (int i = 0; i < f.getBackStackEntryCount(); i++) {
            f.popBackStack();
        }
        HomeFragment fragment = HomeFragment.newInstance(false, null);
        getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.content_main, fragment, "HomeScreen").commit();
    }

    /**
     * Looks up every view in the inflated layout and wires the four buttons to onClick; the views
     * must be bound before setupBulletPoints and updateBoardImage run, because both write into
     * them.
     */
    private void bindViews(View v) {
        verticalProgress = (ProgressBar) v.findViewById(R.id.vertical_progressbar);
        horizontalProgress = (ProgressBar) v.findViewById(R.id.horizontalProgress);
        currentSizeText = (TextView) v.findViewById(R.id.currentsize);
        totalSizeText = (TextView) v.findViewById(R.id.totalsize);
        successLayout = (LinearLayout) v.findViewById(R.id.dfusuccess);
        failureLayout = (LinearLayout) v.findViewById(R.id.dfufailed);
        tryAgainButton = (Button) v.findViewById(R.id.tryagain);
        comeBackLaterButton = (Button) v.findViewById(R.id.comebacklater);
        wifiSettingButton = (Button) v.findViewById(R.id.wifisetting);
        homeButton = (Button) v.findViewById(R.id.home);
        currentVersionText = (TextView) v.findViewById(R.id.currentversion);
        timeWarningLayout = (LinearLayout) v.findViewById(R.id.timewarningtext);
        errorIcon = (ImageView) v.findViewById(R.id.dfuerroricon);
        boardImage = (ImageView) v.findViewById(R.id.board);
        bulletText = (TextView) v.findViewById(R.id.bulletpoint);
        statusList = (RecyclerView) v.findViewById(R.id.updatestatus);
        timeText = (TextView) v.findViewById(R.id.updatetimetext);
        setupBulletPoints();
        updateBoardImage();
        // The board picture stays hidden until a success or failure result is shown.
        boardImage.setVisibility(View.GONE);
        homeButton.setOnClickListener(this);
        wifiSettingButton.setOnClickListener(this);
        comeBackLaterButton.setOnClickListener(this);
        tryAgainButton.setOnClickListener(this);
    }

    /**
     * The viable flag picks the starting path in onCreateView: true begins with the download path,
     * false with the server path.
     */
    public static ProUpdateWifiFragment newInstance(ProUpdate update, boolean viable) {
        Bundle b = new Bundle();
        b.putParcelable("proupdate", update);
        b.putBoolean("viable", viable);
        ProUpdateWifiFragment f = new ProUpdateWifiFragment();
        f.setArguments(b);
        return f;
    }

    /**
     * Picks the board picture from the connected device's model; if neither model check matches,
     * the image view keeps whatever it already shows.
     */
    private void updateBoardImage() {
        if (BoardUtil.isPrimaryModel(BleDeviceManager.getInstance().connectedDevice)) {
            boardImage.setImageResource(2131232354);
        } else if (BoardUtil.isSecondaryModel(BleDeviceManager.getInstance().connectedDevice))
            boardImage.setImageResource(2131231623);
    }

    /**
     * Turns each newline-separated line of the description into its own bulleted line with a 10 dp
     * gap; e.g. "A\nB" yields two bullets joined by one newline, with no newline after the last.
     */
    private void setupBulletPoints() {
        String detail = getString(R.string.setup_wifi_long_description);
        String fullText = detail;
        String[] arr = fullText.split("\n");
        int gap = (int) dpToPx(10);
        SpannableStringBuilder builder = new SpannableStringBuilder();

        for (int i = 0; i < arr.length; i++) {
            String text = arr[i];
            SpannableString spannableString = new SpannableString(text);
            spannableString.setSpan(new BulletSpan(gap), 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            builder.append(spannableString);
            if (i + 1 < arr.length) {
                builder.append("\n");
            }
        }

        bulletText.setText(builder);
    }

    /**
     * Moves a progress bar linearly between two values; for 0 to 100, an interpolatedTime of 0.25
     * sets 25.
     */
    public class ProgressAnimation extends Animation {
        private ProgressBar progressBar;
        private float from;
        private float to;

        public ProgressAnimation(ProgressBar progressBar, float from, float to) {
            super();
            this.progressBar = progressBar;
            this.from = from;
            this.to = to;
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            super.applyTransformation(interpolatedTime, t);
            float value = from + (to - from) * interpolatedTime;
            progressBar.setProgress((int) value);
        }
    }

    /**
     * Starts two 3-second sweeps from 0 to 100 that restart themselves at each end while
     * updateFinished is false; once it is true, the next end sets the bar to savedProgress
     * instead, which is 100 after success and 0 after failure.
     */
    private void startProgressAnimation() {
        ProgressAnimation verticalAnim = new ProgressAnimation(verticalProgress, 0, 100);
        verticalAnim.setDuration(3000);
        verticalAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (updateFinished == false)
                    verticalProgress.startAnimation(verticalAnim);
                else
                    verticalProgress.setProgress(savedProgress);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        ProgressAnimation horizontalAnim = new ProgressAnimation(horizontalProgress, 0, 100);
        horizontalAnim.setDuration(3000);
        horizontalAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (updateFinished == false)
                    horizontalProgress.startAnimation(horizontalAnim);
                else
                    horizontalProgress.setProgress(savedProgress);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        horizontalProgress.startAnimation(horizontalAnim);
        verticalProgress.startAnimation(verticalAnim);
    }

    /**
     * Switches to the download path: marks viable, cancels the server path's progress polling,
     * tells the board to delete its existing file, rebuilds the step list for this path and logs
     * code 10.
     */
    private void startDownload() {
        viable = true;
        handler.removeMessages(3);
        timeText.setText(R.string.update_will_take_some_time);
        BoardCommand.selectCommandForVersion(MainActivity.defaultLabel).sendFileCommand(BoardCommand.FileCommand.delete_existing_file);
        // Message 2 opens the board's file buffer and starts the download one second after the
        // delete command.
        handler.sendEmptyMessageDelayed(2, 1000);
        totalSizeText.setVisibility(View.VISIBLE);
        totalSizeText.setText(R.string.downloading);
        verticalProgress.setVisibility(View.VISIBLE);
        horizontalProgress.setVisibility(View.VISIBLE);
        updater.setupFirmwareSteps();
        updater.logUpdate(player.getPlayerId(), deviceAddress, BoardUtils.getBoardName(BleDeviceManager.getInstance().connectedDevice), update.versionCode, update.version, 10);

    }
    /**
     * Starts with the newInstance argument and becomes true once the download path runs; it
     * selects which success code the receiver logs.
     */
    boolean viable=false;
    /**
     * Resets the step list and all three flags so a retry starts clean, logs code 0 and restarts
     * the looping animations before showing the in-progress views.
     */
    private void startUpdate() {
        updater.clearSteps();
        updater.setupServerSteps();
        // Clearing versionChecked lets the next board-version broadcast be evaluated again.
        versionChecked = false;
        updateFinished = false;
        viable = false;
        AppUtils.log("start update command ");
        updater.logUpdate(player.getPlayerId(), deviceAddress, BoardUtils.getBoardName(BleDeviceManager.getInstance().connectedDevice), update.versionCode, update.version, 0);
        startProgressAnimation();
        errorIcon.setVisibility(View.GONE);
        horizontalProgress.setVisibility(View.VISIBLE);
        currentSizeText.setVisibility(View.VISIBLE);
        totalSizeText.setVisibility(View.VISIBLE);
        failureLayout.setVisibility(View.GONE);
        timeWarningLayout.setVisibility(View.VISIBLE);
        statusList.setVisibility(View.VISIBLE);
        timeText.setText(R.string.update_will_take_3_5_min);
        currentSizeText.setText("0");
        totalSizeText.setText(R.string.updating);
    }

    // 1: file upload finished, 2: open the file buffer and download, 3: poll update progress
    static class UpdateHandler extends Handler {
        /**
         * The fragment is held weakly so delayed messages, queued up to ten seconds ahead, do not
         * keep a destroyed fragment in memory; messages 2 and 3 are dropped once it is gone.
         */
        WeakReference<ProUpdateWifiFragment> fragmentRef;

        public UpdateHandler(ProUpdateWifiFragment fragment) {
            super();
            if (fragment != null)
                fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            ProUpdateWifiFragment me = fragmentRef.get();
            switch (msg.what) {
                case 2:
                    if (me == null || me.updater == null)
                        return;
                    BoardCommand.selectCommandForVersion(MainActivity.defaultLabel).sendFileCommand(BoardCommand.FileCommand.openfile_buffer);
                    me.updater.downloadFirmware(me.update.firmwareUrl);
                    break;
                case 1:
                    BoardCommand.selectCommandForVersion(MainActivity.defaultLabel).sendFileCommand(BoardCommand.FileCommand.fileuplodcompleted);

                    break;
                case 3:
                    if (me == null || me.updater == null)
                        return;
                    me.updater.fetchProgress();
                    break;
            }
        }
    }

    /**
     * Message 3 is removed in startDownload and on success, which ends the progress polling.
     */
    UpdateHandler handler;


    @Override
    public void onProgress(int i) {
        onPercentChanged(i);
        if (i < 100) {
            handler.sendEmptyMessageDelayed(3, 5000);
        } else {
            BleDeviceManager.getInstance().finishUpdate();
        }
    }

    /**
     * Stores the id and wraps it with the firmware URL, e.g. URL u and id abc give 2#u|abc*.
     */
    public String buildCommand(String file) {
        pendingPayload = file;
        return "2#" + update.firmwareUrl + "|" + file + "*";
    }

    List<ProUpdate2> updateList = new ArrayList<>();

    /**
     * Sends the event through the home-screen helper together with the player's id and email and
     * the platform name Android, leaving the two empty fields blank.
     */
    void logUpdateEvent(String eventName, String eventType, String description) {
       HomeScreenHelper.Companion companion=HomeScreenHelper.Companion;
       companion.sendFailureCases(player.getPlayerId(),player.getEmail(),"Android","1.0.12", "", "",
               eventName,eventType,description);
    }

    @Override
    public void onDownloadComplete() {
        // One second later, message 1 sends the board the upload-completed file command.
        handler.sendEmptyMessageDelayed(1, 1000);
        logUpdateEvent(HomeEvent.boardupdate.name(), FirmwareResult.fwuploadcomplete.name(),
                "fw file upload completed");
    }

    @Override
    public void onStepsChanged() {
        statusAdapter.notifyDataSetChanged();
        // Scrolls toward the fourth row, index 3, after each step change.
        statusList.smoothScrollToPosition(3);
    }

    @Override
    public void onConnectFailed() {
        // Setting updateFinished with savedProgress 0 makes the animation loops end at 0; the
        // screen then switches to the failure layout and logs code 15 with the board name given as
        // pro.
        updateFinished = true;
        savedProgress = 0;
        verticalProgress.setProgress(0);
        horizontalProgress.setProgress(0);
        successLayout.setVisibility(View.GONE);
        failureLayout.setVisibility(View.VISIBLE);
        totalSizeText.setVisibility(View.GONE);
        timeWarningLayout.setVisibility(View.GONE);
        currentSizeText.setVisibility(View.GONE);
        updateBoardImage();
        boardImage.setVisibility(View.VISIBLE);
        successLayout.setVisibility(View.GONE);
        errorIcon.setVisibility(View.VISIBLE);
        horizontalProgress.setVisibility(View.GONE);
        statusList.setVisibility(View.GONE);
        updater.logUpdate(player.getPlayerId(), deviceAddress, "pro", update.versionCode, update.version, 15);
    }

    /**
     * Value the looping animations settle on once updateFinished is set: 100 after success, 0
     * after failure.
     */
    int savedProgress = 0;

    @Override
    public void onStepsLoaded(List<ProUpdate2> update2s) {
        // A new adapter is built for each loaded list and replaces any previous one.
        statusAdapter = new UpdateStatusAdapter(update2s, getContext());
        statusList.setAdapter(statusAdapter);
    }

    @Override
    public void onPercentChanged(double percent) {
        // The view changes are posted to the main thread, so this can be called from any thread;
        // nothing happens while the fragment is detached. A percent of 42.7 shows as 42%.
        if (getActivity() != null)
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    verticalProgress.setProgress((int) percent);
                    horizontalProgress.setProgress((int) percent);
                    currentSizeText.setVisibility(View.VISIBLE);
                    currentSizeText.setText(((int) percent) + "%");
                    totalSizeText.setText(R.string.updating);
                }
            });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onCreateView, so statusList is already bound here.
        statusList.setLayoutManager(new LinearLayoutManager(getContext()));
    }

    @Override
    public void onClick(View v) {
        // Come back later and home both return to the home screen, try again restarts the server
        // path, and the Wi-Fi setting button replaces this screen with Wi-Fi setup for the same
        // update.
        switch (v.getId()) {
            case R.id.comebacklater:
            case R.id.home:
                returnToHome();
                break;
            case R.id.tryagain:
                startUpdate();
                break;
            case R.id.wifisetting:
                WifiSetupFragment f = WifiSetupFragment.newInstance(update);
                getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.content_main, f).commit();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        updater = new FirmwareUpdater2(this, getContext());
        // The arguments come from newInstance; without them getArguments() returns null and this
        // line throws.
        update = getArguments().getParcelable("proupdate");
        viable = getArguments().getBoolean("viable");
        player = AppUtils.getPlayer(getContext());
        if (BleDeviceManager.getInstance().connectedDevice != null)
            deviceAddress = BleDeviceManager.getInstance().connectedDevice.getDevice().getAddress().toLowerCase(Locale.ROOT)
                    .replace(":", "");
        handler = new UpdateHandler(this);
        if (BleDeviceManager.getInstance().connectedDevice != null) {
            // The raw address, colons included, is also stored with the device manager.
            BleDeviceManager.getInstance().setStoredAddress(BleDeviceManager.getInstance().connectedDevice.getDevice().getAddress());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.pro_update_via_wifi, container, false);
        bindViews(v);
        // The path is chosen once the views are bound, because both start methods change them.
        if(viable)
        startDownload();
        else
        startUpdate();
        // oldFirmware is only read and logged here.
        oldFirmware = PreferenceManager.getDefaultSharedPreferences(getContext()).getString("version", null);
        currentVersionText.setText("VERSION " + update.version);
        AppUtils.log("old firmware =  " + oldFirmware);
        return v;
    }


    /**
     * Handles broadcasts only between onStart and onStop. A written descriptor makes it request
     * the board type, and the board-version action carries the version bytes checked below.
     */
    BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.nordicsemi.nrfUART.ACTION_GATT_CONNECTED")) {

            } else if (intent.getAction().equals("proupdatestatus")) {
                intent.getStringExtra("currentstatus");
            } else if (intent.getAction().equals("com.nordicsemi.nrfUART.DESCRIPTOR_WRITEN")) {

                BoardCommand.selectCommandForVersion(MainActivity.defaultLabel).sendBoardAction(BoardCommand.BoardAction.boardtype);
            } else if (intent.getAction().equals("com.selmetec.boardversion")) {
                byte verionArray[] = intent.getByteArrayExtra("com.nordicsemi.nrfUART.EXTRA_DATA");
                Log.d(TAG, "onReceive: verionArray = " + Arrays.toString(verionArray));
                totalSizeText.setVisibility(View.GONE);
                // Checked once per attempt: versionChecked blocks later broadcasts until
                // startUpdate or onDownloadSuccess clears it, and arrays shorter than five bytes
                // are ignored.
                if (verionArray != null && verionArray.length >= 5 && versionChecked == false) {
                    versionChecked = true;
                    byte hwversion = verionArray[0];
                    byte boardype = verionArray[1];
                    String firmWare;
                    // Bytes 2 to 4 form the version, e.g. {1, 2, 3, 4, 5} gives 3.4.5; Java bytes
                    // are signed, so values above 127 print as negative numbers.
                    firmWare = verionArray[2] + "." + verionArray[3] + "." + verionArray[4];
                    AppUtils.log("update firmware = " + " " + firmWare);
                    // A match with the target version counts as success: polling stops, both bars
                    // are set to 100 and the success layout is shown.
                    if (update.version != null && update.version.equals(firmWare)) {
                        AppUtils.log("update success ");
                        handler.removeMessages(3);
                        currentVersionText.setText("VERSION " + firmWare);
                        statusList.setVisibility(View.GONE);
                        verticalProgress.setProgress(100);
                        horizontalProgress.setProgress(100);
                        updateFinished = true;
                        savedProgress = 100;
                        updateBoardImage();
                        boardImage.setVisibility(View.VISIBLE);
                        successLayout.setVisibility(View.VISIBLE);
                        failureLayout.setVisibility(View.GONE);
                        totalSizeText.setVisibility(View.GONE);
                        timeWarningLayout.setVisibility(View.GONE);
                        currentSizeText.setVisibility(View.GONE);
                        horizontalProgress.setVisibility(View.GONE);
                        // Code 16 marks a success reached through the download path, 6 one reached
                        // through the server path.
                        if (viable) {
                            updater.logUpdate(player.getPlayerId(), deviceAddress, BoardUtils.getBoardName(BleDeviceManager.getInstance().connectedDevice), update.versionCode, update.version, 16);
                        } else {
                            updater.logUpdate(player.getPlayerId(), deviceAddress, BoardUtils.getBoardName(BleDeviceManager.getInstance().connectedDevice), update.versionCode, update.version, 6);
                        }
                    } else {
                        // Any other version switches to the download path.
                        startDownload();
                    }
                }
            }
        }
    };
    private String oldFirmware;
    boolean versionChecked;

    @Override
    public void onStart() {
        super.onStart();
        IntentFilter f = new IntentFilter();
        f.addAction("com.nordicsemi.nrfUART.ACTION_GATT_CONNECTED");
        f.addAction("com.selmetec.boardversion");
        f.addAction("com.nordicsemi.nrfUART.DESCRIPTOR_WRITEN");
        f.addAction("com.nordicsemi.nrfUART.ACTION_GATT_SERVICES_DISCOVERED");
        f.addAction("proupdatestatus");
        // Registers through the local broadcast manager, so only broadcasts sent within the app
        // with these actions arrive.
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(getContext()).registerReceiver(statusReceiver, f);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Unregistering here stops the receiver from touching views after the fragment stops.
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(statusReceiver);
    }

    @Override
    public void onUpdationIdReceived(String s) {
        // Sends the URL-and-id payload to the board, marks step 3 in the updater and starts
        // progress polling after ten seconds.
        String payload = buildCommand(s);
        BoardCommand.selectCommandForVersion(MainActivity.defaultLabel).sendFirmwareUrl(payload);
        updater.updateStepStatus("3");
        handler.sendEmptyMessageDelayed(3, 10000);
    }

    Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            timeoutExpired = true;

        }
    };


    @Override
    public void onDownloadSuccess() {
        // A failure here shows the failed state instead of the "updating" state below.
        try {
            updater.sendStoredFirmware(getContext());
        } catch (Exception e) {
            e.printStackTrace();
            if (getActivity() != null)
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onConnectFailed();
                    }
                });
            return;
        }
      // After a successful send, versionChecked is cleared so the next board-version broadcast is
      // checked again, and the progress views restart at 0% with the updating label.
      if(getActivity()!=null)
          getActivity().runOnUiThread(new Runnable() {
              @Override
              public void run() {

                  versionChecked = false;

                  horizontalProgress.setVisibility(View.VISIBLE);
                  verticalProgress.setVisibility(View.VISIBLE);
                  totalSizeText.setVisibility(View.VISIBLE);
                  currentSizeText.setVisibility(View.VISIBLE);
                  totalSizeText.setText(R.string.updating);
                  currentSizeText.setText("0%");
              }
          });
    }
}
