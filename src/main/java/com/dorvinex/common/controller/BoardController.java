package com.dorvinex.common.controller;

import android.content.Context;
import android.text.SpannableStringBuilder;

/**
 * State shared by the board screen and its presenter: the square picked and the target square of
 * the move being made (chesspresso square indexes, -1 none), and the captured-piece markers.
 */
public class BoardController {
    private static BoardController instance;

    public boolean active;
    public int fromSquare = -1, toSquare = -1;
    public final SpannableStringBuilder whiteCaptured = new SpannableStringBuilder();
    public final SpannableStringBuilder blackCaptured = new SpannableStringBuilder();

    /**
     * fresh: start over with a new controller.
     */
    public static synchronized BoardController getInstance(Context context, boolean fresh) {
        if (instance == null || fresh) {
            instance = new BoardController();
        }
        return instance;
    }
}
