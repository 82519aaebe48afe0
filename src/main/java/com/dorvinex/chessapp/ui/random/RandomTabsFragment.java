/*
 * Builds a two-tab screen in code and swaps the content fragment when a tab is selected. Position
 * 0 shows OngoingGameFragment and any other position shows OpenChallengeFragment. The second tab's
 * label can carry a count set through setOpenChallengeCount.
 */
package com.dorvinex.chessapp.ui.random;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import com.dorvinex.chessapp.ui.lobby.OpenChallengeFragment;
import com.google.android.material.tabs.TabLayout;
import com.valledor.chess.R;

/**
 * Tabs of the online play screen: the user's ongoing games and the open-challenge lobby, whose
 * tab shows the number of open challenges the lobby reports.
 */
public class RandomTabsFragment extends Fragment {

    /**
     * Kept so setOpenChallengeCount can reach the second tab; it is null until onCreateView runs.
     */
    private TabLayout tabs;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout root = new LinearLayout(getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        tabs = new TabLayout(requireContext());
        tabs.addTab(tabs.newTab().setText(R.string.ongoing_games));
        tabs.addTab(tabs.newTab().setText(R.string.open_challenge));
        FrameLayout content = new FrameLayout(requireContext());
        content.setId(R.id.random_tab_content);
        root.addView(tabs);
        root.addView(content, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        // Only selecting a different tab switches the content; reselecting the current tab keeps
        // the fragment shown.
        tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                showTab(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
        // The first tab is selected as it is added, before this listener exists, so it is shown
        // here by hand. After recreation the manager restores the content instead.
        if (savedInstanceState == null) {
            showTab(0);
        }
        return root;
    }

    private void showTab(int position) {
        // A new fragment on every switch, so returning to a tab starts that screen afresh.
        Fragment fragment = position == 0 ? OngoingGameFragment.newInstance(null)
                : new OpenChallengeFragment();
        getChildFragmentManager().beginTransaction().replace(R.id.random_tab_content, fragment).commit();
    }

    public void setOpenChallengeCount(int count) {
        // Does nothing before onCreateView or if the tab is missing. For example, a count of 3
        // sets the label to the open-challenge text followed by " (3)".
        TabLayout.Tab tab = tabs == null ? null : tabs.getTabAt(1);
        if (tab != null) {
            tab.setText(getString(R.string.open_challenge) + " (" + count + ")");
        }
    }
}
