/*
 * Drives a UCI engine executable, found through EngineUtil.getEngineFile, as a child process.
 * Commands go out one line at a time through a BufferedWriter. A reader thread feeds each output
 * line to handleEngineLine, which reports best moves and readiness to the listener. start2 must
 * run before search, because until the writer exists sendCommand silently drops every command.
 * shutdown quits the engine, closes the streams and marks it stopped, and the next search restarts
 * the process before sending the position.
 */
package com.dorvinex.chessapp.engine;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import com.mychessapps.enginelib.EngineUtil;
import com.dorvinex.chessapp.util.AppUtils;
import com.selmetec.ble.message.ErrorLogger;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.Random;

public class UciEngine implements Engine {

    public static final String TAG = "e";
    protected OutputStream outputStream;
    protected BufferedWriter writer;
    protected InputStream inputStream;
    protected InputStream errorStream;
    /**
     * setElo picks any index of this array at random. For ELO 1500, the resulting
     * target lies between 1300 and 1700.
     */
    private int[] eloOffsets = {25, 50, 100, 200, -200, -100, -50, -25};
    private String searchCommand = "movetime 1000";
    private Process process;
    /**
     * shutdown clears this so late engine output reaches nobody, and start2 restores it from
     * engineListener.
     */
    private EngineEvents.Listener listener;
    private final EngineEvents.Listener engineListener;
    private File engineFile;
    /**
     * Set by shutdown, it tells search to start a fresh process.
     */
    private boolean stopped;

    /**
     * Only locates the engine file; no process runs until start2.
     */
    public UciEngine(Context context, EngineEvents.Listener listener) {
        engineFile = EngineUtil.getEngineFile(context);
        this.listener = listener;
        this.engineListener = listener;
    }

    private void destroyProcess() {
        if (process != null) {
            process.destroy();
            process = null;
        }
    }

