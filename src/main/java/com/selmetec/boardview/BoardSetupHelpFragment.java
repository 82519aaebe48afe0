/*
 * Shows a single code-built text view holding the board setup help string, with no layout file and
 * no interaction.
 */
package com.selmetec.boardview;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.valledor.chess.R;

/**
 * Help for setting up the pieces on the physical board.
 */
public class BoardSetupHelpFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextView help = new TextView(getContext());
        help.setText(R.string.board_setup_help);
        return help;
    }
}
