/*
 * Hosts one board screen inside a ViewPager built in code, handing the GamePlay from its arguments
 * to BaseBoardFragment.createForGame. The adapter keeps boardFragment pointing at the page
 * fragment, whether it was just created or restored by the child fragment manager. That lets
 * onVideoCallEnded forward a hang-up to the board's presenter when the page is a
 * BoardVideoFragment2.
 */
package com.dorvinex.chessapp.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.dorvinex.chessapp.pojo.GamePlay;
import com.dorvinex.chessapp.ui.boardscreen.BaseBoardFragment;
import com.dorvinex.chessapp.ui.boardscreen.BoardVideoFragment2;

/**
 * Pages for a game against a player (modes 2, 5 and 14): page 0 is the board screen.
 */
public class BoardPagerFragment extends Fragment {
    public ViewPager viewPager;
    public BaseBoardFragment boardFragment;

    /**
     * The GamePlay is stored as a Parcelable under "gp", so it survives the fragment being
     * recreated, and getItem reads it back from there.
     */
    public static BoardPagerFragment newInstance(GamePlay gamePlay) {
        BoardPagerFragment fragment = new BoardPagerFragment();
        Bundle args = new Bundle();
        args.putParcelable("gp", gamePlay);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        viewPager = new ViewPager(requireContext());
        // FragmentPagerAdapter tags its page fragments with the container id, so the pager needs a
        // real id for restored pages to be found again.
        viewPager.setId(View.generateViewId());
        viewPager.setAdapter(new FragmentPagerAdapter(getChildFragmentManager(), FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            @NonNull
            @Override
            public Fragment getItem(int position) {
                // This runs only when the child manager holds no fragment for the page yet.
                boardFragment = BaseBoardFragment.createForGame(requireArguments().getParcelable("gp"));
                return boardFragment;
            }

            @NonNull
            @Override
            public Object instantiateItem(@NonNull ViewGroup container, int position) {
                // After recreation the manager reuses the existing page fragment and skips
                // getItem, so the reference is refreshed here instead.
                Object item = super.instantiateItem(container, position);
                if (item instanceof BaseBoardFragment) {
                    boardFragment = (BaseBoardFragment) item;
                }
                return item;
            }

            @Override
            public int getCount() {
                // There is a single page, the board.
                return 1;
            }
        });
        return viewPager;
    }

    /** The video call of the game ended: the board screen hangs up too. */
    public void onVideoCallEnded() {
        // This does nothing while no page exists yet or while the page is another kind of board
        // fragment.
        if (boardFragment instanceof BoardVideoFragment2) {
            ((BoardVideoFragment2) boardFragment).presenter.onCallDisconnected();
        }
    }
}
