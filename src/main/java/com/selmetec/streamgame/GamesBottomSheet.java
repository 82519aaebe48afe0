package com.selmetec.streamgame;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

/**
 * The sheet the imported games list closes before it shows a new list or a game.
 */
public class GamesBottomSheet extends BottomSheetDialogFragment {
}
