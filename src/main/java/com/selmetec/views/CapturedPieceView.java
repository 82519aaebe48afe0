package com.selmetec.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * The pieces one side has captured, in a row: counts in the order pawn, knight, bishop, rook,
 * queen.
 */
public class CapturedPieceView extends View {
    private static final String LETTERS = "PNBRQ";
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int[] counts = new int[5];
    private boolean blackSide;

    public CapturedPieceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * blackSide: the row of the black player, so the pieces shown are white ones.
     */
    public void setCapturedPieces(int[] counts, boolean blackSide) {
        this.counts = counts;
        this.blackSide = blackSide;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float size = getHeight();
        float x = size / 2f;
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(size * 0.6f);
        for (int i = 0; i < counts.length && i < LETTERS.length(); i++) {
            for (int n = 0; n < counts[i]; n++) {
                paint.setColor(blackSide ? Color.WHITE : Color.BLACK);
                canvas.drawCircle(x, size / 2f, size * 0.4f, paint);
                paint.setColor(blackSide ? Color.BLACK : Color.WHITE);
                canvas.drawText(String.valueOf(LETTERS.charAt(i)), x, size * 0.7f, paint);
                x += size * 0.6f;
            }
        }
    }
}
