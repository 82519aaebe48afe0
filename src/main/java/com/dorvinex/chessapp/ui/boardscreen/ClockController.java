package com.dorvinex.chessapp.ui.boardscreen;

import android.os.Handler;
import android.os.Looper;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * The game clock: the two players' remaining times, one of them running. Every second the running
 * time is reported (white through onTimeoutSet, black through onIncrementApplied); when it reaches
 * zero the listener gets onClockRunning(true). Without setTimes there is no clock and nothing runs.
 */
public class ClockController {
    /** update states */
    public static final int RUN = 0, HOLD = 1, PAUSE = 2, START = 3;

    private static ClockController instance;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private GameEventListener.ClockListener listener;
    private Long whiteTime, blackTime;
    private int side = -1;
    private boolean running;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (!running || whiteTime == null) return;
            if (side == 0) {
                whiteTime = Math.max(0, whiteTime - 1000);
            } else {
                blackTime = Math.max(0, blackTime - 1000);
            }
            report();
            if ((side == 0 ? whiteTime : blackTime) == 0) {
                running = false;
                if (listener != null) listener.onClockRunning(true);
            } else {
                handler.postDelayed(this, 1000);
            }
        }
    };

    public static synchronized ClockController getInstance() {
        if (instance == null) {
            instance = new ClockController();
        }
        return instance;
    }

    public void setListener(GameEventListener.ClockListener listener) {
        this.listener = listener;
    }

    /** New times hold both clocks: update (or restart) runs one again. */
    public void setTimes(long white, long black) {
        handler.removeCallbacks(tick);
        running = false;
        whiteTime = white;
        blackTime = black;
        report();
    }

    /** [white, black] in ms, or null when there is no clock. */
    public List<Long> getTimes() {
        return whiteTime == null ? null : Arrays.asList(whiteTime, blackTime);
    }

    public Long getRemainingTime(boolean white) {
        return white ? whiteTime : blackTime;
    }

    /** "mm:ss", with hours in front when there are any. */
    public String formatTime(Long time) {
        long s = time / 1000;
        return s >= 3600 ? String.format(Locale.US, "%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60)
                : String.format(Locale.US, "%02d:%02d", s / 60, s % 60);
    }

    /**
     * side: Chess.WHITE or BLACK. RUN and START run that side's time, HOLD and PAUSE stop the
     * clock.
     */
    public void update(int side, int state) {
        this.side = side;
        handler.removeCallbacks(tick);
        running = (state == RUN || state == START) && whiteTime != null;
        if (running) {
            handler.postDelayed(tick, 1000);
            if (listener != null) listener.onClockResumed();
        } else if (listener != null) {
            listener.onClockPaused();
        }
    }

    public void schedule(final int side, final int state, long delay) {
        handler.postDelayed(() -> update(side, state), delay);
    }

    /** A clock change that comes with a move: index is the side now to move. */
    public void sendClockCommand(int index, int state) {
        update(index, state);
    }

    public void restart() {
        if (side != -1) update(side, RUN);
    }

    public void stop() {
        running = false;
        handler.removeCallbacksAndMessages(null);
    }

    public void cleanup() {
        stop();
        listener = null;
        whiteTime = blackTime = null;
        side = -1;
    }

    private void report() {
        if (listener == null || whiteTime == null) return;
        listener.onTimeoutSet(whiteTime);
        listener.onIncrementApplied(blackTime);
    }
}
