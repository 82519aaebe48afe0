package com.dorvinex.chessapp.ui.facetoface;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.valledor.chess.R;

/**
 * Asks for the pieces to be set up before a face-to-face game; Play answers the parent screen
 * with request code 11, which starts the game.
 */
public class FaceToFaceStartDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(requireContext(), R.style.AlertDialogStyle)
                .setMessage(R.string.face_to_face_start_message)
                .setPositiveButton(R.string.play, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        getParentFragment().onActivityResult(11, Activity.RESULT_OK, null);
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .create();
    }
}
