package com.dorvinex.chessapp.ui;

import androidx.fragment.app.DialogFragment;

/**
 * Dialog shown while the board connects; MainActivity dismisses it once the board is connected.
 */
public class LoadingDialogFragment extends DialogFragment {
}
