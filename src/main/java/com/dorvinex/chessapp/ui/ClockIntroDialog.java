/*
 * Shows a bottom sheet whose text comes from the "message" argument set in newInstance, and when
 * OK is tapped stores the boolean "sqfclkintro" as true through AppUtils, then dismisses the
 * sheet.
 */
package com.dorvinex.chessapp.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.valledor.chess.R;
import com.dorvinex.chessapp.util.AppUtils;

public class ClockIntroDialog extends BottomSheetDialogFragment {
    /**
     * The message goes into the arguments Bundle rather than a field, so a fragment the framework
     * recreates still finds it in onCreateView.
     */
    public static ClockIntroDialog newInstance(String msgString) {
        Bundle args = new Bundle();
        args.putString("message", msgString);
        ClockIntroDialog fragment = new ClockIntroDialog();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_clock_intro, container, false);

        TextView msgView = view.findViewById(R.id.message);

        String msg=getArguments().getString("message");

        msgView.setText(msg);
        Button okBtn = view.findViewById(R.id.okbtn);
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only the OK button writes this flag; dismissing the sheet any other way leaves
                // it unset.
                AppUtils.putBoolean("sqfclkintro",true,getContext());
                dismiss();
            }
        });
        return view;
    }
}
