package com.selmetec.views;

import android.content.Context;
import android.util.AttributeSet;

import com.dorvinex.common.views.BaseBoardView;

/**
 * The app's board view (game screen and position thumbnails).
 */
public class SelmeTecBoardView extends BaseBoardView {

    public SelmeTecBoardView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setBoard(byte[] board) {
        setPosition(board);
    }

    public void setBoardPosition(byte[] board) {
        setPosition(board);
    }
}
