/*
 * Shows the choice strings passed to Companion.newInstance as a plain list under the switch-board
 * title. The list has no click listener, so choosing a row only closes the dialog and returns
 * nothing to the caller.
 */
package com.selmetec.switchboardside;

import android.app.Dialog;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.valledor.chess.R;

import java.util.ArrayList;

/**
 * Lists the given choices for the board side; picking one closes it.
 */
public class SwitchBoardChoicesDialog extends DialogFragment {
    public static final Companion Companion = new Companion();

    public static class Companion {
        public SwitchBoardChoicesDialog newInstance(ArrayList<String> choices) {
            SwitchBoardChoicesDialog dialog = new SwitchBoardChoicesDialog();
            Bundle args = new Bundle();
            args.putStringArrayList("choices", choices);
            dialog.setArguments(args);
            return dialog;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Read from the arguments so the list survives recreation; if the dialog was made without
        // newInstance the list is null and toArray throws.
        ArrayList<String> choices = requireArguments().getStringArrayList("choices");
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.switch_board_title)
                .setItems(choices.toArray(new String[0]), null)
                .create();
    }
}
