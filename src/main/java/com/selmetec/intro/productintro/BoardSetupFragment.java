/*
 * Shows a setup information screen for one board picked from the product list, then moves on to
 * the product status screen. newInstance packs the name, id and MAC id into the argument bundle,
 * and onCreate reads them back and logs the screen view. onCreateView inflates the layout and
 * wires two controls. The connect button passes only the stored id onward, swapping the main
 * content container and recording the change on the back stack. The back arrow hands control to
 * the activity's own back handling.
 */
package com.selmetec.intro.productintro;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.valledor.chess.R;
import com.dorvinex.chessapp.util.AppUtils;
import com.selmetec.ScreenName;
import com.selmetec.intro.productstatus.ProductStatusFragment;

public class BoardSetupFragment extends Fragment {
    private String boardName;
    private int boardId;
    private String macId;


    /**
     * The keys here must match the ones read in onCreate. The argument bundle survives fragment
     * recreation, which plain fields set in a constructor would not. The product list passes null
     * for macId.
     */
    public static BoardSetupFragment newInstance(String name, int id,String macId ) {
        Bundle args = new Bundle();
        args.putString("boardname",name);
        args.putInt("boardid",id);
        args.putString("macid",macId);
        BoardSetupFragment fragment = new BoardSetupFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.layout_boardsetup_info, container, false);

        TextView firstIndex = rootView.findViewById(R.id.firstindex);
        TextView secondIndex = rootView.findViewById(R.id.secondindex);
        TextView thirdIndex = rootView.findViewById(R.id.thirdindex);

        ImageView back = (ImageView) rootView.findViewById(R.id.back);

        LinearLayout removeScrew = rootView.findViewById(R.id.removescrew);

        LinearLayout switchOnBoard = rootView.findViewById(R.id.switchonboard);

        LinearLayout setupBoard = rootView.findViewById(R.id.setupboard);

        Button connect = (Button) rootView.findViewById(R.id.letsconnect);
        connect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ProductStatusFragment boardSetupProcessFragment = ProductStatusFragment.newInstance(boardId);
                // Because of addToBackStack, pressing back on the status screen pops it and
                // restores this fragment instead of leaving the activity.
                getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.content_main, boardSetupProcessFragment).addToBackStack(null).commit();
            }
        });

        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });
        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() is only filled when the fragment was built through newInstance, so
        // creating it with the bare constructor makes these reads throw.
        boardName = getArguments().getString("boardname");
        boardId = getArguments().getInt("boardid");
        macId = getArguments().getString("macid");
        AppUtils.logScreenView(requireContext(), ScreenName.welcome_board_steps.name(), "WelcomeBoardSetUpSteps");

    }
}
