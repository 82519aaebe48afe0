/*
 * Runs a UCI engine as a child process, writes commands to its standard input and reads its output
 * line by line on a separate thread that passes each line to handleLine. start must come first:
 * until it sets the writer, send drops every command. analyze replaces any running search, and the
 * stale counter hides the output of replaced searches until each one's "bestmove" has arrived.
 * Info lines that carry a line of moves become EngineInfo reports, and "bestmove" completes the
 * last of them as the result.
 */
package com.dorvinex.analysis;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;

/**
 * A UCI engine process used for analysis: each position is searched to a depth, every "info"
 * line and the final "bestmove" go to the listener (on the engine's reader thread).
 */
public class AnalysisEngine {
    private final File engineFile;
    private final EngineListener listener;
    private Process process;
    private Writer writer;
    private EngineInfo lastInfo = new EngineInfo();
    // searches stopped by a newer one: their lines and "bestmove" are not this position's
    private int stale;
    private boolean searching;

    public AnalysisEngine(File engineFile, EngineListener listener) {
        this.engineFile = engineFile;
        this.listener = listener;
    }

    public void start() throws IOException {
        // The engine's error output is merged into standard output, so its error lines also pass
        // through handleLine.
        process = new ProcessBuilder(engineFile.getAbsolutePath()).redirectErrorStream(true).start();
        writer = new OutputStreamWriter(process.getOutputStream());
        final BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
        new Thread(() -> {
            try {
                for (String line; (line = reader.readLine()) != null; ) {
                    handleLine(line);
                }
            } catch (IOException e) {
                // the process is gone
            }
        }).start();
        send("uci");
    }

    public synchronized void analyze(String fen, int depth) {
        // A fresh object keeps a result whose search sent no "pv" line from showing the previous
        // position's line.
        lastInfo = new EngineInfo();
        // A stopped search still answers with "bestmove". Calling analyze twice quickly makes
        // stale 1, so the first "bestmove" is swallowed and only the second search is reported.
        if (searching) stale++;
        searching = true;
        send("stop");
        send("position fen " + fen);
        send("go depth " + depth);
    }

    public void stop() {
        send("quit");
        if (process != null) {
            process.destroy();
            process = null;
        }
    }

    private synchronized void send(String command) {
        if (writer == null) return;
        try {
            writer.write(command + "\n");
            writer.flush();
        } catch (IOException e) {
            // After a failed write the writer is dropped, so every later command is silently
            // ignored.
            writer = null;
        }
    }

    /**
     * It is synchronized with analyze, so stale and searching change together.
     */
    private synchronized void handleLine(String line) {
        String[] t = line.split(" ");
        if (stale > 0) {
            if (line.startsWith("bestmove ")) stale--;
        } else if (line.startsWith("uciok")) {
            listener.onEngineStarted();
        } else if (line.startsWith("info ") && line.contains(" pv ")) {
            EngineInfo info = new EngineInfo();
            // The loop stops one token early so t[i + 1] always exists. "info depth 12 score cp 34
            // pv e2e4 e7e5" gives depth 12 and scoreCp 34.
            for (int i = 1; i < t.length - 1; i++) {
                if (t[i].equals("depth")) info.depth = Integer.parseInt(t[i + 1]);
                else if (t[i].equals("cp")) info.scoreCp = Integer.parseInt(t[i + 1]);
                else if (t[i].equals("mate")) info.mateIn = Integer.parseInt(t[i + 1]);
            }
            // The 4 skips " pv ", leaving "e2e4 e7e5" as the line of moves.
            info.pv = line.substring(line.indexOf(" pv ") + 4);
            lastInfo = info;
            listener.onAnalysisInfo(info);
        } else if (line.startsWith("bestmove ") && t.length > 1) {
            searching = false;
            // The engine sends "(none)" when it has no move, which becomes null.
            lastInfo.bestMove = "(none)".equals(t[1]) ? null : t[1];
            listener.onAnalysisResult(lastInfo);
        }
    }
}
