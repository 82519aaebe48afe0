/*
 * Keeps angle and level in step. setLevel maps a level to an angle, a drag maps an angle back to a
 * level, and onDraw places the thumb from the angle. During a drag the listener gets start,
 * progress, level-change and stop calls. Without a listener the view consumes no touches.
 */
package com.dorvinex.chessapp.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Half-circle dial for the engine level: level 1 at the left end, MAX_LEVEL at the right. Dragging
 * the thumb reports the angle (0-180 degrees) and, when it crosses into another level, that level.
 */
public class ProtractorView extends View {

    public interface ProtractorViewListener {
        void onProgressChanged(ProtractorView protractorView, double angle, boolean fromUser);

        void onStartTrackingTouch(ProtractorView protractorView);

        void onStopTrackingTouch(ProtractorView protractorView);

        void onLevelChanged(int currentLevel);
    }

    private static final int MAX_LEVEL = 20;

    private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arcBounds = new RectF();
    private ProtractorViewListener listener;
    private double angle;
    private int level = 1;

    public ProtractorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeWidth(8);
        arcPaint.setColor(Color.LTGRAY);
        thumbPaint.setColor(Color.BLUE);
    }

    public void setOnProtractorViewChangeListener(ProtractorViewListener listener) {
        this.listener = listener;
    }

    /**
     * Moves the thumb to the level without telling the listener.
     */
    public void setLevel(int level) {
        this.level = Math.max(1, Math.min(MAX_LEVEL, level));
        // Levels are evenly spaced over 180 degrees. For example, level 10 gives 9 × 180 / 19 ≈
        // 85.3 degrees, and out-of-range values are clamped to 1 or 20 first.
        angle = (this.level - 1) * 180.0 / (MAX_LEVEL - 1);
        invalidate();
    }

    private float radius() {
        // The arc fits within half the width and the full height, less a 20 px margin for the
        // thumb.
        return Math.min(getWidth() / 2f, getHeight()) - 20;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f, cy = getHeight() - 10, r = radius();
        arcBounds.set(cx - r, cy - r, cx + r, cy + r);
        canvas.drawArc(arcBounds, 180, 180, false, arcPaint);
        // The angle is measured from the left end, so 0 degrees puts the thumb at the left and 180
        // at the right.
        double rad = Math.toRadians(180 - angle);
        canvas.drawCircle(cx + (float) (r * Math.cos(rad)), cy - (float) (r * Math.sin(rad)), 16, thumbPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false on ACTION_DOWN means the rest of that gesture is not delivered here.
        if (listener == null) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                listener.onStartTrackingTouch(this);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                listener.onStopTrackingTouch(this);
                return true;
        }
        double dx = event.getX() - getWidth() / 2f, dy = (getHeight() - 10) - event.getY();
        // dy is clamped to 0, so a touch below the baseline snaps to an end: to 180 degrees on the
        // right side, or 0 on the left.
        angle = 180 - Math.toDegrees(Math.atan2(Math.max(dy, 0), dx));
        listener.onProgressChanged(this, angle, true);
        // For example, 90 degrees gives 1 + round(9.5) = 11.
        int newLevel = 1 + (int) Math.round(angle * (MAX_LEVEL - 1) / 180.0);
        if (newLevel != level) {
            level = newLevel;
            listener.onLevelChanged(level);
        }
        invalidate();
        return true;
    }
}
