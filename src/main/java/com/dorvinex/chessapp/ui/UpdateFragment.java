package com.dorvinex.chessapp.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.dorvinex.chessapp.ble.dfu.BleDeviceManager;
import com.dorvinex.chessapp.ble.dfu.DfuHelper;
import com.dorvinex.chessapp.helper.UrlHelper;
import com.selmetec.ble.commands.BoardCommand;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;

import no.nordicsemi.android.dfu.DfuProgressListener;
import no.nordicsemi.android.dfu.DfuProgressListenerAdapter;
import no.nordicsemi.android.support.v18.scanner.ScanResult;

/**
 * Board firmware update screen. A connected board is told to restart in DFU mode; when the scan
 * finds it (onDeviceFound) the newest firmware for the stored board type is fetched from the
 * firmware API and sent to it through DfuHelper. A continuous (forced) update cannot be left with
 * back.
 */
public class UpdateFragment extends Fragment {

    public boolean continuousUpdate;
    private TextView statusText;
    private ProgressBar progressBar;
    private final DfuHelper dfuHelper = new DfuHelper();
    private boolean updateStarted;
    private String boardType;
    private String currentVersion;

    private final DfuProgressListener progressListener = new DfuProgressListenerAdapter() {
        @Override
        public void onProgressChanged(String deviceAddress, int percent, float speed, float avgSpeed,
                                      int currentPart, int partsTotal) {
            progressBar.setProgress(percent);
            statusText.setText("Updating firmware " + percent + "%");
        }

        @Override
        public void onDfuCompleted(String deviceAddress) {
            statusText.setText("Firmware updated");
            BleDeviceManager.getInstance().finishUpdate();
            getParentFragmentManager().popBackStack();
        }

        @Override
        public void onError(String deviceAddress, int error, int errorType, String message) {
            statusText.setText("Update failed: " + message);
            updateStarted = false;
        }
    };

    public static UpdateFragment newInstance(boolean continuousUpdate) {
        Bundle args = new Bundle();
        args.putBoolean("continuous", continuousUpdate);
        UpdateFragment fragment = new UpdateFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Called by MainActivity for a board advertising in DFU mode. Only the first sighting starts
     * an update.
     */
    public void onDeviceFound(final ScanResult device) {
        if (updateStarted || getContext() == null) {
            return;
        }
        updateStarted = true;
        statusText.setText("Downloading firmware");
        final Context context = getContext().getApplicationContext();
        new Thread(new Runnable() {
            @Override
            public void run() {
                final File file = downloadFirmware(context);
                statusText.post(new Runnable() {
                    @Override
                    public void run() {
                        if (file == null) {
                            statusText.setText("No firmware available");
                            updateStarted = false;
                        } else {
                            dfuHelper.startDfuWithFile(device.getDevice(), context, file);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Writes the newest firmware for the board type stored when this screen opened (MainActivity
     * drops it once the board shows up in DFU mode; GKSX asked for as "gks", as the board center's
     * update check asks) into the app's files as test.zip; null when
     * the API offers none or the download fails.
     */
    private File downloadFirmware(Context context) {
        String url = Uri.parse(UrlHelper.getBaseUrl(true) + "fetchUpdateTest").buildUpon()
                .appendQueryParameter("requestFrom", "app")
                .appendQueryParameter("app_os", "android")
                .appendQueryParameter("boardtype", "gksx".equalsIgnoreCase(boardType) ? "gks" : String.valueOf(boardType).toLowerCase())
                .appendQueryParameter("currentFW", String.valueOf(currentVersion))
                .appendQueryParameter("boardEnvironment", UrlHelper.getBoardEnvironment())
                .build().toString();
        try {
            JSONObject reply = new JSONObject(new String(UrlHelper.readBytes(UrlHelper.openUrlStream(url)), "UTF-8"));
            if (!reply.optBoolean("updateAvailable")) {
                return null;
            }
            byte[] zip = UrlHelper.readBytes(UrlHelper.openUrlStream(reply.getString("firmwareUrl")));
            File file = new File(context.getFilesDir(), "test.zip");
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(zip);
            }
            return file;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        continuousUpdate = getArguments().getBoolean("continuous");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        boardType = prefs.getString("boardtype", "");
        currentVersion = prefs.getString("version", "");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout root = new LinearLayout(getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        statusText = new TextView(getContext());
        statusText.setText("Restarting the board for the update");
        progressBar = new ProgressBar(getContext(), null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setMax(100);
        root.addView(statusText);
        root.addView(progressBar);
        return root;
    }

    @Override
    public void onStart() {
        super.onStart();
        dfuHelper.registerProgressListener(getContext(), progressListener);
        BleDeviceManager manager = BleDeviceManager.getInstance();
        if (!updateStarted && manager != null && manager.isConnected()) {
            String version = PreferenceManager.getDefaultSharedPreferences(getContext()).getString("version", null);
            // Every board kind restarts through its own sender; a new scan finds it in DFU mode.
            manager.restartScan();
            BoardCommand.selectCommandForVersion(version).sendBoardAction(BoardCommand.BoardAction.dfu);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        dfuHelper.unregisterProgressListener(getContext(), progressListener);
    }
}
