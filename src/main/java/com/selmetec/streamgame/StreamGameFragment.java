/*
 * Inflates a titled pager screen with a back button and two tabs. The pager's adapter builds the
 * live broadcast list for page 0 and the imported games list for page 1. The tab strip takes its
 * labels from the adapter's page titles.
 */
package com.selmetec.streamgame;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.valledor.chess.R;
import com.selmetec.liveevent.BroadcastEventFragment;

/**
 * Games to stream to the board: live broadcasts, and the games the player imported.
 */
public class StreamGameFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.layout_stream_pager, container, false);
        ((TextView) layout.findViewById(R.id.title)).setText(R.string.stream_game);
        layout.findViewById(R.id.backbtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back closes this screen the same way the system back key does.
                requireActivity().onBackPressed();
            }
        });
        ViewPager viewPager = layout.findViewById(R.id.viewpager);
        // The child fragment manager makes the pages children of this fragment. With this
        // behaviour only the visible page reaches resumed, while the other stops at started.
        viewPager.setAdapter(new FragmentPagerAdapter(getChildFragmentManager(), FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            @Override
            public int getCount() {
                return 2;
            }

            @Override
            public Fragment getItem(int position) {
                // Any position other than 0 gives the imported list; getCount keeps positions to 0
                // and 1.
                return position == 0 ? new BroadcastEventFragment() : ImportedGamesFragment.Companion.newInstance(true);
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return getString(position == 0 ? R.string.cap_live : R.string.imported_games);
            }
        });
        ((TabLayout) layout.findViewById(R.id.tabs)).setupWithViewPager(viewPager);
        return layout;
    }
}