    /**
     * Destroying the process first ends its pipes, so the reader threads leave their read loops.
     */
    private synchronized void closeStreams() {
        // now close the streams
        destroyProcess();
        try {
            if (inputStream != null) {
                inputStream.close();
                inputStream = null;
            }
            if (errorStream != null) {
                errorStream.close();
                errorStream = null;
            }

            if (outputStream != null) {
                outputStream.close();
                outputStream = null;
            }

            if (writer != null) {
                writer.close();
                writer = null;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs on the output reader thread, so listener callbacks arrive there. "bestmove e2e4 ponder
     * e7e5" yields e2e4, and a literal null move is dropped. The 500 ms sleep delays delivery and
     * also stalls reading further output. The listener is copied to a local because shutdown can
     * clear the field from another thread.
     */
    private void handleEngineLine(String line) {

        if (listener != null) {
            if (line.startsWith("bestmove ")) {
                String bestMove = EngineFactory.extractTokenAfter(line, "bestmove ");

                if (bestMove != null && !"null".equals(bestMove)) {
                    SystemClock.sleep(500);
                    EngineEvents.Listener currentListener = listener;
                    if (currentListener != null) {
                        currentListener.onBestMove(bestMove);
                    }
                }
            } else if (line.startsWith("uciok")) {
                // On uciok the engine first gets UCI_Elo 600, and only then is it reported ready.
                setOption("UCI_Elo ", "600");

                EngineEvents.Listener readyListener = listener;
                if (readyListener != null) {
                    readyListener.onEngineReady();
                }
            }
        }

    }

    private static void logEvent(String code, String level, String message) {
        message = "UCIENG " + message;
        ErrorLogger.getInstance().logEntry(code, level, message);
        AppUtils.log(message);
    }


    @Override
    public void setSkillLevel(int skillLevel) {
        //ignore
    }

    /**
     * Sets UCI_LimitStrength to true and UCI_Elo to the given elo plus a random offset.
     */
    @Override
    public void setElo(int elo) {
        // A new Random on each call picks one of the eight offsets: elo 1200 with index 6 gives a
        // target of 1150.
        Random rand = new Random();
        int offset = rand.nextInt(eloOffsets.length);
        setOption("UCI_LimitStrength ", Boolean.TRUE);
        setOption("UCI_Elo ", elo + eloOffsets[offset]);
    }

    @Override
    public void search(String position, int wtime, int btime) {
        // After shutdown the process is restarted. start2 already sends uci, so a second one
        // follows, then a 200 ms wait before the position goes out. A failed restart is only
        // printed, and the commands below are then dropped.
        if (stopped) {
            try {
                start2();
                sendCommand("uci");
                Thread.sleep(200);
            } catch (IOException e) {
                e.printStackTrace();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

        } else {
            // A running search is stopped first. Under UCI the engine answers stop with a
            // bestmove, which handleEngineLine delivers like any other.
            stopSearch();
        }
        // position is sent verbatim, so it must already be a full UCI position command.
        sendCommand(position);
        sendGoCommand(wtime, btime);
    }

    @Override
    public void shutdown() {
        // The listener is cleared before stop so that the bestmove answering it is not delivered.
        listener = null;
        stopSearch();
        sendCommand("quit");
        closeStreams();
        stopped = true;
    }

    @Override
    public void start2() throws IOException {
        ProcessBuilder processBuilder = new ProcessBuilder(engineFile.getAbsolutePath());
        // Merging stderr into stdout makes getErrorStream return an empty stream. The error reader
        // thread therefore ends at once, and all engine text reaches handleEngineLine.
        process = processBuilder.redirectErrorStream(true).start();

        if (process != null) {
            listener = engineListener;
            stopped = false;
            // Reader threads start before the writer exists, and the first command, uci, is sent
            // only once the writer is set.
            startOutputReader();
            startErrorReader();
            outputStream = process.getOutputStream();

            writer = new BufferedWriter(new OutputStreamWriter(outputStream));
            sendCommand("uci");
        } else {
            logEvent("A", "EN", "engineprocess null");
        }
    }

    public void startErrorReader() {
        new Thread() {
            public void run() {
                if (process != null) {
                    if (process != null) {
                        errorStream = process.getErrorStream();
                    }
                    if (errorStream != null) {
                        BufferedReader errorReader = new BufferedReader(new InputStreamReader(errorStream), 8192);

                        try {
                            while (errorReader.readLine() != null) {
                                // drain the error stream
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }.start();
    }

    protected void startOutputReader() {
        new Thread() {
            public void run() {
                if (process != null) {

                    inputStream = process.getInputStream();
                    if (inputStream != null) {
                        BufferedReader line_reader = new BufferedReader(new InputStreamReader(inputStream), 8192);
                        String outputLine;
                        try {
                            while ((outputLine = line_reader.readLine()) != null) {
                                handleEngineLine(outputLine);
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }.start();
    }

    /**
     * Returns false when there is no writer, that is, before start2 or after closeStreams. An
     * IOException tears down the process and streams and also returns false.
     */
    public boolean sendCommand(String command) {
        boolean res = false;
        try {
            if (writer != null) {
                writer.write(command);
                writer.newLine();
                writer.flush();
                res = true;
            }
        } catch (IOException e) {
            Log.e(TAG, engineFile.getName() + ": " + "Some error occurred while sending message to engine: " + e.getMessage());
            closeStreams();
        }
        return res;
    }

    /**
     * The name is inserted as given, so setOption("UCI_Elo ", 1500) sends "setoption name UCI_Elo
     * value 1500" with two spaces.
     */
    public void setOption(String optionName, Object optionValue) {
        sendCommand(String.format("setoption name %s value %s", optionName, optionValue));
    }

    /**
     * Example: wtime 50000, btime 60000 sends "go wtime 50000 btime 60000 winc 200 binc 200".
     * btime 0 gives a fixed 300 ms search.
     */
    protected void sendGoCommand(int wtime, int btime) {
        String cmd = "go movetime 300";
        if (btime != 0) {
            cmd = "go wtime " + wtime + " btime " + btime + " winc 200 binc 200";
        }
        sendCommand(cmd);
    }

    public void stopSearch() {
        sendCommand("stop");
    }
}
