/*
 * Builds the online play screen in code: a title above a container that fills the remaining height
 * and holds a RandomTabsFragment.
 */
package com.dorvinex.chessapp.ui.random;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.valledor.chess.R;

/**
 * The online play screen opened from home: a title over the RandomTabsFragment tabs (ongoing
 * games, open challenges).
 */
public class RandomGameFragment extends Fragment {

    /** The callers' position argument is not used by these screens. */
    public static RandomGameFragment newInstance(String fen) {
        return new RandomGameFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout root = new LinearLayout(getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(android.graphics.Color.WHITE);
        // A clickable root takes the touches, so they don't pass to views underneath.
        root.setClickable(true);
        TextView title = new TextView(getContext());
        title.setText(R.string.play_online);
        FrameLayout content = new FrameLayout(requireContext());
        content.setId(R.id.random_game_content);
        root.addView(title);
        // Height 0 with weight 1 makes the container take all the space below the title.
        root.addView(content, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        // On recreation the fragment manager restores the tabs fragment itself, so adding it again
        // would place a second copy.
        if (savedInstanceState == null) {
            getChildFragmentManager().beginTransaction().replace(R.id.random_game_content, new RandomTabsFragment()).commit();
        }
        return root;
    }
}
