/*
 * Shows the shared app dialog layout as an invitation naming challenge.p1, with the OK button
 * hidden. Accept and Reject both go through sendResult. sendResult passes the request code and the
 * challenge to the parent fragment's onActivityResult with RESULT_OK, then closes the dialog. The
 * answer reaches a caller only when the dialog is shown from a fragment's child manager.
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
 * A challenge from the opponent: Accept sends request 1 and Reject request 0 to the parent's
 * onActivityResult, with the challenge as "challengeobj".
 */
public class ChallengeReceivedDialog extends DialogFragment {

    /**
     * This is read from the arguments in onCreateView, so sendResult sends back the challenge
     * given to newInstance.
     */
    private LocalChallenge challenge;

    public static ChallengeReceivedDialog newInstance(LocalChallenge challenge) {
        ChallengeReceivedDialog dialog = new ChallengeReceivedDialog();
        Bundle args = new Bundle();
        args.putParcelable("challengeobj", challenge);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        challenge = getArguments().getParcelable("challengeobj");
        View view = inflater.inflate(R.layout.layout_app_dialog, container, false);
        ((TextView) view.findViewById(R.id.title)).setText(R.string.new_invitation);
        // With no p1, the message is built with an empty name.
        String opponent = challenge.p1 != null ? challenge.p1.displayName : "";
        ((TextView) view.findViewById(R.id.message)).setText(getString(R.string.msg_new_invite, opponent));
        Button accept = view.findViewById(R.id.accept_btn);
        accept.setText(R.string.accept);
        // The request code is 1 for accept and 0 for reject.
        accept.setOnClickListener(v -> sendResult(1));
        Button reject = view.findViewById(R.id.reject_btn);
        reject.setText(R.string.reject);
        reject.setOnClickListener(v -> sendResult(0));
        view.findViewById(R.id.okbtn).setVisibility(View.GONE);
        return view;
    }

    private void sendResult(int requestCode) {
        Intent data = new Intent();
        data.putExtra("challengeobj", challenge);
        // When the dialog is shown from an activity there is no parent fragment, so the choice is
        // dropped and the dialog only closes.
        if (getParentFragment() != null) {
            getParentFragment().onActivityResult(requestCode, Activity.RESULT_OK, data);
        }
        dismiss();
    }
}
