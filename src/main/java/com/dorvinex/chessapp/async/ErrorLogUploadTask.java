/*
 * Uploads the accumulated error log, which joins the shared ErrorLogger's in-memory buffer with
 * the contents of its log file. doInBackground takes a snapshot of the buffer under its lock,
 * uploads it, then deletes only the snapshot's length so text appended meanwhile survives.
 * onPostExecute deletes error.log when doInBackground finished without IOException. It always
 * clears the logger's writing flag.
 */
package com.dorvinex.chessapp.async;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

import com.dorvinex.chessapp.util.AppUtils;
import com.dorvinex.chessapp.util.ErrorReporter;
import com.dorvinex.chessmoves.model.ErrorLog;

import java.io.File;
import java.io.IOException;

/**
 * Async task to upload the buffered and stored error log.
 */
public class ErrorLogUploadTask extends AsyncTask<Void, Void, Void> {
    private final Context context;
    private boolean uploaded;

    public ErrorLogUploadTask(Context context) {
        this.context = context;
    }


    private boolean deleteErrorLogFile() {
        File dir = context.getFilesDir();
        File file = new File(dir, "error.log");
        // Returns false when the file was absent or could not be removed; the caller ignores the
        // result.
        return file.delete();
    }

    /**
     * Builds the error log entry for the current player and device.
     */
    private ErrorLog buildErrorLog(String fullLog, Context context) {
        ErrorLog errorLog = new ErrorLog();
        errorLog.setPlayerId(AppUtils.getCurrentPlayer(context).getPlayerId());
        errorLog.setLog(fullLog);
        errorLog.setDevice(Build.DEVICE + "-" + Build.MODEL);
        errorLog.setOs(0);
        // The version is the numeric SDK level as text, e.g. "33".
        errorLog.setOsVersion(String.valueOf(Build.VERSION.SDK_INT));
        return errorLog;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        try {
            StringBuilder logBuffer = com.selmetec.ble.message.ErrorLogger.getInstance().logBuffer;
            String bufferedLog;
            // Locking on the StringBuilder itself gives a consistent copy against any code that
            // synchronizes on the same buffer.
            synchronized (logBuffer) {
                bufferedLog = logBuffer.toString();
            }
            String fullLog = bufferedLog+com.selmetec.ble.message.ErrorLogger.getInstance().readLogFile(context);
            if (fullLog != null && fullLog.length() > 0) {
                ErrorReporter.uploadErrorLog(buildErrorLog(fullLog, context), context);
            }
            //clear the uploaded part of the buffer
            synchronized (logBuffer) {
                // Only the snapshot's characters are removed from the front. A 120-character
                // snapshot with 30 characters appended since leaves those 30 for the next upload.
                logBuffer.delete(0, bufferedLog.length());
            }
            // Also set when the log was empty and nothing was sent, so the file is still deleted
            // afterwards.
            uploaded = true;
        } catch (IOException e) {
            e.printStackTrace();

        }
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        // Delete the error file once uploaded, then reset the writing flag (also when there was no file).
        if (uploaded) {
            deleteErrorLogFile();
        }
        com.selmetec.ble.message.ErrorLogger.getInstance().setWriting(false);

    }
}
