/*
 * Builds the in-game actions menu as an AlertDialog and reports the chosen action back to the
 * parent fragment. newInstance packs the game mode, the move count and the pause flag into the
 * arguments. onCreateDialog reads them to label the pause button and to show or hide the draw,
 * abort, pause and pause-and-quit buttons. onClick passes a fixed result code to the parent
 * fragment's onActivityResult and then dismisses the dialog. The dialog must be shown as a child
 * of a fragment, because each reporting action calls getParentFragment() without a null check.
 */
package com.dorvinex.chessapp.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import androidx.fragment.app.DialogFragment;

import com.valledor.chess.R;
import com.dorvinex.chessapp.util.AppUtils;
import com.selmetec.ScreenName;

public class GameActionDialog extends DialogFragment implements View.OnClickListener {
    Button resignButton, drawButton, abortButton;
    ImageView favoriteImage;
    private Button pauseAndQuitButton;
    private Button pauseGameButton;

    /**
     * Stores the values under "gamemode", "noofmove" and "ispause", the same keys onCreateDialog
     * reads back.
     */
    public static DialogFragment newInstance(int mode, int moveCount, boolean isPause) {
        GameActionDialog gameActionDialog = new GameActionDialog();
        Bundle bundle = new Bundle();
        bundle.putInt("gamemode", mode);
        bundle.putInt("noofmove", moveCount);
        bundle.putBoolean("ispause", isPause);
        gameActionDialog.setArguments(bundle);
        return gameActionDialog;
    }

    @Override
    public void onClick(View view) {

        // Each action has its own result code: resign 11, draw 12, abort 13, pause and quit 14,
        // pause or resume 15. No Intent is sent, so the code alone carries the choice.
        switch (view.getId()) {
            case R.id.resign_game:
                getParentFragment().onActivityResult(
                        getTargetRequestCode(), 11, null
                );
                dismiss();
                break;

            case R.id.draw:
                getParentFragment().onActivityResult(
                        getTargetRequestCode(), 12, null
                );
                dismiss();
                break;
            case R.id.abortgame:
                getParentFragment().onActivityResult(
                        getTargetRequestCode(), 13, null
                );
                dismiss();
                break;
            case R.id.pauseandquit:
                getParentFragment().onActivityResult(
                        getTargetRequestCode(), 14, null
                );
                dismiss();
                break;
            case R.id.pausegame:
                getParentFragment().onActivityResult(
                        getTargetRequestCode(), 15, null
                );
                dismiss();
                break;
            case R.id.favorite:
                // Favorite leaves the dialog open and reports nothing. It only swaps in the filled
                // icon, so tapping it again has no further effect.
                favoriteImage.setImageResource(R.drawable.ic_fav_fill);
                break;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View view = LayoutInflater.from(getContext()).inflate(R.layout.resign_game_dialog_layout, null);
        resignButton = view.findViewById(R.id.resign_game);
        drawButton = view.findViewById(R.id.draw);
        abortButton = view.findViewById(R.id.abortgame);
        favoriteImage = view.findViewById(R.id.favorite);
        pauseAndQuitButton = view.findViewById(R.id.pauseandquit);
        pauseGameButton = view.findViewById(R.id.pausegame);
        resignButton.setOnClickListener(this);
        drawButton.setOnClickListener(this);
        abortButton.setOnClickListener(this);

        favoriteImage.setOnClickListener(this);

        pauseAndQuitButton.setOnClickListener(this);

        pauseGameButton.setOnClickListener(this);

        int gameMode = getArguments().getInt("gamemode");
        int mCurrentStep = getArguments().getInt("noofmove");
        boolean isPause = getArguments().getBoolean("ispause");
        // The single pause button toggles its label: with ispause true it offers to resume,
        // otherwise to pause. Both cases send code 15.
        if (isPause) {
            this.pauseGameButton.setText(R.string.play_the_game);
        } else {
            this.pauseGameButton.setText(R.string.pause_game);
        }
        // In these modes the draw button is forced visible and pause-and-quit is hidden. In other
        // modes the draw button keeps its layout visibility.
        if (gameMode == 2 || gameMode == 5 || gameMode == 12 || gameMode == 10 || gameMode == 11 || gameMode == 14) {
            drawButton.setVisibility(View.VISIBLE);
            pauseAndQuitButton.setVisibility(View.GONE);
        }
        if (gameMode == 16) {
            pauseAndQuitButton.setVisibility(View.GONE);
        }
        // Abort is offered only before the third move and only in modes 1, 2, 5, 10 and 11. For
        // example, mode 2 at move count 2 shows it, and the same mode at move count 3 hides it.
        if (mCurrentStep < 3 && (gameMode == 2 || gameMode == 1 || gameMode == 10 || gameMode == 11 || gameMode == 5)) {
            abortButton.setVisibility(View.VISIBLE);
        } else {
            abortButton.setVisibility(View.GONE);
        }
        if (gameMode == 1) {
            pauseGameButton.setVisibility(View.VISIBLE);
        } else {
            pauseGameButton.setVisibility(View.GONE);
        }
        // Mode 21 also hides pause-and-quit. The pause button is already gone here, because only
        // mode 1 shows it.
        if (gameMode == 21) {
            pauseGameButton.setVisibility(View.GONE);
            pauseAndQuitButton.setVisibility(View.GONE);
        }

        builder.setView(view);
        AppUtils.logScreenView(getActivity(), ScreenName.game_actions.name(), "GameActionDialog");
        Dialog dialog = builder.create();

        return dialog;
    }
}
