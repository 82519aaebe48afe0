package com.dorvinex.common.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * A vertical bar split between white and black by the engine evaluation (in pawns, positive for
 * white).
 */
public class EvaluationBarView extends View {
    private final Paint paint = new Paint();
    private double evaluation;
    private boolean whiteAtBottom = true;

    public EvaluationBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setHeight(int height) {
        ViewGroup.LayoutParams params = getLayoutParams();
        if (params != null) {
            params.height = height;
            // called while the board is laid out: a new layout pass, after this one
            post(() -> setLayoutParams(params));
        }
    }

    /** true: white's share grows from the bottom. */
    public void setDirection(boolean whiteAtBottom) {
        this.whiteAtBottom = whiteAtBottom;
        invalidate();
    }

    public void setEvaluation(double evaluation) {
        this.evaluation = evaluation;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // +4 pawns or more fills the bar for white, -4 or less for black
        double share = 0.5 + Math.max(-4, Math.min(4, evaluation)) / 8;
        int white = (int) (getHeight() * share);
        paint.setColor(Color.BLACK);
        canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
        paint.setColor(Color.WHITE);
        if (whiteAtBottom) {
            canvas.drawRect(0, getHeight() - white, getWidth(), getHeight(), paint);
        } else {
            canvas.drawRect(0, 0, getWidth(), white, paint);
        }
    }
}
