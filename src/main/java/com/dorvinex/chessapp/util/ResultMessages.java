/*
 * Holds string resource ids for the result screen: alternative comments for each outcome (win,
 * loss, lossMessages120, aborted, draw) and one quality comment per category.
 */
package com.dorvinex.chessapp.util;

import com.valledor.chess.R;

/**
 * String resource ids of the result screen comments. messages is indexed by the game quality
 * category 0..6 (AfterGamePresenter.computeResultCategory).
 */
public class ResultMessages {

    public static final int[] winMessages = {R.string.result_win_1, R.string.result_win_2};
    public static final int[] lossMessages = {R.string.result_loss_1, R.string.result_loss_2};
    public static final int[] lossMessages120 = {R.string.result_loss_time_1};
    public static final int[] abortedMessages = {R.string.result_aborted_1};
    public static final int[] drawMessages = {R.string.result_draw_1};

    /**
     * The order must follow the categories, from index 0 (quality_excellent) to 6
     * (quality_aborted). A new category needs its entry at the matching index.
     */
    public static final int[] messages = {
            R.string.quality_excellent,
            R.string.quality_good,
            R.string.quality_poor,
            R.string.quality_weak,
            R.string.quality_swings,
            R.string.quality_default,
            R.string.quality_aborted
    };
}
