/*
 * Shows a fixed message dialog with the switch-board title and an OK button, created through
 * Companion.newInstance. OK only closes it.
 */
package com.selmetec.switchboardside;

import android.app.Dialog;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.valledor.chess.R;

/**
 * Tells the user to turn the board round so that their pieces stand in front of them.
 */
public class SwitchBoardSideDialog extends DialogFragment {
    public static final Companion Companion = new Companion();

    public static class Companion {
        public SwitchBoardSideDialog newInstance(int mode) {
            SwitchBoardSideDialog dialog = new SwitchBoardSideDialog();
            Bundle args = new Bundle();
            args.putInt("mode", mode);
            dialog.setArguments(args);
            return dialog;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The title and message come only from string resources.
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.switch_board_title)
                .setMessage(R.string.switch_board_side_msg)
                .setPositiveButton(R.string.btn_ok, null)
                .create();
    }
}
