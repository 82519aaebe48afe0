package com.selmetec.gamesetting;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.valledor.chess.R;
import com.dorvinex.common.ui.DialogListener;

/**
 * Asked by the home screen's play-with-AI button: play at once, or open the engine game settings
 * first. The answer goes to the parent fragment (a DialogListener) with the id 102.
 */
public class PlayWithAiDialog extends DialogFragment {
    private static final int PLAY_WITH_AI = 102;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final DialogListener listener = (DialogListener) getParentFragment();
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.play_with_ai)
                .setPositiveButton(R.string.lets_play, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onPositiveClick(PLAY_WITH_AI);
                    }
                })
                .setNegativeButton(R.string.game_settings, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onNegativeClick(PLAY_WITH_AI);
                    }
                })
                .create();
    }
}
