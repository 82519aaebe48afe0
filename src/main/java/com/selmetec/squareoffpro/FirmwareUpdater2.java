/*
 * Runs a board firmware update: it keeps a list of step records for a listener, logs update status
 * to a server and polls its progress, downloads a firmware file into app storage, then reads it
 * back, splits it into 512-byte blocks and writes them over a BLE UART handler. Network work runs
 * in AsyncTasks, and their results reach callbacks through onPostExecute on the main thread. The
 * steps list and updationId are shared state: the setup and update methods change the list, and
 * the first status log fills in the id that later calls use. Step updates need the steps to be set
 * up first.
 */
package com.selmetec.squareoffpro;

import android.content.Context;
import android.os.AsyncTask;

import com.valledor.chess.R;
import com.dorvinex.chessapp.ble.dfu.BleDeviceManager;
import com.dorvinex.chessapp.helper.UrlHelper;
import com.dorvinex.chessapp.util.AppUtils;
import com.dorvinex.common.NetworkUtil;
import com.selmetec.ble.handler.FirmwareBleHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.json.JSONException;
import org.json.JSONObject;

public class FirmwareUpdater2 {
    private final FirmwareUpdateListener listener;
    private final Context context;
    /**
     * The same list object is passed to the listener in onStepsLoaded, so later status edits show
     * through it, and onStepsChanged tells the listener to refresh.
     */
    private List<ProUpdate2> steps = new ArrayList<>();
    /**
     * One client is shared by every HttpRequestTask this updater starts.
     */
    OkHttpClient client = new OkHttpClient();

    /**
     * Stays null until a log response carries an updationId. Logs with a nonzero status and
     * fetchProgress put it into their URLs, so before then they send the text null.
     */
    private String updationId;

    public FirmwareUpdater2(FirmwareUpdateListener listener, Context context) {
        this.listener = listener;
        this.context = context;
    }

    /**
     * Cuts the array into 512-byte chunks, with a shorter last chunk for any remainder. For
     * example, 1100 bytes gives rem 1 and 3 blocks: bytes 0-511, 512-1023 and a final 76. 1024
     * bytes gives exactly 2 full blocks, and an empty array gives no blocks.
     */
    public static byte[][] splitIntoBlocks(byte[] bytes) {
        int rem = bytes.length % 512 > 0 ? 1 : 0;
        byte[][] ret = new byte[bytes.length/512 + rem][];
        for (int i = 0; i < (rem > 0 ? ret.length-1 : ret.length); i++)
            ret[i] = Arrays.copyOfRange(bytes, i * 512, i * 512 + 512);
        if (rem > 0)
            ret[ret.length-1] = Arrays.copyOfRange(bytes, (ret.length-1) * 512, (ret.length-1) * 512 + bytes.length % 512);
        return ret;
    }

    /**
     * If BleDeviceManager has no instance, nothing is written and no progress callback ever fires.
     */
    private void sendFirmwareBlocks(byte[][] packets) {
        if (BleDeviceManager.getInstance() != null)
            BleDeviceManager.getInstance().getUartService().uartHandler.writeFirmware(packets, new FirmwareBleHandler.ProgressListener() {
                @Override
                public void onProgress(int length, int sent) {
                    // The percentage is sent over length, for example 3 of 12 gives 25.0.
                    double percent = ((double)sent / length * 100.0d);
                    listener.onPercentChanged(percent);
                    // The listener's onDownloadComplete marks the end of the BLE transfer, not the
                    // file download.
                    if(sent == length) {
                        listener.onDownloadComplete();
                    }
                }
            });
    }

