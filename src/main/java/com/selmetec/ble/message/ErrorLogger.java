/*
 * Collects timestamped log lines in memory and appends them to the app-private file error.log on
 * background threads, and can read that file back. appendLog adds text under a lock on logBuffer
 * and, unless the writing flag is set, starts a thread that writes the whole buffer and clears it
 * on success. Nothing reaches disk until setContext has supplied a Context. readLogFile sets the
 * writing flag, so later appendLog calls stop starting flushes and entries stay in the buffer
 * until setWriting(false).
 */
package com.selmetec.ble.message;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ErrorLogger {
    private static final String TAG = "a";
    private static final String fileLabel = "error.log";
    private static ErrorLogger instance=null;
    /**
     * Shared between callers and flush threads; every access in this class happens while
     * synchronized on the builder itself.
     */
    public StringBuilder logBuffer = new StringBuilder();
    private Context context;
    public boolean writing = false;

    /**
     * Each call starts a new thread; the lock makes concurrent flushes run one after another, and
     * a flush that finds the buffer already cleared appends nothing.
     */
    private void flushLogAsync(){
        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (logBuffer) {
                    writeToFile(logBuffer.toString());
                }
            }
        }).start();
    }
    private String currentTimestamp(){
        String pattern = "dd/MM/yyyy HH:mm:ss";
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        return format.format(new Date(System.currentTimeMillis()));
    }
    /**
     * Lazily creates the single shared logger; its Context must be supplied separately through
     * setContext.
     */
    public static ErrorLogger getInstance(){
        if(instance==null)
            instance=new ErrorLogger();
        return instance;
    }

    /**
     * MODE_APPEND keeps earlier contents; the buffer is cleared only after a successful write, so
     * after an IOException the text stays and goes out with the next flush. Without a Context it
     * neither writes nor clears.
     */
    private void writeToFile(String data) {
        if (getContext() != null) {
            long tms = System.currentTimeMillis();
            try {
                FileOutputStream fileout = getContext().openFileOutput(fileLabel, Context.MODE_APPEND);
                try {
                    fileout.write(data.getBytes());
                } finally {
                    fileout.close();
                }
                Log.d(TAG, "writeToFile: success = "+data);
                logBuffer.setLength(0); //clear string buffer
            } catch (IOException e) {
            }
        }
    }

    boolean isWriting(){
        return writing;
    }

    public synchronized Context getContext() {
        return context;
    }

    public synchronized void setContext(Context context) {
        this.context = context;
    }

    /**
     * Returns the file's leading lines, each ending in a newline, or null when the file does not
     * exist yet or cannot be read.
     */
    public String readLogFile(Context context) {
        setWriting(true);
        String ret = null;
        try {
            FileInputStream inputStream = context.openFileInput(fileLabel);

            if (inputStream != null) {
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                String receiveString = "";
                StringBuilder stringBuilder = new StringBuilder();
                int line = 0;
                // Read at most 1000 lines
                try {
                    // readLine runs before the count check, so on the 1001st pass one more line is
                    // read and discarded.
                    while ((receiveString = bufferedReader.readLine()) != null && line<1000) {
                        stringBuilder.append(receiveString);
                        stringBuilder.append("\n");
                        line++;
                    }
                } finally {
                    inputStream.close();
                }
                ret = stringBuilder.toString();
            }
        } catch (FileNotFoundException e) {
            Log.d(TAG, "readFromFile: fileNot found Create file");
        } catch (IOException e) {
            Log.e("login activity", "Can not read file: " + e.toString());
        }
        return ret;
    }



    public synchronized void setWriting(boolean writing) {
        this.writing = writing;
    }

    /**
     * Each entry is prefixed with the current time as dd/MM/yyyy HH:mm:ss and ends with a newline.
     */
    public void appendLog(String text){
        synchronized (logBuffer) {
            logBuffer.append(currentTimestamp()).append(' ').append(text).append("\n");
        }
        if(!isWriting())
            flushLogAsync();
    }

    /**
     * Builds "board/origin/time data" with its own newline, and appendLog adds its time prefix and
     * newline, so logEntry("B","TO","x") stores "time B/TO/time x" followed by two newlines.
     */
    public void logEntry(String board, String origin, String data){
        String entry=board+"/"+origin+"/"+currentTimestamp()+" "+data+"\n";
        appendLog(entry);
    }

    public void log(String board, String origin, String data){
        logEntry(board, origin, data);
    }

}
