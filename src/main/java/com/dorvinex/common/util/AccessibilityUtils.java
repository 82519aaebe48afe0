/*
 * Speaks text to screen reader users and builds spoken piece names from the given Context's
 * services and resources.
 */
package com.dorvinex.common.util;

import android.content.Context;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;

import com.valledor.chess.R;

/**
 * Spoken feedback for screen reader users.
 */
public class AccessibilityUtils {

    /** Whether a screen reader (touch exploration) is on. */
    public static boolean isAccessibilityEnabled(Context context) {
        AccessibilityManager manager = (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
        return manager != null && manager.isEnabled() && manager.isTouchExplorationEnabled();
    }

    /**
     * Sends one announcement whenever accessibility is on, without the touch exploration check of
     * isAccessibilityEnabled; otherwise the text is dropped.
     */
    public static void announce(Context context, String text) {
        AccessibilityManager manager = (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
        if (manager != null && manager.isEnabled()) {
            AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_ANNOUNCEMENT);
            event.getText().add(text);
            manager.sendAccessibilityEvent(event);
        }
    }

    /** For example 13 gives "White rook". */
    public static String getPieceName(Context context, int piece) {
        // The type digit picks the name and the tens digit only the colour format, so 23 names the
        // same piece as 13 but in the black format.
        String name = context.getResources().getStringArray(R.array.piece_names)[piece % 10];
        return context.getString(BoardUtils.isWhitePiece((byte) piece) ? R.string.white_format : R.string.black_format, name);
    }
}
