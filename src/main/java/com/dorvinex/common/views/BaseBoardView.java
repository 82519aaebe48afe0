package com.dorvinex.common.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.view.AccessibilityDelegateCompat;

import java.util.List;

/**
 * Draws an 8x8 board from a 64-byte array in screen order (index x + y * 8 from the top left,
 * 10 * colour + piece as PgnParser makes it, 0 empty). The array is drawn as given: whoever fills
 * it puts it in the displayed orientation; the flip only turns the coordinate labels.
 */
public class BaseBoardView extends View {

    /**
     * Told the board's size whenever it changes, so the evaluation bar can match the board.
     */
    public interface DimensionChangeListener {
        void initEvaluationBar(int barHeight, int barWidth);
    }

    // light square, dark square, border
    private static final String[][] COLORS = {
            {"#EEEED2", "#769656", "#4F6B3A"},
            {"#F0D9B5", "#B58863", "#7A5230"},
            {"#DEE3E6", "#8CA2AD", "#5C7480"}};
    private static final String PIECE_LETTERS = " NBRQPK";

    /** Kept by reference: setPosition stores the caller's array, so edits to it show on redraw. */
    public byte[] board = new byte[64];
    public int squareSize;
    public AccessibilityDelegateCompat accessibilityHelper;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private DimensionChangeListener dimensionChangeListener;
    private boolean flipped, drawCoordinates;
    private int color;
    private int font;
    private int touchedX = -1, touchedY = -1;
    private int highlightSquare = -1, highlightType;
    private List<Integer> markedSquares;

    public BaseBoardView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDimensionChangeListener(DimensionChangeListener listener) {
        this.dimensionChangeListener = listener;
    }

    public void setFlipped(boolean flipped) {
        this.flipped = flipped;
        invalidate();
    }

    public boolean isFlipped() {
        return flipped;
    }

    public void setDrawCoordinates(boolean drawCoordinates) {
        this.drawCoordinates = drawCoordinates;
        invalidate();
    }

    /** Board colour scheme by index. */
    public void setColor(int color) {
        this.color = Math.abs(color) % COLORS.length;
        invalidate();
    }

    public String getBorderColor() {
        return COLORS[color][2];
    }

    /** Font index (StringConstants.fontNames) for the piece letters. */
    public void setFont(int font) {
        this.font = font;
        invalidate();
    }

    public void setPosition(byte[] board) {
        this.board = board;
        invalidate();
    }

    /** Marks the square at column x, row y from the top left; -1 clears it. */
    public void setTouchedSquare(int x, int y) {
        touchedX = x;
        touchedY = y;
    }

    /** Highlights one square by its screen index (x + y * 8); -1 clears it. */
    public void setHighlightSquare(int index) {
        highlightSquare = index;
        invalidate();
    }

    /** 0 draws the highlighted square in yellow, any other type in red. */
    public void setSquareHighlightType(int type) {
        highlightType = type;
        invalidate();
    }

    /** Squares (screen indexes) that get a dot, e.g. where the selected piece may go. */
    public void setMarkedSquares(List<Integer> squares) {
        markedSquares = squares;
        invalidate();
    }

    public void redraw() {
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        int size = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED || height == 0 ? width : Math.min(width, height);
        setMeasuredDimension(size, size);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        squareSize = w / 8;
        if (dimensionChangeListener != null) {
            dimensionChangeListener.initEvaluationBar(h, w);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int s = squareSize;
        paint.setTypeface(FontUtils.getTypeface(getContext(), com.dorvinex.common.StringConstants.fontNames[font % com.dorvinex.common.StringConstants.fontNames.length]));
        for (int i = 0; i < 64; i++) {
            int x = i % 8, y = i / 8;
            int left = x * s, top = y * s;
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.parseColor(COLORS[color][(x + y) % 2]));
            if (i == highlightSquare || (x == touchedX && y == touchedY)) {
                paint.setColor(highlightType == 0 ? Color.parseColor("#F6F669") : Color.parseColor("#E57373"));
            }
            canvas.drawRect(left, top, left + s, top + s, paint);
            if (markedSquares != null && markedSquares.contains(i)) {
                paint.setColor(0x66000000);
                canvas.drawCircle(left + s / 2f, top + s / 2f, s / 6f, paint);
            }
            byte code = board != null && board.length == 64 ? board[i] : 0;
            if (code > 0) {
                drawPiece(canvas, code, left, top, s);
            }
            if (drawCoordinates) {
                paint.setTextSize(s / 5f);
                paint.setColor(Color.parseColor(COLORS[color][(x + y + 1) % 2]));
                if (x == 0) {
                    canvas.drawText(String.valueOf(flipped ? y + 1 : 8 - y), left + 2, top + s / 5f, paint);
                }
                if (y == 7) {
                    canvas.drawText(String.valueOf((char) (flipped ? 'h' - x : 'a' + x)), left + s - s / 5f, top + s - 3, paint);
                }
            }
        }
    }

    /** A white or black disc with the piece letter. */
    private void drawPiece(Canvas canvas, byte code, int left, int top, int s) {
        boolean white = code / 10 == 1;
        int piece = code % 10;
        paint.setColor(white ? Color.WHITE : Color.BLACK);
        canvas.drawCircle(left + s / 2f, top + s / 2f, s * 0.4f, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.DKGRAY);
        canvas.drawCircle(left + s / 2f, top + s / 2f, s * 0.4f, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(white ? Color.BLACK : Color.WHITE);
        paint.setTextSize(s * 0.5f);
        paint.setTextAlign(Paint.Align.CENTER);
        if (piece > 0 && piece < PIECE_LETTERS.length()) {
            canvas.drawText(String.valueOf(PIECE_LETTERS.charAt(piece)), left + s / 2f, top + s * 0.68f, paint);
        }
        paint.setTextAlign(Paint.Align.LEFT);
    }
}
