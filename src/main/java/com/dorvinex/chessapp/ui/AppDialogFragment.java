/*
 * Shows a custom confirmation dialog built from a layout, with a title, a message and either an
 * accept/reject pair or a single OK button, and reports the click to a listener along with a
 * caller-chosen dialog id. newInstance puts the texts, the button string resource ids and the id
 * into the fragment's argument bundle. onCreateDialog reads them back, fills the views and points
 * the visible buttons at onClick. onClick dismisses the dialog and calls the listener's positive
 * or negative callback.
 */
package com.dorvinex.chessapp.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.valledor.chess.R;
import com.dorvinex.common.ui.DialogListener;

public class AppDialogFragment extends DialogFragment implements View.OnClickListener {

    DialogListener listener;

    /**
     * Applied to the message view only inside onCreateDialog, so it must be set before the dialog
     * is created; a later change does not alter a dialog already shown.
     */
    public int gravity = Gravity.CENTER_HORIZONTAL;
    private TextView titleView;
    private TextView messageView;
    private Button acceptButton;
    private Button rejectButton;
    private Button okButton;
    /**
     * String resource ids for the button labels, where -1 means that button is absent.
     */
    private int positiveMsg;
    private int negativeMsg;
    private int dialogId;

    /**
     * p and n are string resource ids, not text: they end up in setText(int). Passing n = -1 gives
     * a single OK button labelled with p.
     */
    public static AppDialogFragment newInstance(DialogListener listener, String mess, String msg, int p, int n, int dialogId) {

        AppDialogFragment f = new AppDialogFragment();
        f.listener = listener;
        // Supply the dialog texts as arguments.
        Bundle args = new Bundle();
        args.putString("title", mess);
        args.putString("msg", msg);
        args.putInt("posMsg", p);
        args.putInt("negMsg", n);
        args.putInt("dlgid", dialogId);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onClick(View v) {
        // The reject button gives the negative callback; accept and OK both fall into the else
        // branch and give the positive one. The reject path dismisses only when a listener is set,
        // while the other path dismisses in every case.
        if(v.getId() == R.id.reject_btn) {
            if (listener != null) {
                dismiss();
                listener.onNegativeClick(dialogId);
            }
        }
        else {
            dismiss();
            if (listener != null) {
                listener.onPositiveClick(dialogId);
            }
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View v = inflater.inflate(R.layout.layout_app_dialog, null);

        titleView = (TextView) v.findViewById(R.id.title);
        messageView = (TextView) v.findViewById(R.id.message);

        acceptButton = (Button) v.findViewById(R.id.accept_btn);
        rejectButton = (Button) v.findViewById(R.id.reject_btn);
        okButton = (Button) v.findViewById(R.id.okbtn);

        // The keys must match the ones written in newInstance.
        Bundle args = getArguments();
        String title = args.getString("title");
        String message = args.getString("msg");
        positiveMsg = args.getInt("posMsg");
        negativeMsg = args.getInt("negMsg");
        dialogId = args.getInt("dlgid");

        if (title != null) {
            titleView.setText(title);
        }
        messageView.setGravity(gravity);

        // For this one title, the message is coloured black from character 75 to its end. The
        // message must therefore be at least 75 characters long, because setSpan rejects a start
        // offset past the text's end.
        if(getString(R.string.install_analyze_this_title).equals(title)) {
            SpannableString ss1=  new SpannableString(message);
            ss1.setSpan(new ForegroundColorSpan(Color.BLACK), 75, ss1.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            messageView.setText(ss1);
        } else {
            messageView.setText(message);
        }

        // With both ids set, two buttons are shown. If only the negative id is -1, a lone OK
        // button is shown. If only the positive id is -1, neither branch runs and no button gets
        // the click listener.
        if (negativeMsg != -1 && positiveMsg != -1) {
            rejectButton.setVisibility(View.VISIBLE);
            rejectButton.setText(negativeMsg);
            rejectButton.setOnClickListener(this);

            acceptButton.setVisibility(View.VISIBLE);
            acceptButton.setText(positiveMsg);
            acceptButton.setOnClickListener(this);
        } else if (negativeMsg == -1) {
            okButton.setVisibility(View.VISIBLE);
            okButton.setText(positiveMsg);

            rejectButton.setVisibility(View.GONE);
            acceptButton.setVisibility(View.GONE);

            okButton.setOnClickListener(this);
        }
        builder.setView(v);
        return builder.create();
    }

}
