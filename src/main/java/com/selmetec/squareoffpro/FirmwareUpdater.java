/*
 * Runs a board firmware update: it logs each step to a server over HTTP, downloads the firmware
 * image into app storage, cuts it into 512-byte blocks and writes them to the board through the
 * BLE UART handler, and keeps an ordered list of stage rows for display. Results go back through
 * the UpdateView listener: a log response yields onCommandReady, a finished download yields
 * onFileReady or onUpdateFailed, and block writes report onProgress and then onVersionRequested.
 * The stage list is shared state with a required order: buildConnectStages creates indices 0 and
 * 1, buildDownloadStages reads those and appends indices 2 to 4, and onStatusChanged("10") reads
 * indices 3 and 4.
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
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

public class FirmwareUpdater {

    /**
     * Receives every result; the AsyncTask callbacks that reach it run in onPostExecute, on the
     * main thread.
     */
    private final UpdateView listener;
    /**
     * One HTTP client shared by every ServerRequestTask started from logUpdate.
     */
    OkHttpClient client = new OkHttpClient();
    private final Context context;
    /**
     * Replaced whenever a log response carries an updationId and sent with every later log call
     * whose status is not 0; until then it is null, which String.format writes as the text null.
     */
    private String updationId;
    /**
     * The same list object is handed to the view in onStagesLoaded, so changes made here appear
     * once the view is told through onStagesChanged.
     */
    private List<ProUpdate2> stages = new ArrayList<>();

    public FirmwareUpdater(UpdateView listener, Context context) {
        this.listener = listener;
        this.context = context;
    }



    /**
     * Callbacks the screen implements; onProgress and onVersionRequested come from the BLE write
     * callback, the rest from the AsyncTask callbacks or from the stage builders.
     */
    public interface UpdateView {
        void onVersionRequested();
        void onStagesChanged();
        void onUpdateFailed();
        void onStagesLoaded(List<ProUpdate2> stages);
        void onProgress(double percentage);
        void onCommandReady(String command);
        void onFileReady();
    }



    /**
     * Cuts data into 512-byte blocks with a shorter final block for any remainder; e.g. 1300 bytes
     * gives 1300/512 = 2 full blocks plus 276 left over, so 3 blocks covering [0,512), [512,1024)
     * and [1024,1300). An exact multiple such as 1024 gives 2 blocks and no short one, and an
     * empty array gives zero blocks.
     */
    public static byte[][] splitIntoBlocks(byte[] data) {
        int blockSize = 512;
        int totalBlocks = data.length / blockSize;
        int lastBlockSize = data.length % blockSize;

        if (lastBlockSize > 0) {
            totalBlocks++;
        }

        byte[][] blocks = new byte[totalBlocks][];

        // The last slot is left out when there is a remainder because copyOfRange would pad a
        // full-size block with zeros past the end of data.
        for (int i = 0; i < (lastBlockSize > 0 ? totalBlocks - 1 : totalBlocks); i++) {
            int start = i * blockSize;
            int end = start + blockSize;
            byte[] block = Arrays.copyOfRange(data, start, end);
            blocks[i] = block;
        }

        if (lastBlockSize > 0) {
            int start = (totalBlocks - 1) * blockSize;
            int end = start + lastBlockSize;
            byte[] lastBlock = Arrays.copyOfRange(data, start, end);
            blocks[totalBlocks - 1] = lastBlock;
        }

        return blocks;
    }


    /**
     * Writes the blocks through the UART handler of the BleDeviceManager singleton; with no
     * instance nothing is sent and no progress or failure callback ever fires.
     */
    private void sendBlocks(byte[][] blockArray){
        if(BleDeviceManager.getInstance()!= null)
            BleDeviceManager.getInstance().getUartService().uartHandler.writeFirmware(blockArray, new FirmwareBleHandler.ProgressListener() {
                @Override
                public void onProgress(int completed, int total) {
                    double remainingPer = (1.0*completed);
                    double receivedPercentage = (1.0*total);
                    double percentage =  ((receivedPercentage / remainingPer)*100);
                    listener.onProgress(percentage);
                    // Once every block is written, the board is asked for its version, and the
                    // screen judges the update by the reply.
                    if(total == completed) {
                        listener.onVersionRequested();
                    }
                }
            });
    }



    /**
     * Sends a log GET request built from the base URL and these query values. Status 0 sends no
     * updationId; any other status sends the stored one. A non-empty response that parses as JSON
     * stores its updationId, if present, and then calls onCommandReady; a null or empty body or
     * invalid JSON produces no callback.
     */
    public void logUpdate(String playerId, String boardId, String boardType,
                                     String currentFwVersion, String newFwVersion,
                                     int status) {

        String fwLog = "";
        if(status == 0){
            fwLog = String.format(
                    "logFwUpdate?playerId=%s&boardMacId=%s&boardType=%s&currentFwVer=%s&newFwVer=%s&status=%s&reqFrom=%s&appVer=%s",
                    playerId, boardId, boardType, currentFwVersion, newFwVersion, status, "android", "1.0.12");
        }else {
            fwLog = String.format(
                    "logFwUpdate?updationId=%s&playerId=%s&boardMacId=%s&boardType=%s&currentFwVer=%s&newFwVer=%s&status=%s&reqFrom=%s&appVer=%s",
                    updationId,playerId, boardId, boardType, currentFwVersion, newFwVersion, status, "android", "1.0.12");
        }

        String url = UrlHelper.getBaseUrl(true) + fwLog;
        new ServerRequestTask(url, new ResponseCallback() {
            @Override
            public void onResponse(String response) {
                if(response != null && response.length() > 0){
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        if(jsonObject.has("updationId")){
                            updationId = jsonObject.getString("updationId");
                        }
                        AppUtils.log("status responce = "+response);
                        // Called for every parsed response, even one without updationId, in which
                        // case the earlier value is passed again.
                        listener.onCommandReady(updationId);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }).execute();

    }

    /**
     * Runs the blocking HTTP call off the main thread and returns the body text, or null on
     * IOException; onPostExecute then passes that result, including null, to the callback on the
     * main thread.
     */
    class ServerRequestTask extends AsyncTask<Void,Void,String> {

        ResponseCallback callback;
        String url;

        public ServerRequestTask(String url,ResponseCallback callback) {
            this.url = url;
            this.callback = callback;
        }

        @Override
        protected String doInBackground(Void... voids) {

            Request request = new Request.Builder()
                    .url(url)
                    .build();
            Response serverResponse;
            try {
                serverResponse =  client.newCall(request).execute();
                ResponseBody body = serverResponse.body();
                // Non-success HTTP codes do not throw in OkHttp, so their body text is returned
                // like any other.
                return body.string();
            } catch (IOException e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(String response) {
            super.onPostExecute(response);
            callback.onResponse(response);
        }
    }

    /**
     * Emptied before the connect stages are rebuilt on retry so that indices 0 and 1 point at
     * fresh rows.
     */
    public void clearStages() {
        stages.clear();
    }


    public interface ResponseCallback {
        void onResponse(String response);
    }

    public interface FileSaveCallback {
        void onComplete(Integer integer);
    }

    /**
     * Stage status is stored as the ordinal (success 0, failed 1, ongoing 2, yettodone 3), so
     * reordering the constants changes every stored status.
     */
    public enum UpdateStage {success,failed,ongoing,yettodone}

    /**
     * A non-null task result calls onFileReady, which starts the block write, and then marks the
     * download stages done; a null result reports failure.
     */
    public void downloadFirmware(String url){

        FirmwareFileSaveTask task = new FirmwareFileSaveTask(url, new FileSaveCallback() {
            @Override
            public void onComplete(Integer integer) {
                if(integer != null){
                    listener.onFileReady();
                    onStatusChanged("10");
                }else {
                    listener.onUpdateFailed();
                }
            }
        });
        task.execute();
    }

    class FirmwareFileSaveTask extends AsyncTask<Void,Void,Integer>{

        String url;
        FileSaveCallback callback;


        public FirmwareFileSaveTask(String url, FileSaveCallback callback) {
            this.url = url;
            this.callback = callback;
        }

        /**
         * Returns 0 once the whole stream is saved; any exception yields null, which the callback
         * treats as failure.
         */
        @Override
        protected Integer doInBackground(Void... voids) {
            try {
                InputStream inputStream = NetworkUtil.downloadStream(url);
                saveToFile(inputStream);
                return 0;
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Integer integer) {
            super.onPostExecute(integer);
            callback.onComplete(integer);
        }

        /**
         * Overwrites pro.bin in app files storage, the path loadSavedFirmware reads, copying in 1
         * KB chunks; the nested finally blocks close the output and then the input even when the
         * copy throws.
         */
        public void saveToFile(InputStream inputStream) throws Exception {

            String path = context.getFilesDir()+"/pro.bin";
            try {
                OutputStream outputStream = new FileOutputStream(path);
                try {
                    int bytesRead = -1;
                    byte[] buffer = new byte[1024];
                    while ((bytesRead = inputStream.read(buffer)) != -1) {
                        outputStream.write(buffer, 0, bytesRead);
                    }
                    outputStream.flush();
                } finally {
                    outputStream.close();
                }
            } finally {
                inputStream.close();
            }

        }

    }

     /**
      * Requires the two rows from buildConnectStages, otherwise get throws
      * IndexOutOfBoundsException. Stage 1 becomes failed unless already success, stage 2 is marked
      * failed, and stages 3 (success), 4 (ongoing download) and 5 (install not yet done) are
      * appended at indices 2 to 4.
      */
     void buildDownloadStages(){

        ProUpdate2 stage1 = stages.get(0);
         int stage1Status = stage1.getStatus();
         UpdateStage successStatus = UpdateStage.success;

        if (stage1Status != successStatus.ordinal()){
            stage1.setStatus(UpdateStage.failed.ordinal());
        }

        ProUpdate2 stage2 = stages.get(1);
        stage2.setStatus(UpdateStage.failed.ordinal());
        stage2.setDescription(context.getString(R.string.installing_the_firmware_file_failed));

        ProUpdate2 stage3 = new ProUpdate2();
        stage3.setTitle(context.getString(R.string.stage,3));
        stage3.setStatus(successStatus.ordinal());
        stage3.setDescription(context.getString(R.string.attempting_to_connect_via_the_app));
        stage3.setIcon(R.drawable.ic_bluetooth);

        stages.add(stage3);


        ProUpdate2 stage4 =new ProUpdate2();
        stage4.setTitle(context.getString(R.string.stage,4));
        stage4.setStatus(UpdateStage.ongoing.ordinal());
        stage4.setDescription(context.getString(R.string.download_the_firmware_file));
        stage4.setIcon(R.drawable.ic_download_icon);

        stages.add(stage4);


        ProUpdate2 stage5=new ProUpdate2();
        stage5.setTitle(context.getString(R.string.stage,5));
        stage5.setStatus(UpdateStage.yettodone.ordinal());
        stage5.setDescription(context.getString(R.string.installing_the_firmware_file));
        stage5.setIcon(R.drawable.ic_fw_download);

        stages.add(stage5);

        listener.onStagesChanged();
    }

    /**
     * Appends stage 1 (success) and stage 2 (ongoing) and hands the list to onStagesLoaded, which
     * creates the view's adapter, so this must run before anything calls onStagesChanged.
     */
    void buildConnectStages(){
        ProUpdate2 stage1 = new ProUpdate2();
        stage1.setTitle(context.getString(R.string.stage,1));
        stage1.setStatus(UpdateStage.success.ordinal());
        stage1.setDescription(context.getString(R.string.connecting_to_server));
        stage1.setIcon(R.drawable.ic_wifi_icon);

        ProUpdate2 stage2 = new ProUpdate2();
        stage2.setTitle(context.getString(R.string.stage,2));
        stage2.setStatus(UpdateStage.ongoing.ordinal());
        stage2.setDescription(context.getString(R.string.installing_the_firmware_file));
        stage2.setIcon(R.drawable.ic_fw_download);

        stages.add(stage1);
        stages.add(stage2);
        listener.onStagesLoaded(stages);
    }

    /**
     * Reads the whole pro.bin into an array sized from the file length, splits it and starts the
     * BLE write. A missing or unreadable file is logged and rethrown, and the caller reports
     * failure; the stream is closed in every case.
     */
    public  void loadSavedFirmware(Context context) throws IOException {

        File hexFile = new File(context.getFilesDir(),"pro.bin");
        byte[] hexArray = new byte[(int) hexFile.length()];
        FileInputStream inputStream = null;
        try {
            inputStream = new FileInputStream(hexFile);
            inputStream.read(hexArray);
            byte[][] blockArray = splitIntoBlocks(hexArray);
            sendBlocks(blockArray);
        } catch (FileNotFoundException e) {
            System.out.println("File Not Found.");
            e.printStackTrace();
            throw e;
        }
        catch (IOException e1) {
            System.out.println("Error Reading The File.");
            e1.printStackTrace();
            throw e1;
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e2) {
                    e2.printStackTrace();
                }
            }
        }

    }

    /**
     * Maps a status string to stage changes: "0" sets stage 1 ongoing, "3" sets stage 1 success
     * and stage 2 ongoing, "2" changes nothing, and "10" marks the download stage done and the
     * install stage ongoing. Any other value, including null, changes nothing.
     */
    void onStatusChanged(String status) {


        if("0".equals(status)){
            ProUpdate2 stage1 = stages.get(0);
            stage1.setStatus(UpdateStage.ongoing.ordinal());
        }else if("3".equals(status)){

            ProUpdate2 stage1 = stages.get(0);
            stage1.setStatus(UpdateStage.success.ordinal());

            ProUpdate2 stage2 = stages.get(1);
            stage2.setStatus(UpdateStage.ongoing.ordinal());
        }else if("2".equals(status)){
            // status 2 leaves the stages unchanged
        }else if ("10".equals(status)){
            ProUpdate2 stage4 = stages.get(3);
            stage4.setStatus(UpdateStage.success.ordinal());
            stage4.setDescription(context.getString(R.string.download_the_firmware_file_success));

            ProUpdate2 stage5 = stages.get(4);
            stage5.setStatus(UpdateStage.ongoing.ordinal());
        }
        // The listener is notified even when no stage changed.
        listener.onStagesChanged();
    }



}
