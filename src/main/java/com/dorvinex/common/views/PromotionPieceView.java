/*
 * Draws queen, rook, bishop and knight in cells centred in the view and reports the tapped piece.
 * show makes it visible; a tap on a piece hides it before calling the listener, so each show
 * yields at most one pick.
 */
package com.dorvinex.common.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import chesspresso.Chess;

/**
 * The four promotion pieces, shown over the board while the user picks one. Hidden until show.
 */
public class PromotionPieceView extends View {

    public interface PromotionListener {
        void onPieceSelected(int piece);
    }

    private static final int[] PIECES = {Chess.QUEEN, Chess.ROOK, Chess.BISHOP, Chess.KNIGHT};

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int slots = PIECES.length;
    private int[] colours = {Color.WHITE, Color.BLACK};
    private int color;
    private PromotionListener listener;

    public PromotionPieceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setVisibility(GONE);
    }

    /**
     * slots: the width is cut into this many cells and the four pieces take the middle ones.
     * colours: fill of the white and of the black pieces.
     */
    public void setup(int slots, int[] colours) {
        // Fewer slots than pieces would push the strip past the view's edges, so four is the
        // floor; colours need two entries or the defaults stay.
        this.slots = Math.max(slots, PIECES.length);
        if (colours != null && colours.length >= 2) {
            this.colours = colours;
        }
    }

    public void setListener(PromotionListener listener) {
        this.listener = listener;
    }

    /** Shows the pieces of this colour (Chess.WHITE or BLACK) until one is picked. */
    public void show(int color) {
        this.color = color;
        setVisibility(VISIBLE);
        invalidate();
    }

    private float cell() {
        return getWidth() / (float) slots;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cell = cell();
        // Centres the strip: width 800 with 8 slots gives cells of 100 and a left edge of (800 -
        // 400) / 2 = 200.
        float left = (getWidth() - cell * PIECES.length) / 2f;
        float top = (getHeight() - cell) / 2f;
        paint.setColor(0xCC333333);
        canvas.drawRect(left, top, left + cell * PIECES.length, top + cell, paint);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(cell * 0.5f);
        for (int i = 0; i < PIECES.length; i++) {
            float cx = left + cell * i + cell / 2f, cy = top + cell / 2f;
            // Any colour other than Chess.WHITE is drawn with the black fill and a white letter.
            paint.setColor(colours[color == Chess.WHITE ? 0 : 1]);
            canvas.drawCircle(cx, cy, cell * 0.4f, paint);
            paint.setColor(color == Chess.WHITE ? Color.BLACK : Color.WHITE);
            canvas.drawText(Chess.pieceToChar(PIECES[i]), cx, cy + cell * 0.18f, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            float cell = cell();
            float left = (getWidth() - cell * PIECES.length) / 2f;
            // Uses the same geometry as onDraw: with left 200 and cell 100, x 350 gives floor(1.5)
            // = 1, the rook; taps left or right of the strip give no pick, and the height is not
            // checked.
            int i = (int) Math.floor((event.getX() - left) / cell);
            if (i >= 0 && i < PIECES.length) {
                setVisibility(GONE);
                if (listener != null) {
                    listener.onPieceSelected(PIECES[i]);
                }
            }
        }
        // Consumes every event while visible, so touches do not pass on to views behind it.
        return true;
    }
}
