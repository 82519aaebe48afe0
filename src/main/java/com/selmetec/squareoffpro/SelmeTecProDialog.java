package com.selmetec.squareoffpro;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

/**
 * Tells the user which piece to put on the board (title: the piece letter, lower case for black)
 * and where (message), while the board lights the square. The board screen dismisses it.
 */
public class SelmeTecProDialog extends DialogFragment {

    public static SelmeTecProDialog newInstance(String title, String subtitle) {
        Bundle b = new Bundle();
        b.putString("title", title);
        b.putString("subtitle", subtitle);
        SelmeTecProDialog f = new SelmeTecProDialog();
        f.setArguments(b);
        return f;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(requireContext())
                .setTitle(requireArguments().getString("title"))
                .setMessage(requireArguments().getString("subtitle"))
                .create();
    }
}
