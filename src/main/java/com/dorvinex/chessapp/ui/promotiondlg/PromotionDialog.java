/*
 * Shows a text message in an alert whose single OK button just closes it.
 */
package com.dorvinex.chessapp.ui.promotiondlg;

import android.app.Dialog;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.valledor.chess.R;

/**
 * A promotion message (an offer sent with the home data) with an OK button.
 */
public class PromotionDialog extends DialogFragment {

    /**
     * The message travels in the fragment arguments under "message", so it is still there when the
     * fragment is recreated. onCreateDialog reads it back from there.
     */
    public static PromotionDialog newInstance(String message) {
        PromotionDialog dialog = new PromotionDialog();
        Bundle args = new Bundle();
        args.putString("message", message);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(requireContext())
                .setMessage(requireArguments().getString("message"))
                .setPositiveButton(R.string.btn_ok, null)
                .create();
    }
}
