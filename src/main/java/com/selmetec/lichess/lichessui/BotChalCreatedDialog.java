/*
 * Builds an alert whose message names the challenged bot, with an OK button that just closes it,
 * and can replace that message with an error while it is showing.
 */
package com.selmetec.lichess.lichessui;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.valledor.chess.R;

/**
 * Shown while a challenge waits for the bot to answer; a failed challenge shows its error here.
 */
public class BotChalCreatedDialog extends DialogFragment {
    private static final String BOT_ID = "botid";

    public static BotChalCreatedDialog newInstance(String botId) {
        BotChalCreatedDialog dialog = new BotChalCreatedDialog();
        Bundle args = new Bundle();
        args.putString(BOT_ID, botId);
        // Keeping the id in the arguments lets the message be rebuilt when the fragment is
        // recreated.
        dialog.setArguments(args);
        return dialog;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(requireContext())
                .setMessage(getString(R.string.lichess_challenge_sent, requireArguments().getString(BOT_ID)))
                .setPositiveButton(R.string.btn_ok, null)
                .create();
    }

    public void onErrorOccured(String error) {
        AlertDialog dialog = (AlertDialog) getDialog();
        // Ignored when the dialog is not created or already gone.
        if (dialog != null) dialog.setMessage(error);
    }
}