    /**
     * Status 0 starts a log without an id, and its response is expected to return the updationId.
     * Any other status sends the stored id so the server can match it. The client type and app
     * version are fixed strings.
     */
    public void logUpdate(String playerId, String boardMacId, String boardType, String prevFwVersion, String newFwVersion, int statusCode) {
        String urlPath;
        if (statusCode == 0)
            urlPath = String.format("logFwUpdate?playerId=%s&boardMacId=%s&boardType=%s&currentFwVer=%s&newFwVer=%s&status=%s&reqFrom=%s&appVer=%s",
                    playerId, boardMacId, boardType, prevFwVersion, newFwVersion, statusCode, "android", "1.0.12");
        else
            urlPath = String.format("logFwUpdate?updationId=%s&playerId=%s&boardMacId=%s&boardType=%s&currentFwVer=%s&newFwVer=%s&status=%s&reqFrom=%s&appVer=%s",
                    updationId, playerId, boardMacId, boardType, prevFwVersion, newFwVersion, statusCode, "android", "1.0.12");

        String url = UrlHelper.getBaseUrl(true) + urlPath;

        new HttpRequestTask(url, new ResponseCallback() {
            @Override
            public void onResponse(String response) {
                if (response != null && response.length() > 0) {
                    try {
                        JSONObject jsonObject = new JSONObject(response);

                        // The id is stored before the listener is told, so any later call already
                        // sees it. A response without the key leaves the old id unchanged, and a
                        // body that is not JSON is only printed.
                        if (jsonObject.has("updationId")) {
                            updationId = jsonObject.getString("updationId");
                            listener.onUpdationIdReceived(updationId);
                        }

                        AppUtils.log("status responce = " + response);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }).execute();
    }

    /**
     * Expects the response body to be a bare integer. A non-numeric body is caught and ignored,
     * and the listener is not called.
     */
    void fetchProgress() {
        String url = UrlHelper.getBaseUrl(true) + "logFwUpdate?getprogress=1&updationID=" + updationId;

        new HttpRequestTask(url, new ResponseCallback() {
            @Override
            public void onResponse(String response) {
                if (response != null) {

                    try {

                        AppUtils.log("percent update responce = " + response);
                        listener.onProgress(Integer.parseInt(response));

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }).execute();
    }


    public interface FirmwareUpdateListener {
        void onConnectFailed();

        void onDownloadSuccess();

        void onDownloadComplete();

        void onProgress(int progress);

        void onUpdationIdReceived(String updationId);

        void onStepsChanged();

        void onStepsLoaded(List<ProUpdate2> proUpdateList);

        void onPercentChanged(double percent);
    }


    public void clearSteps() {
        steps.clear();
    }

    /**
     * Performs a GET. doInBackground returns the body text, or null when the call throws an
     * IOException, and the callback receives that value on the main thread. OkHttp does not throw
     * on HTTP error codes, so an error page body is passed on as a response.
     */
    class HttpRequestTask extends AsyncTask<Void, Void, String> {

        String url;
        ResponseCallback callback;

        public HttpRequestTask(String url, ResponseCallback callback) {
            this.url = url;
            this.callback = callback;
        }

        @Override
        protected String doInBackground(Void... voids) {

            Request request = new Request.Builder()
                    .url(url)
                    .build();

            String responseString = null;

            try {
                responseString = client.newCall(request).execute().body().string();
            } catch (IOException e) {
                e.printStackTrace();
            }

            return responseString;
        }

        @Override
        protected void onPostExecute(String response) {
            super.onPostExecute(response);

            callback.onResponse(response);
        }
    }

    public interface ResponseCallback {
        void onResponse(String response);
    }


    /**
     * A non-null result means the file was saved. The listener is told, and status "10" marks the
     * download step done and the install step ongoing.
     */
    public void downloadFirmware(String mUrl) {
        new FirmwareDownloadTask(mUrl, new DownloadResultCallback() {
            @Override
            public void onResult(Integer result) {
                if (result != null) {
                    listener.onDownloadSuccess();
                    updateStepStatus("10");
                } else {
                    listener.onConnectFailed();
                }
            }
        }).execute();
    }

    class FirmwareDownloadTask extends AsyncTask<Void, Void, Integer> {
        String url;
        DownloadResultCallback callback;

        public FirmwareDownloadTask(String url, DownloadResultCallback callback) {
            this.url = url;
            this.callback = callback;
        }

        /**
         * Returns 0 on success and null on any exception, which downloadFirmware reports as
         * onConnectFailed.
         */
        @Override
        protected Integer doInBackground(Void... voids) {
            try {
                InputStream stream = NetworkUtil.downloadStream(url);
                saveToFile(stream);
                return 0; // success
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            callback.onResult(result);
        }

        public void saveToFile(InputStream stream) throws Exception {
            int read = 0;
            byte[] bytes = new byte[1024];

            // Each download overwrites pro.bin in the app files directory, the same file
            // sendStoredFirmware reads.
            String destFilePath = context.getFilesDir() + "/pro.bin";
            // Try-with-resources closes both the network stream and the file even when copying
            // fails.
            try (InputStream in = stream; OutputStream out = new FileOutputStream(destFilePath)) {
                while ((read = in.read(bytes)) != -1) {
                    out.write(bytes, 0, read);
                }

                out.flush();
            }
        }
    }

    public interface DownloadResultCallback {
        void onResult(Integer integer);
    }

    /**
     * Meant to run after setupServerSteps. It settles the earlier steps, then appends connect,
     * download and install steps numbered after the existing count. With two existing steps they
     * become stages 3, 4 and 5.
     */
    void setupFirmwareSteps() {
        //1st must be success... if incomplete or failed... set status to failed
        if (steps.size() > 0) {
            ProUpdate2 proUpdate = steps.get(0);
            // The first step stays as it is only when it already succeeded; otherwise it becomes
            // failed.
            if (proUpdate.getStatusCode() != FirmwareUpdater.UpdateStage.success.ordinal()) {
                proUpdate.setStatusCode(FirmwareUpdater.UpdateStage.failed.ordinal());
            }
        }

        //2nd must be Failed
        if (steps.size() > 1) {
            ProUpdate2 proUpdate = steps.get(1);
            // The second step is always marked failed, and its text is replaced with a fixed
            // English message.
            proUpdate.setStatusCode(FirmwareUpdater.UpdateStage.failed.ordinal());
            proUpdate.setFirmwareVersion("Installing the firmware file Failed");
        }

        // add 3rd success
        int stage = steps.size() + 1;
        ProUpdate2 proUpdate = new ProUpdate2();
        proUpdate.setUpdateName(context.getString(R.string.stage, stage));
        proUpdate.setStatusCode(FirmwareUpdater.UpdateStage.success.ordinal());
        proUpdate.setFirmwareVersion(context.getString(R.string.attempting_to_connect_via_the_app));
        // The file-size slot receives a drawable resource id for the step icon.
        proUpdate.setFileSize(R.drawable.ic_bluetooth);
        steps.add(proUpdate);


        // add 4th downloading
        stage = steps.size() + 1;
        proUpdate = new ProUpdate2();
        proUpdate.setUpdateName(context.getString(R.string.stage, stage));
        proUpdate.setStatusCode(FirmwareUpdater.UpdateStage.ongoing.ordinal());
        proUpdate.setFirmwareVersion(context.getString(R.string.download_the_firmware_file));
        proUpdate.setFileSize(R.drawable.ic_download_icon);
        steps.add(proUpdate);


        // add 5th installing
        stage = steps.size() + 1;
        proUpdate = new ProUpdate2();
        proUpdate.setUpdateName(context.getString(R.string.stage, stage));
        proUpdate.setStatusCode(FirmwareUpdater.UpdateStage.yettodone.ordinal());
        proUpdate.setFirmwareVersion(context.getString(R.string.installing_the_firmware));
        proUpdate.setFileSize(R.drawable.ic_fw_download);
        steps.add(proUpdate);


        listener.onStepsLoaded(steps);
        listener.onStepsChanged();
    }

    /**
     * Appends two steps without clearing, so calling it twice duplicates them unless clearSteps
     * runs first. Only onStepsLoaded is sent, not onStepsChanged.
     */
    void setupServerSteps() {
        //add status... 1 ongoing
        ProUpdate2 proUpdate = new ProUpdate2();
        proUpdate.setUpdateName(context.getString(R.string.stage, 1));
        proUpdate.setStatusCode(FirmwareUpdater.UpdateStage.ongoing.ordinal());
        proUpdate.setFirmwareVersion(context.getString(R.string.connecting_to_server));
        proUpdate.setFileSize(R.drawable.ic_wifi_icon);


        //add status... 2 pending
        ProUpdate2 proUpdate1 = new ProUpdate2();
        proUpdate1.setUpdateName(context.getString(R.string.stage, 2));
        proUpdate1.setStatusCode(FirmwareUpdater.UpdateStage.yettodone.ordinal());
        proUpdate1.setFirmwareVersion(context.getString(R.string.installing_the_firmware_file));
        proUpdate1.setFileSize(R.drawable.ic_fw_download);


        steps.add(proUpdate);
        steps.add(proUpdate1);

        listener.onStepsLoaded(steps);
    }

    /**
     * Reads the whole stored file into one array sized by the file length, then sends it as
     * 512-byte blocks. A missing file or a read error is printed and rethrown to the caller.
     */
    public void sendStoredFirmware(Context context) throws IOException {
        File f = new File(context.getFilesDir(), "pro.bin");
        byte[] b = new byte[(int) f.length()];
        try (FileInputStream fileInputStream = new FileInputStream(f)) {
            fileInputStream.read(b);
            byte[][] packets = splitIntoBlocks(b);
            sendFirmwareBlocks(packets);
        } catch (FileNotFoundException e) {
            System.out.println("File Not Found.");
            e.printStackTrace();
            throw e;
        } catch (IOException e1) {
            System.out.println("Error Reading The File.");
            e1.printStackTrace();
            throw e1;
        }
    }

    /**
     * Takes the status code as a string. "0" marks the first step ongoing, "3" marks the first
     * step done and the second ongoing, and "2" changes nothing. "10" marks the second-to-last
     * step done and the last ongoing, which are stages 4 and 5 in the list from
     * setupFirmwareSteps. Each branch assumes enough steps exist; otherwise the list lookup
     * throws.
     */
    void updateStepStatus(String status) {
        if ("0".equals(status)) {
            ProUpdate2 proUpdate = steps.get(0);
            proUpdate.setStatusCode(FirmwareUpdater.UpdateStage.ongoing.ordinal());
        } else if ("3".equals(status)) {
            ProUpdate2 proUpdate = steps.get(0);
            proUpdate.setStatusCode(FirmwareUpdater.UpdateStage.success.ordinal());

            proUpdate = steps.get(1);
            proUpdate.setStatusCode(FirmwareUpdater.UpdateStage.ongoing.ordinal());

        } else if ("2".equals(status)) {

        } else if ("10".equals(status)) { //firmware download success and installing now

            ProUpdate2 proUpdate = steps.get(steps.size() - 2);
            proUpdate.setStatusCode(FirmwareUpdater.UpdateStage.success.ordinal());
            proUpdate.setFirmwareVersion(context.getString(R.string.download_the_firmware_file_success));

            proUpdate = steps.get(steps.size() - 1);
            proUpdate.setStatusCode(FirmwareUpdater.UpdateStage.ongoing.ordinal());
        }
        // The listener is notified for every status, including unknown codes and "2".
        listener.onStepsChanged();
    }
}
