/*
 * Reads four strings from the default shared preferences and shows them in one message with only
 * an OK button.
 */
package com.selmetec.setting;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.valledor.chess.R;

/**
 * Shows what the app knows of the board: type, firmware and hardware versions, MAC id.
 */
public class BoardVersionDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(requireContext());
        // Each missing value is shown as "-". The arguments fill board_version_info in the order
        // type, firmware version, hardware version, MAC id.
        String info = getString(R.string.board_version_info, prefs.getString("boardtype", "-"),
                prefs.getString("version", "-"), prefs.getString("hwversion", "-"), prefs.getString("macid", "-"));
        return new AlertDialog.Builder(requireContext(), R.style.AlertDialogStyle)
                .setMessage(info)
                .setPositiveButton(R.string.btn_okay, null)
                .create();
    }
}
