/*
 * Wraps the base board view with a listener that can take touches first, hears which square was
 * pressed, and is told about an invalid square when squares are marked. Square names are converted
 * to and from the base view's 0 to 63 indexes, with a8 at 0 and h1 at 63.
 */
package com.selmetec.boardview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.dorvinex.common.views.BaseBoardView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The position to set up on the physical board, with the squares that still differ marked.
 */
public class ActualBoardView extends BaseBoardView {

    public interface BoardViewListener {
        void onSquareChanged(String squareName);

        boolean onTouch(float x, float y);

        void showInvalidSquare(String squareName);
    }

    private BoardViewListener listener;

    public ActualBoardView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setListener1(BoardViewListener listener) {
        this.listener = listener;
    }

    public void setBoardPosition(byte[] board) {
        setPosition(board);
    }

    /**
     * Marks the squares (names such as "e4"); null clears the marks. With invalid set the listener
     * is told the first of them.
     */
    public void highlightSquares(Collection<String> squares, boolean invalid) {
        List<Integer> marked = new ArrayList<>();
        if (squares != null) {
            for (String square : squares) {
                // The index is the file plus eight per rank below the 8th: e4 gives 4 + 4 * 8 =
                // 36. Each name must have at least two characters.
                marked.add((square.charAt(0) - 'a') + ('8' - square.charAt(1)) * 8);
            }
        }
        // For null an empty list is passed, which clears earlier marks.
        setMarkedSquares(marked);
        if (invalid && listener != null && squares != null && !squares.isEmpty()) {
            listener.showInvalidSquare(squares.iterator().next());
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (listener != null) {
            // A listener that returns true consumes the touch, which skips square reporting and
            // the base view.
            if (listener.onTouch(event.getX(), event.getY())) {
                return true;
            }
            // Only a press reports a square. Column and row come from dividing by squareSize, so x
            // = 130 with 60-pixel squares gives column 2 (file c), and row 0 is rank 8.
            if (event.getAction() == MotionEvent.ACTION_DOWN && squareSize > 0) {
                int x = (int) (event.getX() / squareSize), y = (int) (event.getY() / squareSize);
                if (x >= 0 && x < 8 && y >= 0 && y < 8) {
                    listener.onSquareChanged("" + (char) ('a' + x) + (8 - y));
                }
            }
        }
        return super.onTouchEvent(event);
    }
}
