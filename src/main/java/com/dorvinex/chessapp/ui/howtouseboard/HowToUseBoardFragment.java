/*
 * Builds a plain view in code: padding, an instruction text chosen by board type and one button.
 * The arguments set in newInstance are read back only when the view is built and when the button
 * is pressed.
 */
package com.dorvinex.chessapp.ui.howtouseboard;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.dorvinex.chessapp.pojo.GamePlay;
import com.dorvinex.chessapp.ui.GameStartFragment;
import com.valledor.chess.R;

/**
 * How to play on the board, before the first game with it (or from the settings, with no game).
 * The button goes on to the game, or back when there is none.
 */
public class HowToUseBoardFragment extends Fragment {

    /**
     * gamePlay may be null, for the visit from the settings; historyPlayer is only passed on to
     * the game screen.
     */
    public static HowToUseBoardFragment newInstance(GamePlay gamePlay, int historyPlayer, boolean isGksBoard) {
        HowToUseBoardFragment fragment = new HowToUseBoardFragment();
        Bundle args = new Bundle();
        args.putParcelable("gp", gamePlay);
        args.putInt("historyplayer", historyPlayer);
        args.putBoolean("isgks", isGksBoard);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = requireArguments();
        // A third of the platform's app icon size in pixels, so the padding scales with the screen
        // density.
        int padding = getResources().getDimensionPixelSize(android.R.dimen.app_icon_size) / 3;
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(padding, padding, padding, padding);
        TextView text = new TextView(getContext());
        text.setText(args.getBoolean("isgks") ? R.string.how_to_use_board_gks : R.string.how_to_use_board);
        layout.addView(text);
        Button button = new Button(getContext());
        button.setText(R.string.lets_play);
        button.setOnClickListener(v -> {
            GamePlay gamePlay = args.getParcelable("gp");
            if (gamePlay != null) {
                new GameStartFragment().showGameScreen(getParentFragmentManager(), gamePlay, args.getInt("historyplayer"));
            } else {
                // With no game to start, the button just leaves this screen.
                getParentFragmentManager().popBackStack();
            }
        });
        layout.addView(button);
        return layout;
    }
}
