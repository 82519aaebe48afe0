/*
 * Shows a message dialog with an optional title, a subtitle and one button, whose texts come from
 * the newInstance arguments. Pressing the button sends request code 100 with RESULT_OK to the
 * parent fragment's onActivityResult and closes the dialog.
 */
package com.selmetec.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.valledor.chess.R;

public class NoInternetDialog extends DialogFragment {

    String title,subtitle,buttonName;
    public static NoInternetDialog newInstance(String title,String subtitle, String buttonText){
        Bundle args = new Bundle();
        args.putString("title",title);
        args.putString("subtitle",subtitle);
        // The key "btnmname" must match the one read in onCreate.
        args.putString("btnmname",buttonText);
        NoInternetDialog dialog = new NoInternetDialog();
        dialog.setArguments(args);
        return  dialog;
    }
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read in onCreate so the values are set before onCreateDialog builds the view.
        title = getArguments().getString("title");
        subtitle = getArguments().getString("subtitle");
        buttonName = getArguments().getString("btnmname");
    }



    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Inflated with no parent because the AlertDialog supplies the container through setView.
        View view = LayoutInflater.from(getContext()).inflate(R.layout.layout_nointernet_dialog,null);
        Button btn = (Button) view.findViewById(R.id.btn_name);
        TextView title_tv = (TextView) view.findViewById(R.id.title);
        TextView subtitle_tv = (TextView) view.findViewById(R.id.subtitle);

        // A null title hides its view; a null subtitle or button text leaves whatever the layout
        // already holds.
        if(title != null) title_tv.setText(title);
        else title_tv.setVisibility(View.GONE);
        if(subtitle != null) subtitle_tv.setText(subtitle);
        if(buttonName != null) btn.setText(buttonName);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Needs a parent fragment, so the dialog must be shown through a fragment's child
                // fragment manager.
                getParentFragment().onActivityResult(100, Activity.RESULT_OK,null);
                dismiss();
            }
        });
        builder.setView(view);
        return builder.create();

    }
}
