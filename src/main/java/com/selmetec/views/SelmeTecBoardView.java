package com.selmetec.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.dorvinex.common.views.BaseBoardView;

/**
 * The app's board view (game screen and position thumbnails).
 */
public class SelmeTecBoardView extends BaseBoardView {

    private int[] arrow;
    private Paint arrowPaint;

    public SelmeTecBoardView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * An arrow over the board from one square to another (column and row from the top left, as
     * displayed), width in squares / 10; it stays until the next arrow.
     */
    public void drawArrow(int fromCol, int fromRow, int toCol, int toRow, int width, Paint paint) {
        arrow = new int[]{fromCol, fromRow, toCol, toRow, width};
        arrowPaint = paint;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (arrow != null) {
            float half = squareSize / 2f;
            arrowPaint.setStrokeWidth(squareSize * arrow[4] / 10f);
            canvas.drawLine(arrow[0] * squareSize + half, arrow[1] * squareSize + half,
                    arrow[2] * squareSize + half, arrow[3] * squareSize + half, arrowPaint);
            canvas.drawCircle(arrow[2] * squareSize + half, arrow[3] * squareSize + half, squareSize / 5f, arrowPaint);
        }
    }

    public void setBoard(byte[] board) {
        setPosition(board);
    }

    public void setBoardPosition(byte[] board) {
        setPosition(board);
    }
}
