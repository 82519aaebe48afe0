/*
 * Builds a simple alert dialog in the app's dialog style telling the user that an app update is
 * available. Update sends the user to the store page and Cancel only closes the dialog.
 */
package com.selmetec.home;

import androidx.appcompat.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.valledor.chess.R;
import com.dorvinex.common.CommonUtils;

/**
 * Tells that a new version of the app is out; Update opens its store page.
 */
public class AppUpdateDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(requireContext(), R.style.AlertDialogStyle)
                .setMessage(R.string.new_app_update)
                .setPositiveButton(R.string.update, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // requireContext throws if the fragment is no longer attached when the
                        // button is pressed.
                        CommonUtils.openPlayStore(requireContext());
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .create();
    }
}
