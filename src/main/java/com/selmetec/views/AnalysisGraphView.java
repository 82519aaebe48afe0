package com.selmetec.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.List;

/**
 * Line graph of the evaluation after each ply (pawns, positive for white), clipped to +-5.
 */
public class AnalysisGraphView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private List<Float> scores;
    private boolean flipped;

    public AnalysisGraphView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * labels are not drawn; flipped draws white's advantage downwards; result is the game result
     * (Chess.RES_*), not drawn.
     */
    public void setData(List<Float> scores, List<String> labels, boolean flipped, int result) {
        this.scores = scores;
        this.flipped = flipped;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float mid = getHeight() / 2f;
        paint.setColor(Color.GRAY);
        canvas.drawLine(0, mid, getWidth(), mid, paint);
        if (scores == null || scores.size() < 2) return;
        paint.setColor(Color.BLUE);
        paint.setStrokeWidth(3);
        float step = getWidth() / (float) (scores.size() - 1);
        for (int i = 1; i < scores.size(); i++) {
            canvas.drawLine(step * (i - 1), y(scores.get(i - 1), mid), step * i, y(scores.get(i), mid), paint);
        }
    }

    private float y(Float score, float mid) {
        float s = score == null ? 0 : Math.max(-5, Math.min(5, score));
        return mid - (flipped ? -s : s) / 5f * mid;
    }
}
