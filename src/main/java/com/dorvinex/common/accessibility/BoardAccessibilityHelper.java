/*
 * Gives a screen reader one virtual view per square: a touch point maps to a square index, each
 * square gets bounds and a spoken name, and a click or long click on a node is passed to the
 * listener. It reads squareSize, the flip state and the board array straight from the view each
 * time, so nodes always reflect what the view currently holds.
 */
package com.dorvinex.common.accessibility;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;

import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;
import androidx.customview.widget.ExploreByTouchHelper;

import com.dorvinex.common.util.AccessibilityUtils;
import com.dorvinex.common.views.BaseBoardView;

import java.util.List;

/**
 * Makes each square of a board view a node a screen reader can read out and tap. Squares are
 * numbered as the board array, x + y * 8 from the top left of the screen.
 */
public class BoardAccessibilityHelper extends ExploreByTouchHelper {

    /**
     * This helper always passes move as false and never calls onTouch.
     */
    public interface AccessibilityListener {
        void onAccClick(int accLocation, boolean move);

        void onAccLongClick(int accLocation, boolean move);

        void onTouch(int accLocation, boolean move);
    }

    private final Context context;
    private final BaseBoardView boardView;
    private final AccessibilityListener listener;

    public BoardAccessibilityHelper(Context context, BaseBoardView boardView, AccessibilityListener listener) {
        super(boardView);
        this.context = context;
        this.boardView = boardView;
        this.listener = listener;
    }

    @Override
    protected int getVirtualViewAt(float x, float y) {
        int size = boardView.squareSize;
        // squareSize is 0 before layout, which would divide by zero below, so that case and
        // touches off the board give no square.
        if (size == 0 || x < 0 || y < 0 || x >= size * 8 || y >= size * 8) {
            return INVALID_ID;
        }
        // Example with squareSize 100: a touch at (250, 130) gives column 2 and row 1, so square 2
        // + 1 * 8 = 10.
        return (int) (x / size) + (int) (y / size) * 8;
    }

    @Override
    protected void getVisibleVirtualViews(List<Integer> virtualViewIds) {
        // All 64 squares are always reported, empty ones included.
        for (int i = 0; i < 64; i++) {
            virtualViewIds.add(i);
        }
    }

    @Override
    protected void onPopulateNodeForVirtualView(int virtualViewId, AccessibilityNodeInfoCompat node) {
        // Clamped to 1 so that the bounds are never empty before layout.
        int size = Math.max(boardView.squareSize, 1);
        int x = virtualViewId % 8, y = virtualViewId / 8;
        node.setBoundsInParent(new Rect(x * size, y * size, (x + 1) * size, (y + 1) * size));
        boolean flipped = boardView.isFlipped();
        // Example for square 10 (x 2, y 1): unflipped it reads "c7"; flipped the letter is 'h' - 2
        // = 'f' and the rank is 2, so it reads "f2".
        String square = "" + (char) (flipped ? 'h' - x : 'a' + x) + (flipped ? y + 1 : 8 - y);
        byte piece = boardView.board[virtualViewId];
        // An empty square (0) is read as its name alone.
        node.setContentDescription(piece == 0 ? square : square + " " + AccessibilityUtils.getPieceName(context, piece));
        node.addAction(AccessibilityNodeInfoCompat.ACTION_CLICK);
        node.addAction(AccessibilityNodeInfoCompat.ACTION_LONG_CLICK);
    }

    @Override
    protected boolean onPerformActionForVirtualView(int virtualViewId, int action, Bundle arguments) {
        if (action == AccessibilityNodeInfoCompat.ACTION_CLICK) {
            listener.onAccClick(virtualViewId, false);
            return true;
        } else if (action == AccessibilityNodeInfoCompat.ACTION_LONG_CLICK) {
            listener.onAccLongClick(virtualViewId, false);
            return true;
        }
        // Any other action is left for the base class to handle.
        return false;
    }
}
