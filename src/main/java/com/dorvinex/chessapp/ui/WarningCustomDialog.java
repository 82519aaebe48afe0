/*
 * Builds an AlertDialog from its arguments: a title resource, a message and an OK button that just
 * closes it.
 */
package com.dorvinex.chessapp.ui;

import android.app.Dialog;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.valledor.chess.R;

/**
 * A warning with a title, a message and an OK button. type 2 is the low-battery warning, shown
 * with the alert icon.
 */
public class WarningCustomDialog extends DialogFragment {

    /**
     * titleRes must be a string resource id, because it is read back with getInt and passed to
     * setTitle.
     */
    public static WarningCustomDialog newInstance(int titleRes, int type, String message) {
        WarningCustomDialog dialog = new WarningCustomDialog();
        Bundle args = new Bundle();
        args.putInt("title", titleRes);
        args.putInt("type", type);
        args.putString("message", message);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = requireArguments();
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext())
                .setTitle(args.getInt("title"))
                .setMessage(args.getString("message"))
                .setPositiveButton(R.string.btn_ok, null);
        // Any type other than 2 shows no icon.
        if (args.getInt("type") == 2) {
            builder.setIcon(R.drawable.alert_status);
        }
        return builder.create();
    }
}
