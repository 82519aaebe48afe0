/*
 * Bottom sheet with a title and subtitle from its arguments, a button to pick a file and a text
 * box for pasted PGN. Both paths report back to the parent fragment, so the sheet must be shown
 * from a fragment's child fragment manager. Otherwise getParentFragment returns null and either
 * click throws.
 */
package com.selmetec.streamgame;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.valledor.chess.R;

/**
 * Imports a game into the parent list: a PGN file chosen by the user (request 0, the file's Uri)
 * or PGN text pasted here (request 2, extra "pgnstr").
 */
public class ImportGameDialog extends BottomSheetDialogFragment {

    public static ImportGameDialog newInstance(String title, String subtitle) {
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("subtitle", subtitle);
        ImportGameDialog dialog = new ImportGameDialog();
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout root = new LinearLayout(getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        // Converts 16 dp to pixels; for example, a density of 2.0 gives 32 px on each side.
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        root.setPadding(padding, padding, padding, padding);
        TextView title = new TextView(getContext());
        title.setTextSize(20);
        title.setText(getArguments().getString("title"));
        TextView subtitle = new TextView(getContext());
        subtitle.setText(getArguments().getString("subtitle"));
        Button importFile = new Button(getContext());
        importFile.setText(R.string.import_pgn_file);
        final EditText pgnText = new EditText(getContext());
        pgnText.setHint(R.string.paste_pgn_hint);
        pgnText.setMinLines(4);
        Button done = new Button(getContext());
        done.setText(R.string.done);
        importFile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the system document picker, limited to openable content, with any MIME
                // type allowed.
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("*/*");
                // Started from the parent, so the picked document's Uri arrives in the parent's
                // onActivityResult under request 0, after this sheet has closed.
                getParentFragment().startActivityForResult(intent, 0);
                dismiss();
            }
        });
        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Empty text skips the callback but still closes the sheet.
                if (!TextUtils.isEmpty(pgnText.getText())) {
                    // Calls the parent's onActivityResult directly rather than through an
                    // activity, so the PGN reaches it at once, with request 2 and RESULT_OK.
                    getParentFragment().onActivityResult(2, Activity.RESULT_OK,
                            new Intent().putExtra("pgnstr", pgnText.getText().toString()));
                }
                dismiss();
            }
        });
        root.addView(title);
        root.addView(subtitle);
        root.addView(importFile);
        root.addView(pgnText);
        root.addView(done);
        return root;
    }
}
