package com.dorvinex.chessapp.ui.facetoface;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.valledor.chess.R;

/**
 * Offers a face-to-face game on the board; Let's play answers the parent screen with request
 * code 8, which opens the game settings.
 */
public class FaceToFaceDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(requireContext(), R.style.AlertDialogStyle)
                .setMessage(R.string.face_to_face_message)
                .setPositiveButton(R.string.lets_play, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        getParentFragment().onActivityResult(8, Activity.RESULT_OK, null);
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .create();
    }
}
