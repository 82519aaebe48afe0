package com.dorvinex.chessapp.handler;

import android.content.Context;
import android.transition.TransitionManager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

/**
 * Root layout (id main) of the sign-in and sign-up screens. The window resizes when the soft
 * keyboard opens, so a shrinking height means the keyboard opened and a growing one that it
 * closed; the listener hears each change.
 */
public class KeyBoardViewHandler extends RelativeLayout {

    public interface KeyBoardViewListener {
        void onKeyboardStateChanged(boolean isOpen);
    }

    private KeyBoardViewListener listener;

    public KeyBoardViewHandler(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setListener(KeyBoardViewListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The first layout (oldh 0) and width-only changes are not keyboard changes.
        if (listener != null && oldh != 0 && h != oldh) {
            listener.onKeyboardStateChanged(h < oldh);
        }
    }

    /**
     * Moves view with the given margins (pixels). While the keyboard is open the view drops its
     * anchor rule and takes alignRule; when closed it goes back to anchorRule on anchorId, and
     * alignRule -1 adds no rule.
     */
    public static void animateViews(boolean isOpen, float marginTop, float marginHorizontal, float marginBottom,
                                    View view, int anchorId, int alignRule, int anchorRule, Context context) {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
        TransitionManager.beginDelayedTransition((ViewGroup) view.getParent());
        params.setMargins((int) marginHorizontal, (int) marginTop, (int) marginHorizontal, (int) marginBottom);
        if (isOpen) {
            params.removeRule(anchorRule);
        } else {
            params.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            params.addRule(anchorRule, anchorId);
        }
        if (alignRule != -1) {
            if (isOpen) {
                params.addRule(alignRule);
            } else {
                params.removeRule(alignRule);
            }
        }
        view.setLayoutParams(params);
    }
}
