/*
 * Shows the lifted squares, taken from the arguments, in a yes/no dialog. Yes calls the parent
 * fragment's showSwitchboardDialog when the parent implements SwitchBoardSideCallback. No, or a
 * parent that does not implement it, just closes the dialog.
 */
package com.selmetec.switchboardside;

import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.valledor.chess.R;

import java.util.ArrayList;

/**
 * Pieces were lifted on the opponent's side of the board (squares given): asks whether the board
 * stands the wrong way round; yes goes on to SwitchBoardSideCallback.showSwitchboardDialog.
 */
public class SwitchBoardHistoryDialog extends DialogFragment {
    public static final Companion Companion = new Companion();

    public static class Companion {
        public SwitchBoardHistoryDialog newInstance(ArrayList<String> squares) {
            SwitchBoardHistoryDialog dialog = new SwitchBoardHistoryDialog();
            Bundle args = new Bundle();
            args.putStringArrayList("squares", squares);
            dialog.setArguments(args);
            return dialog;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ArrayList<String> squares = requireArguments().getStringArrayList("squares");
        // The squares are joined with a comma and a space, so ["e7", "d7"] gives "e7, d7", which
        // is put into the message string.
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.switch_board_title)
                .setMessage(getString(R.string.switch_board_history, TextUtils.join(", ", squares)))
                .setPositiveButton(R.string.btn_yes, (d, w) -> {
                    // The parent is checked at click time, so a dialog shown without a callback
                    // parent closes silently.
                    if (getParentFragment() instanceof SwitchBoardSideCallback) {
                        ((SwitchBoardSideCallback) getParentFragment()).showSwitchboardDialog();
                    }
                })
                .setNegativeButton(R.string.btn_no, null)
                .create();
    }
}
