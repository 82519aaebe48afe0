/*
 * Shows a plain alert with the chess.com notice and an OK button. The button has no listener, so
 * tapping it only closes the dialog.
 */
package com.selmetec.chesscom.ui;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.valledor.chess.R;

/**
 * Tells the user about linking a chess.com account.
 */
public class ChessComNoticeDialog extends DialogFragment {

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(requireContext())
                .setMessage(R.string.chesscom_notice)
                .setPositiveButton(R.string.btn_ok, null)
                .create();
    }
}
