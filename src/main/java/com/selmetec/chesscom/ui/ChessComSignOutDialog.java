/*
 * A confirmation dialog made with newInstance, which stores the request code in the arguments.
 * Each button reports RESULT_OK or RESULT_CANCELED, with that code and null data, to the parent
 * fragment's onActivityResult.
 */
package com.selmetec.chesscom.ui;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.valledor.chess.R;

/**
 * Asks before signing out of an account; the answer goes to the parent fragment's
 * onActivityResult under the request code given.
 */
public class ChessComSignOutDialog extends DialogFragment {
    private static final String REQUEST_CODE = "requestcode";

    /**
     * The code is read back from the arguments when a button is pressed, so it survives the dialog
     * being recreated.
     */
    public static ChessComSignOutDialog newInstance(int requestCode) {
        ChessComSignOutDialog dialog = new ChessComSignOutDialog();
        Bundle args = new Bundle();
        args.putInt(REQUEST_CODE, requestCode);
        dialog.setArguments(args);
        return dialog;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(requireContext())
                .setMessage(R.string.logout_message)
                .setPositiveButton(R.string.sign_out, (d, which) -> answer(Activity.RESULT_OK))
                .setNegativeButton(R.string.cancel, (d, which) -> answer(Activity.RESULT_CANCELED))
                .create();
    }

    private void answer(int resultCode) {
        // Shown without a parent fragment, the dialog still closes but the answer goes nowhere.
        if (getParentFragment() != null)
            getParentFragment().onActivityResult(requireArguments().getInt(REQUEST_CODE), resultCode, null);
    }
}
