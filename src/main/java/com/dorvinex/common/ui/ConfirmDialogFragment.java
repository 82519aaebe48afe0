package com.dorvinex.common.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

/**
 * A question with a positive and a negative button; the answer goes to the listener with the
 * dialog's id. A title resource of -1 shows no title. The listener is kept in a field only.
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
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext())
                .setMessage(args.getString("message"))
                .setPositiveButton(args.getInt("positive"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        listener.onPositiveClick(args.getInt("which"));
                    }
                })
                .setNegativeButton(args.getInt("negative"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        listener.onNegativeClick(args.getInt("which"));
                    }
                });
        if (args.getInt("title") != -1) {
            builder.setTitle(args.getInt("title"));
        }
        return builder.create();
    }
}
