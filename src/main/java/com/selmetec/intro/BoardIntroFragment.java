package com.selmetec.intro;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.valledor.chess.R;

/**
 * Intro for a newly connected Swap or Neo board: how play on the board works. Its button marks the
 * intro as seen ("swapneointro") and goes back to the screen below.
 */
public class BoardIntroFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout root = new LinearLayout(getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        TextView text = new TextView(getContext());
        text.setText(R.string.how_to_use_board);
        text.setGravity(Gravity.CENTER);
        Button done = new Button(getContext());
        done.setText(R.string.lets_play);
        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PreferenceManager.getDefaultSharedPreferences(requireContext()).edit()
                        .putBoolean("swapneointro", true).apply();
                getParentFragmentManager().popBackStack();
            }
        });
        root.addView(text);
        root.addView(done);
        return root;
    }
}
