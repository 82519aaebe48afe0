package com.selmetec;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.dorvinex.chessmoves.model.Challenge;
import com.dorvinex.chessmoves.model.Player;
import com.valledor.chess.R;

/**
 * Shown when the player already has a challenge waiting for an answer. Accept takes that
 * challenge; Reject leaves it and opens the game settings for a new one with the opponent. The
 * challenge, opponent and listener are kept in fields only.
 */
public class PendingChallengeDialog extends DialogFragment {

    public interface Listener {
        void showGameSettingsDialog(Challenge challenge, Player opponent);

        void onChallengeAccepted(Challenge challenge);
    }

    private Challenge challenge;
    private Player opponent;
    private Listener listener;

    public static PendingChallengeDialog newInstance(Challenge challenge, Player opponent, Listener listener, boolean cancelable) {
        PendingChallengeDialog dialog = new PendingChallengeDialog();
        dialog.challenge = challenge;
        dialog.opponent = opponent;
        dialog.listener = listener;
        dialog.setCancelable(cancelable);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.pending)
                .setMessage(R.string.active_challenge_found)
                .setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        if (listener != null) listener.onChallengeAccepted(challenge);
                    }
                })
                .setNegativeButton(R.string.reject, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        if (listener != null) listener.showGameSettingsDialog(challenge, opponent);
                    }
                })
                .create();
    }
}
