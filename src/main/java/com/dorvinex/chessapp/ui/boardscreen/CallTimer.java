package com.dorvinex.chessapp.ui.boardscreen;

import android.os.CountDownTimer;

/**
 * Counts down and tells its listener once the time is up. Create and start it on a thread with a
 * looper.
 */
public class CallTimer extends CountDownTimer {

    public interface Listener {
        void onTimerTick();
    }

    private final Listener listener;

    public CallTimer(long millisInFuture, long countDownInterval, Listener listener) {
        super(millisInFuture, countDownInterval);
        this.listener = listener;
    }

    @Override
    public void onTick(long millisUntilFinished) {
    }

    @Override
    public void onFinish() {
        listener.onTimerTick();
    }
}
