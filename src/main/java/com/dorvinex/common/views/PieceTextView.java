package com.dorvinex.common.views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * A tray piece of the position editor; its tag holds the piece value.
 */
public class PieceTextView extends AppCompatTextView {

    public PieceTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
