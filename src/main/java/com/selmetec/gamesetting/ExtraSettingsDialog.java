package com.selmetec.gamesetting;

import android.app.Dialog;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.valledor.chess.R;

/**
 * Tells the user that the connected board needs a firmware update before these settings can be
 * played.
 */
public class ExtraSettingsDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.new_board_update)
                .setMessage(R.string.board_update_needed_for_settings)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
