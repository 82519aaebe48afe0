/*
 * Offers a firmware update, showing the version and release notes passed to newInstance. The
 * arguments bundle carries both strings into onCreate, and onCreateDialog puts them into the
 * layout. Accepting reports back to the parent fragment through onActivityResult with request code
 * 6. The other two buttons only close the dialog.
 */
package com.selmetec.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.valledor.chess.R;

public class FirmwareUpdateDialog extends DialogFragment implements View.OnClickListener {

    /**
     * Argument keys shared by newInstance and onCreate; changing one side alone leaves the text
     * null.
     */
    private static String CONTENT_KEY = "content";
    private static String VERSION_KEY = "version";

    private String content, version;

    /**
     * The values go through the arguments bundle rather than fields, so they are still there when
     * the system re-creates the dialog.
     */
    public static FirmwareUpdateDialog newInstance(String updateContent, String version){
        Bundle args = new Bundle();
        args.putString(CONTENT_KEY,updateContent);
        args.putString(VERSION_KEY,version);
        FirmwareUpdateDialog dialog = new FirmwareUpdateDialog();
        dialog.setArguments(args);
        return dialog;
    }
    @Override
    public void onClick(View v) {
        // All three buttons share this one listener, and the view id picks the action.
        switch(v.getId()){
            case R.id.later:
                dismiss();
                break;
            // Requires the dialog to be shown from a fragment's child fragment manager, so that a
            // parent fragment exists to receive the result.
            case R.id.update_now:
                //update now
                getParentFragment().onActivityResult(6,
                        Activity.RESULT_OK,null);
                dismiss();
                break;
            case R.id.cancelbtn:
                dismiss();
                break;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before onCreateDialog, so the text is ready when the layout is filled.
        content = getArguments().getString(CONTENT_KEY);
        version = getArguments().getString(VERSION_KEY);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.firmware_update_dialog_layout);
        Button later = dialog.findViewById(R.id.later),updateNow = dialog.findViewById(R.id.update_now);
        LinearLayout cancelBtn = dialog.findViewById(R.id.cancelbtn);
        TextView versionTv = dialog.findViewById(R.id.version),notes = dialog.findViewById(R.id.updatenote);
        notes.setText(content);
        // Prefixes the given version with the word "Version", so "2.1" shows as "Version2.1".
        versionTv.setText("Version"+version);
        later.setOnClickListener(this);
        updateNow.setOnClickListener(this);
        cancelBtn.setOnClickListener(this);
        dialog.show();
        return dialog;
    }
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Once the view exists, sets the window to full width with a height that follows its
        // content.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }
}
