package com.dorvinex.common.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

/**
 * A question with a positive and a negative button; the answer goes to the listener with the
 * dialog's id. A title resource of -1 shows no title. The listener is kept in a field only, so a
 * recreated dialog answers its parent fragment when that is a DialogListener.
 */
public class ConfirmDialogFragment extends DialogFragment {
    private DialogListener listener;

    public static ConfirmDialogFragment newInstance(DialogListener listener, int titleRes, String message,
                                                    int positiveRes, int negativeRes, int which) {
        ConfirmDialogFragment fragment = new ConfirmDialogFragment();
        fragment.listener = listener;
        Bundle args = new Bundle();
        args.putInt("title", titleRes);
        args.putString("message", message);
        args.putInt("positive", positiveRes);
        args.putInt("negative", negativeRes);
        args.putInt("which", which);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Bundle args = getArguments();
        // A dialog recreated by the fragment manager has no listener; the fragment that showed it
        // answers instead.
        if (listener == null && getParentFragment() instanceof DialogListener) {
            listener = (DialogListener) getParentFragment();
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext())
                .setMessage(args.getString("message"))
                .setPositiveButton(args.getInt("positive"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        if (listener != null) {
                            listener.onPositiveClick(args.getInt("which"));
                        }
                    }
                })
                .setNegativeButton(args.getInt("negative"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        if (listener != null) {
                            listener.onNegativeClick(args.getInt("which"));
                        }
                    }
                });
        if (args.getInt("title") != -1) {
            builder.setTitle(args.getInt("title"));
        }
        return builder.create();
    }
}
