/*
 * Asks the user to accept or decline before the location permission request. The listener is
 * handed in through newInstance and kept in a plain field, not in the fragment's arguments.
 */
package com.selmetec.setting;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.valledor.chess.R;
import com.dorvinex.common.ui.DialogListener;

/**
 * Explains why the location permission is asked before scanning for the board; the answer goes to
 * the listener (id 1).
 */
public class PermissionDialogFragment extends DialogFragment {

    /**
     * Set only by newInstance. A fragment recreated by the system, for example after rotation, has
     * none, so the buttons then just close the dialog.
     */
    private DialogListener listener;

    /**
     * Use this instead of the constructor; a fragment made with new alone never has a listener.
     */
    public static PermissionDialogFragment newInstance(DialogListener listener) {
        PermissionDialogFragment fragment = new PermissionDialogFragment();
        fragment.listener = listener;
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(requireContext(), R.style.AlertDialogStyle)
                .setTitle(R.string.getting_permissions)
                .setMessage(R.string.location_permission_message)
                .setPositiveButton(R.string.btn_okay, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The id 1 is passed on both buttons so that a listener serving several
                        // dialogs can tell this one apart.
                        if (listener != null) listener.onPositiveClick(1);
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) listener.onNegativeClick(1);
                    }
                })
                .create();
    }
}
