/*
 * Fragment for the board firmware update. When created with viable set it builds the connect
 * stages and goes straight to downloading the firmware; otherwise startUpdate rebuilds the stages,
 * logs status 0 and loops the progress animation. Local broadcasts drive it: status strings go to
 * FirmwareUpdater.onStatusChanged, a descriptor write triggers a board-type request, and a version
 * reply is compared with the version stored in default SharedPreferences to show success or fall
 * back to downloading. Each log response restarts a 5 s timer that sends the command from
 * buildDfuCommand over BLE while the board is connected and still awaited. The receiver is
 * registered in onStart and removed in onStop.
 */
package com.selmetec.squareoffpro;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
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

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.valledor.chess.R;
import com.dorvinex.chessapp.ble.dfu.BleDeviceManager;
import com.dorvinex.chessapp.ui.MainActivity;
import com.dorvinex.chessapp.util.AppUtils;
import com.dorvinex.chessmoves.model.Player;
import com.selmetec.ble.commands.BoardCommand;
import com.selmetec.ble.commands.BoardCommandSink;
import com.selmetec.home.HomeFragment;
import com.selmetec.wifisetup.WifiSetupFragment;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class ProUpdateFragment extends Fragment implements  FirmwareUpdater.UpdateView,View.OnClickListener {

    private final static String TAG = "g";
    private ProUpdate proUpdate;
    /**
     * Starts from the argument, and both startUpdate and startDownload set it true.
     */
    boolean viable = false;
    private ImageView boardImage;
    /**
     * Last key given to buildDfuCommand; timeoutRunnable rebuilds the command from it.
     */
    private String dfuCommandParam;
    private TextView currentVersionText;
    private Button homeButton;
    private Button wifiSettingButton;
    private ImageView dfuErrorIcon;
    private TextView bulletPointText;
    private RecyclerView statusRecycler;
    private LinearLayout timeWarningLayout;
    private UpdateStatusAdapter stageAdapter;
    /**
     * Ends the looping progress animations; their end handlers then fix each bar at progressValue.
     */
    private boolean updateFinished;
    private int progressValue=0;
    private LinearLayout failedLayout;
    private Button tryAgainButton;
    private Button comeBackLaterButton;
    private LinearLayout successLayout;
    private TextView currentSizeText;
    private TextView totalSizeText;
    private ProgressBar verticalProgress;
    private ProgressBar horizontalProgress;
    /**
     * Set only when timeoutRunnable runs; version replies start a download or show success only
     * after that.
     */
    private boolean readyForDfu;
    /**
     * True after startUpdate and false after startDownload; the timer sends its command only while
     * true.
     */
    private boolean waitingForBoard;
    private Player player;
    private String boardMacId;
    /**
     * Lets only the first usable version reply through; startUpdate and onFileReady reset it so
     * the next reply is handled.
     */
    private boolean boardVersionReceived;
    /**
     * Read from the "version" preference in onCreateView; null is treated the same as an unchanged
     * version.
     */
    private String oldFirmwareVersion;
    List<ProUpdate2> stageList = new ArrayList<>();
    /**
     * Bound to the looper of the thread that constructs the fragment, so timeoutRunnable runs on
     * that thread.
     */
    Handler handler = new Handler();

    private FirmwareUpdater firmwareUpdater;


    private static DecimalFormat decimalFormat = new DecimalFormat("0.00");

    BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // The connected action is ignored, and the services-discovered action matches no
            // branch, so neither has any effect here.
            if(!(intent.getAction().equals("com.nordicsemi.nrfUART.ACTION_GATT_CONNECTED")))
            {

                if(intent.getAction().equals("proupdatestatus"))
                {
                    String status = intent.getStringExtra("currentstatus");
                    firmwareUpdater.onStatusChanged(status);
                }
                else if(intent.getAction().equals("com.nordicsemi.nrfUART.DESCRIPTOR_WRITEN"))
                {
                    // After the descriptor write, the board type is requested through the command
                    // sink chosen for MainActivity.defaultLabel.
                    BoardCommandSink boardCommand = BoardCommand.selectCommandForVersion(MainActivity.defaultLabel);
                    boardCommand.sendBoardAction(BoardCommand.BoardAction.boardtype);
                }
                else if(intent.getAction().equals("com.selmetec.boardversion"))
                {
                    byte[] verionArray =  intent.getByteArrayExtra("com.nordicsemi.nrfUART.EXTRA_DATA");
                    Log.d(TAG, "onReceive: verionArray = "+Arrays.toString(verionArray));
                    totalSizeText.setVisibility(View.GONE);
                    // At least five bytes are needed, but only bytes 2 to 4 form the version
                    // string; e.g. [1,0,2,5,7] gives "2.5.7".
                    if(verionArray != null && verionArray.length >= 5 && !boardVersionReceived )
                    {
                        boardVersionReceived = true;
                        byte major = verionArray[0];
                        byte minor = verionArray[1];
                        int fix = verionArray[2];
                        int patch = verionArray[3];
                        int build = verionArray[4];
                        String currentVersion = fix+"."+patch+"."+build;
                        AppUtils.log("update firmware =  "+currentVersion);
                        // An unchanged or unknown version means the board still runs the old
                        // firmware, so once the timer has fired the firmware is downloaded and
                        // written over BLE instead.
                        if(oldFirmwareVersion == null || oldFirmwareVersion.equals(currentVersion)){
                            AppUtils.log("update failed ");
                            if(readyForDfu){
                                if(viable) {
                                    startDownload();
                                }
                            }
                        }else {
                            AppUtils.log("update success ");
                            // A changed version counts as success only after the timer has fired;
                            // an earlier reply is dropped, but it still sets the latch.
                            if(!readyForDfu){
                                return;
                            }
                            currentVersionText.setText("VERSION "+currentVersion);
                            statusRecycler.setVisibility(View.GONE);
                            verticalProgress.setProgress(100);
                            horizontalProgress.setProgress(100);
                            updateFinished = true;
                            progressValue = 100;
                            boardImage.setVisibility(View.VISIBLE);
                            successLayout.setVisibility(View.VISIBLE);
                            failedLayout.setVisibility(View.GONE);
                            totalSizeText.setVisibility(View.GONE);
                            timeWarningLayout.setVisibility(View.GONE);
                            currentSizeText.setVisibility(View.GONE);
                            horizontalProgress.setVisibility(View.GONE);
                            if (viable) {
                                // The logged status number depends on viable.
                                firmwareUpdater.logUpdate(player.getPlayerId(), boardMacId, "pro", proUpdate.versionCode, proUpdate.version, 16);
                            } else {
                                firmwareUpdater.logUpdate(player.getPlayerId(), boardMacId, "pro", proUpdate.versionCode, proUpdate.version, 6);
                            }
                        }
                    }
                }
            }
        }
    };

    /**
     * Posted 5 s after each log response; it marks the screen ready for version replies even when
     * the board is not connected and no command is sent.
     */
    Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            readyForDfu = true;
            if(BleDeviceManager.getInstance().isConnected() && waitingForBoard) {
                BoardCommandSink boardCommand = BoardCommand.selectCommandForVersion(MainActivity.defaultLabel);
                boardCommand.sendMessageAck(buildDfuCommand(dfuCommandParam));
            }

        }
    };

    /**
     * popBackStack is asynchronous, so the count stays fixed during the loop and one pop is queued
     * per entry before HomeFragment replaces the content.
     */
    private void returnHome(){

        FragmentManager fm = getActivity().getSupportFragmentManager();

        for(int entry = 0; entry < fm.getBackStackEntryCount(); entry++){
            fm.popBackStack();
        }
        HomeFragment fragment = HomeFragment.newInstance(false, null);

        getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.content_main, fragment, "HomeScreen").commit();
    }

    /**
     * Must run before startUpdate or startDownload in onCreateView because both touch these views;
     * setBulletText needs bulletPointText bound first.
     */
    private void bindViews(View view){

        verticalProgress = view.findViewById(R.id.vertical_progressbar);
        horizontalProgress = view.findViewById(R.id.horizontalProgress);

        currentSizeText = view.findViewById(R.id.currentsize);
        totalSizeText = view.findViewById(R.id.totalsize);

        successLayout = view.findViewById(R.id.dfusuccess);
        failedLayout = view.findViewById(R.id.dfufailed);
        tryAgainButton = view.findViewById(R.id.tryagain);
        comeBackLaterButton = view.findViewById(R.id.comebacklater);
        wifiSettingButton = view.findViewById(R.id.wifisetting);
        homeButton = view.findViewById(R.id.home);
        currentVersionText = view.findViewById(R.id.currentversion);
        timeWarningLayout = view.findViewById(R.id.timewarningtext);
        dfuErrorIcon = view.findViewById(R.id.dfuerroricon);
        boardImage = view.findViewById(R.id.board);
        bulletPointText = view.findViewById(R.id.bulletpoint);
        statusRecycler = view.findViewById(R.id.updatestatus);
        setBulletText();
        boardImage.setVisibility(View.GONE);

        homeButton.setOnClickListener(this);
        wifiSettingButton.setOnClickListener(this);
        comeBackLaterButton.setOnClickListener(this);
        tryAgainButton.setOnClickListener(this);

    }

    /**
     * Both arguments are read back in onCreate.
     */
    public static ProUpdateFragment newInstance(ProUpdate proUpdate, boolean viable) {
        Bundle args = new Bundle();
        args.putParcelable("proupdate",proUpdate);
        args.putBoolean("viable" , viable);
        ProUpdateFragment fragment = new ProUpdateFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Sets the description of the setup wifi step.
     */
    private void setBulletText() {
        // Each line of the resource becomes its own bullet with a 10 dp gap, and newlines are
        // added only between lines, so three lines get two separators and no blank trailing
        // bullet.
        String bulletPoints = getString(R.string.setup_wifi_long_description);
        String bulletPointsBullets[] = bulletPoints.split("\n");
        int BULLET_GAP_WIDTH = (int) dpToPixels(10);

        SpannableStringBuilder allBulletPoints = new SpannableStringBuilder();

        for (int i = 0; i < bulletPointsBullets.length; i++) {
            String bulletPoint = bulletPointsBullets[i];
            SpannableString bulletPointFormatted = new SpannableString(bulletPoint);
            bulletPointFormatted.setSpan(new BulletSpan(BULLET_GAP_WIDTH), 0,
                    bulletPoint.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            allBulletPoints.append(bulletPointFormatted);

            if (i < bulletPointsBullets.length - 1) {
                allBulletPoints.append("\n");
            }
        }

        bulletPointText.setText(allBulletPoints);
    }

    /**
     * Multiplies by screen density; e.g. density 2.75 turns 10 dp into 27.5, which the caller's
     * int cast truncates to 27.
     */
    private float dpToPixels(int dp) {
        return (dp * getResources().getDisplayMetrics().density);
    }


    /**
     * Each bar sweeps 0 to 100 over 3 s and restarts when it ends until updateFinished is set,
     * after which it stays at progressValue (100 on success, 0 on failure).
     */
    private void startProgressAnimation(){

        final ProgressAnimation verticalAnimation =new ProgressAnimation(verticalProgress,0,100);
        verticalAnimation.setDuration(3000);
        verticalAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if(!updateFinished)
                    verticalProgress.startAnimation(verticalAnimation);
                else {
                    verticalProgress.setProgress(progressValue);
                }


            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        final ProgressAnimation horizontalAnimation =new ProgressAnimation(horizontalProgress,0,100);
        horizontalAnimation.setDuration(3000);
        horizontalAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if(!updateFinished)
                    horizontalProgress.startAnimation(horizontalAnimation);
                else{
                    horizontalProgress.setProgress(progressValue);
                }


            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });


        horizontalProgress.startAnimation(horizontalAnimation);
        verticalProgress.startAnimation(verticalAnimation);
    }


    /**
     * The download runs asynchronously while buildDownloadStages runs at once, so rows 4 and 5
     * exist before the download callback marks them. buildDownloadStages needs the connect stages,
     * which onCreateView or an earlier startUpdate has already built.
     */
    private void startDownload(){
        viable = true;
        waitingForBoard = false;
        firmwareUpdater.downloadFirmware(proUpdate.firmwareUrl);
        totalSizeText.setVisibility(View.VISIBLE);
        totalSizeText.setText(R.string.downloading);
        verticalProgress.setVisibility(View.VISIBLE);
        horizontalProgress.setVisibility(View.VISIBLE);
        firmwareUpdater.buildDownloadStages();
        firmwareUpdater.logUpdate(player.getPlayerId() , boardMacId,"pro" , proUpdate.versionCode , proUpdate.version , 10);

    }

    /**
     * Resets the stages and latches and waits for the board; the status 0 log response leads to
     * onCommandReady and the timer. The log call is skipped when proUpdate is null.
     */
    private void startUpdate(){
        firmwareUpdater.clearStages();
        firmwareUpdater.buildConnectStages();
        boardVersionReceived = false;
        updateFinished = false;
        viable = true;
        waitingForBoard = true;
        AppUtils.log("start update command ");
        if(proUpdate != null) {
            firmwareUpdater.logUpdate(player.getPlayerId(), boardMacId, "pro", proUpdate.versionCode, proUpdate.version, 0);
        }
        startProgressAnimation();
        dfuErrorIcon.setVisibility(View.GONE);
        horizontalProgress.setVisibility(View.VISIBLE);
        currentSizeText.setVisibility(View.VISIBLE);
        totalSizeText.setVisibility(View.VISIBLE);
        failedLayout.setVisibility(View.GONE);
        timeWarningLayout.setVisibility(View.VISIBLE);
        statusRecycler.setVisibility(View.VISIBLE);
        currentSizeText.setText("");
        totalSizeText.setText(R.string.updating);
    }

    /**
     * Stores the key and wraps the firmware URL and key as "2#" + url + "|" + key + "*"; e.g. url
     * U and key K give "2#U|K*".
     */
    public String buildDfuCommand(String encryptedkey){
        dfuCommandParam = encryptedkey;
        return "2#" + proUpdate.firmwareUrl + "|" + encryptedkey + "*";
    }

    /**
     * Sent after the last block is written; the result is judged when a version broadcast reaches
     * statusReceiver.
     */
    @Override
    public void onVersionRequested() {
        BoardCommandSink boardCommand = BoardCommand.selectCommandForVersion(MainActivity.defaultLabel);
        String command = "35#*";
        boardCommand.sendRawCommand(command);

    }

    /**
     * Requires the adapter from onStagesLoaded; scrolling to position 3 keeps the fourth stage row
     * in view.
     */
    @Override
    public void onStagesChanged() {
        stageAdapter.notifyDataSetChanged();
        statusRecycler.smoothScrollToPosition(3);
    }

    /**
     * Setting updateFinished with progressValue 0 makes the looping animations stop at 0; the
     * failed layout replaces the progress views and status 15 is logged.
     */
    @Override
    public void onUpdateFailed() {
        updateFinished = true;
        progressValue = 0;
        verticalProgress.setProgress(0);
        horizontalProgress.setProgress(0);
        successLayout.setVisibility(View.GONE);
        failedLayout.setVisibility(View.VISIBLE);
        totalSizeText.setVisibility(View.GONE);
        timeWarningLayout.setVisibility(View.GONE);
        currentSizeText.setVisibility(View.GONE);
        boardImage.setVisibility(View.VISIBLE);
        successLayout.setVisibility(View.GONE);
        dfuErrorIcon.setVisibility(View.VISIBLE);
        horizontalProgress.setVisibility(View.GONE);
        statusRecycler.setVisibility(View.GONE);
        firmwareUpdater.logUpdate(player.getPlayerId(), boardMacId, "pro", proUpdate.versionCode, proUpdate.version, 15);

    }

    @Override
    public void onStagesLoaded(List<ProUpdate2> stages) {
        stageAdapter = new UpdateStatusAdapter(stages, getContext());
        statusRecycler.setAdapter(stageAdapter);
    }

    /**
     * The BLE progress callback may arrive off the main thread, so the UI work is posted to it and
     * skipped when the fragment has no activity; the cast truncates, e.g. 42.9 shows as 42%.
     */
    @Override
    public void onProgress(double progress) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    int dfuProgress = (int) progress;
                    verticalProgress.setProgress(dfuProgress);
                    horizontalProgress.setProgress(dfuProgress);
                    currentSizeText.setText(dfuProgress + "%");
                    totalSizeText.setText(R.string.updating);
                }
            });

        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Set here because the recycler is bound in onCreateView, which runs earlier.
        statusRecycler.setLayoutManager(new LinearLayoutManager(getContext()));
    }

    /**
     * Try again repeats startUpdate with a new stage list; the wifi button replaces this screen
     * without adding a back stack entry.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.tryagain : {
                startUpdate();
                break;
            }
            case  R.id.comebacklater : {
                returnHome();
                break;
            }
            case  R.id.home : {
                returnHome();
                break;
            }
            case  R.id.wifisetting : {
                WifiSetupFragment fragment = WifiSetupFragment.newInstance(proUpdate);
                getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.content_main, fragment).commit();
                break;
            }
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created here so it exists before onCreateView starts the update.
        firmwareUpdater = new FirmwareUpdater(this,getContext());
        proUpdate = getArguments().getParcelable("proupdate");
        viable = getArguments().getBoolean("viable");
        player = AppUtils.getPlayer(getContext());
        if(BleDeviceManager.getInstance().connectedDevice != null){
            // The board id is the connected device address in lower case without colons, e.g.
            // "AA:BB:CC:DD:EE:FF" becomes "aabbccddeeff"; with no connected device it stays null.
            // The raw address is stored in the manager and cleared in onDestroy.
            boardMacId = BleDeviceManager.getInstance().connectedDevice.getDevice().getAddress().toLowerCase(Locale.ROOT).replace(":","");
            BleDeviceManager.getInstance().setStoredAddress(BleDeviceManager.getInstance().connectedDevice.getDevice().getAddress());
        }


    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View threeView = inflater.inflate(R.layout.pro_update_via_wifi, container, false);
        bindViews(threeView);
        if(viable) {
            firmwareUpdater.buildConnectStages();
            startDownload();
        } else {
            startUpdate();
        }
        // Read after the update has started, which is early enough because version replies arrive
        // only after the receiver is registered in onStart.
        oldFirmwareVersion = PreferenceManager.getDefaultSharedPreferences(getContext()).getString("version",null);
        if(proUpdate != null) {
            currentVersionText.setText("VERSION " + proUpdate.version);
        }
        AppUtils.log("old firmware =  "+oldFirmwareVersion);
        return threeView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        BleDeviceManager.getInstance().setStoredAddress(null);
    }

    @Override
    public void onStart() {
        super.onStart();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.nordicsemi.nrfUART.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.selmetec.boardversion");
        intentFilter.addAction("com.nordicsemi.nrfUART.DESCRIPTOR_WRITEN");
        intentFilter.addAction("com.nordicsemi.nrfUART.ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("proupdatestatus");
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(statusReceiver,intentFilter);
    }

    @Override
    public void onStop() {
        super.onStop();
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(statusReceiver);
    }

    /**
     * Only logged here; timeoutRunnable rebuilds the command from the stored key. Removing pending
     * callbacks first means repeated log responses restart one 5 s wait instead of stacking
     * timers.
     */
    @Override
    public void onCommandReady(String command) {
        String dfuCommand = buildDfuCommand(command);
        System.out.println(" dfu command = "+dfuCommand);
        handler.removeCallbacks(timeoutRunnable);
        handler.postDelayed(timeoutRunnable,5000);

    }

    /**
     * Starts the BLE write of the saved file; a load error shows failure on the UI thread and
     * stops there, otherwise the version latch is reset so the reply after the write is handled.
     */
    @Override
    public void onFileReady() {
        try {
            firmwareUpdater.loadSavedFirmware(getContext());
        } catch (Exception e) {
            e.printStackTrace();
            if (getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onUpdateFailed();
                    }
                });
            }
            return;
        }

        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    boardVersionReceived = false;
                    horizontalProgress.setVisibility(View.VISIBLE);
                    verticalProgress.setVisibility(View.VISIBLE);
                    totalSizeText.setVisibility(View.VISIBLE);
                    currentSizeText.setVisibility(View.VISIBLE);
                    currentSizeText.setVisibility(View.VISIBLE);
                    totalSizeText.setText(R.string.updating);
                    currentSizeText.setText("0%");
                }
            });

        }
    }

    /**
     * Sets the bar linearly between from and to as the animation time advances; e.g. 0 to 100 at
     * interpolated time 0.5 gives 50.
     */
    public class ProgressAnimation extends Animation{

        private ProgressBar progressBar;

        private float from;
        private float  to;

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

}
