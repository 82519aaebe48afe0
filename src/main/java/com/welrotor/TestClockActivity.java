/*
 * Android activity for trying out a ClockController by hand. onCreate binds four buttons and two
 * time labels, makes itself the clock's listener, and sets ten minutes per side before calling
 * stop. Each click picks a side, or reuses the last one, and passes it with a second argument to
 * update. Two listener callbacks write formatted times into the labels, and onDestroy clears the
 * listener before the activity goes away.
 */
package com.welrotor;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.valledor.chess.R;
import com.dorvinex.chessapp.pojo.LocalClockConfig;
import com.dorvinex.chessapp.ui.boardscreen.ClockController;
import com.dorvinex.chessapp.ui.boardscreen.GameEventListener;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class TestClockActivity extends AppCompatActivity implements
        View.OnClickListener, GameEventListener.ClockListener {
    Button whiteButton;
    Button blackButton;
    Button pauseButton;
    Button playButton;
    TextView whiteTimeView;
    TextView blackTimeView;
    /**
     * 10 * 60 * 1000 = 600,000 ms, which is ten minutes, used as the starting time for both sides
     * in onCreate.
     */
    long baseTime = 10 * 60 * 1000;

    private boolean whiteSideActive;
    /**
     * Set to 0 by the black button and 1 by the white one; pause and play reuse the last value,
     * which is 0 until a side has been clicked.
     */
    private int activeSide;

    private ClockController clock;
    /**
     * Seconds wrap at 60 but minutes do not wrap into hours, so 3,725,000 ms gives 3725 s, 3725 %
     * 60 = 5 and 62 minutes, shown as "62 : 05". A null argument throws NullPointerException when
     * it is unboxed.
     */
    private static String formatClock(Long millis) {
        DecimalFormat df = new DecimalFormat("00");
        int seconds = (int) (millis / 1000) % 60;
        int minutes = (int) ((millis / (1000 * 60)));
        StringBuilder buf = new StringBuilder();
        buf.append(df.format(minutes))
                .append(" : ")
                .append(df.format(seconds));
        return buf.toString();
    }

    @Override
    public void onTimeoutSet(long leftTimeMs) {
        whiteTimeView.setText(formatClock(leftTimeMs));
    }

    @Override
    public void onClockRunning(boolean flag) {

    }

    @Override
    public void onClockResumed() {

    }

    @Override
    public void onClockSync(String wMs, long bMs, int totalMovesDone) {

    }

    @Override
    public void onIncrementApplied(long totalMsApplied) {
        blackTimeView.setText(formatClock(totalMsApplied));
    }

    @Override
    public void onClockPaused() {

    }

    @Override
    public void onClockReset() {

    }

    @Override
    public void onTurnOver(boolean isWhiteSide, int currentMove) {

    }

    @Override
    public void onPromotionChosen(int choice, String color) {

    }

    @Override
    public void onClick(View v) {
        List<Long> data;
        // Views whose id matches no case are ignored.
        switch (v.getId()) {
            case R.id.blackBtn:
                activeSide = 0;
                whiteSideActive = false;
                data = clock.getTimes();
                clock.update(activeSide, 0);
                break;

            case R.id.whiteBtn:
                activeSide = 1;
                whiteSideActive = true;
                data = clock.getTimes();
                clock.update(activeSide, 0);
                break;

            case R.id.pauseBtn:

                data = clock.getTimes();
                clock.update(activeSide, 1);
                break;

            case R.id.playBtn:

                data = clock.getTimes();
                // This is the same call as pause except for the second argument, 0 (run) instead of 1 (hold).
                clock.update(activeSide, 0);
                break;
        }
    }

    @Override
    protected void onDestroy() {
        if (clock != null) {
            // Clearing the listener keeps the clock from calling back into this activity after it
            // is destroyed.
            clock.setListener(null);
        }
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_test_clock);
        whiteButton = findViewById(R.id.whiteBtn);
        blackButton = findViewById(R.id.blackBtn);
        pauseButton = findViewById(R.id.pauseBtn);
        playButton = findViewById(R.id.playBtn);
        whiteTimeView = findViewById(R.id.whiteTm);
        blackTimeView = findViewById(R.id.blackTm);

        whiteButton.setOnClickListener(this::onClick);
        blackButton.setOnClickListener(this::onClick);
        pauseButton.setOnClickListener(this::onClick);
        playButton.setOnClickListener(this::onClick);

        // Both entries hold the same base time, so both sides start at 600,000 ms.
        List<Long> timeControl = new ArrayList<>();
        timeControl.add(baseTime);
        timeControl.add(baseTime);

        clock = ClockController.getInstance();
        clock.setListener(this);
        LocalClockConfig config = new LocalClockConfig();
        config.clockReady = 1;
        config.basetime = baseTime;
        config.increment = 0;
        // Both calls set the same pair of times, first from the config fields and then from the
        // list, so the second call does not change the values.
        clock.setTimes(config.basetime, config.basetime);
        clock.setTimes(timeControl.get(0), timeControl.get(1));
        clock.stop();




    }
}
