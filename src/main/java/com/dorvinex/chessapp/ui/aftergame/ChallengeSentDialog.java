/*
 * Uses the shared app dialog layout with Accept hidden, and switches between two states through
 * setChallengeCancelled. In the waiting state the message names challenge.p2 and Cancel shows; in
 * the cancelled state a timeout message and OK show. The state is also written into the arguments,
 * so a recreated dialog opens in the same state. Both buttons go through sendResult, which passes
 * the code and the challenge to the parent fragment and then dismisses.
 */
package com.dorvinex.chessapp.ui.aftergame;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.dorvinex.chessapp.pojo.LocalChallenge;
import com.valledor.chess.R;

/**
 * Shown while a sent challenge waits for the opponent. Cancel withdraws it (request 0 to the
 * parent's onActivityResult). Once the challenge is cancelled from outside, OK asks the parent
 * for a new game (request 2). The parent gets the challenge as "challengeobj".
 */
public class ChallengeSentDialog extends DialogFragment {

    private LocalChallenge challenge;
    /**
     * Holds the state set last.
     */
    private boolean cancelled;
    private TextView message;
    private Button cancelButton, okButton;

    public static ChallengeSentDialog newInstance(LocalChallenge challenge, boolean cancelled) {
        ChallengeSentDialog dialog = new ChallengeSentDialog();
        Bundle args = new Bundle();
        args.putParcelable("challengeobj", challenge);
        args.putBoolean("cancelled", cancelled);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        challenge = getArguments().getParcelable("challengeobj");
        View view = inflater.inflate(R.layout.layout_app_dialog, container, false);
        ((TextView) view.findViewById(R.id.title)).setText(R.string.challenge_sent);
        message = view.findViewById(R.id.message);
        view.findViewById(R.id.accept_btn).setVisibility(View.GONE);
        cancelButton = view.findViewById(R.id.reject_btn);
        cancelButton.setText(R.string.cancel);
        // Request 0 withdraws the challenge.
        cancelButton.setOnClickListener(v -> sendResult(0));
        okButton = view.findViewById(R.id.okbtn);
        okButton.setText(R.string.btn_ok);
        // Request 2 asks for a new game; this button is only visible once the challenge is
        // cancelled.
        okButton.setOnClickListener(v -> sendResult(2));
        // The initial state comes from the arguments, which setChallengeCancelled may have updated
        // before the view was rebuilt.
        setChallengeCancelled(getArguments().getBoolean("cancelled"));
        return view;
    }

    /**
     * This may be called from outside at any time, even before the view exists.
     */
    public void setChallengeCancelled(boolean cancelled) {
        this.cancelled = cancelled;
        // Keeping the state in the arguments lets onCreateView restore it, for example after a
        // rotation.
        getArguments().putBoolean("cancelled", cancelled);
        // Before onCreateView the views are null, so only the state is stored here, and it is
        // applied once the view is built.
        if (message == null) {
            return;
        }
        String opponent = challenge.p2 != null ? challenge.p2.displayName : "";
        message.setText(cancelled ? getString(R.string.rematch_time_out) : getString(R.string.waiting_for_opponent, opponent));
        // Exactly one of Cancel and OK is visible at a time.
        cancelButton.setVisibility(cancelled ? View.GONE : View.VISIBLE);
        okButton.setVisibility(cancelled ? View.VISIBLE : View.GONE);
    }

    private void sendResult(int requestCode) {
        Intent data = new Intent();
        data.putExtra("challengeobj", challenge);
        if (getParentFragment() != null) {
            getParentFragment().onActivityResult(requestCode, Activity.RESULT_OK, data);
        }
        dismiss();
    }
}
