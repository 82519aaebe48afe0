/*
 * Shows a one-item checklist for the board sound, ticked from the default shared preferences and
 * ticked when nothing is stored yet. Ticking only changes a local flag. Done sends the flag to the
 * board as a buzzer setting through the command sink chosen for MainActivity.defaultLabel, then
 * stores it through AppUtils under the key it was read from. Cancel closes the dialog without
 * sending or storing anything.
 */
package com.selmetec.setting;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.valledor.chess.R;
import com.dorvinex.chessapp.ui.MainActivity;
import com.dorvinex.chessapp.util.AppUtils;
import com.selmetec.ble.commands.BoardCommand;

/**
 * Board settings for boards taking setting commands: the board sound (buzzer). Done sends the
 * choice to the board and keeps it where the board center reads it ("board_sound_setting").
 */
public class BoardSettingDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A one-element array lets the anonymous listeners below change the flag. It is also the
        // checked-items array of the list, so it sets the box's first state.
        final boolean[] sound = {PreferenceManager.getDefaultSharedPreferences(requireContext())
                .getBoolean("board_sound_setting", true)};
        return new AlertDialog.Builder(requireContext(), R.style.AlertDialogStyle)
                .setMultiChoiceItems(new CharSequence[]{getString(R.string.board_sound)}, sound,
                        new DialogInterface.OnMultiChoiceClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                                // With a single item, which is always 0, so this writes sound[0],
                                // the value Done reads.
                                sound[which] = isChecked;
                            }
                        })
                .setPositiveButton(R.string.done, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The board gets text, not a boolean: a ticked box sends "1" and an
                        // unticked one "0", both with SettingType.buzzer.
                        BoardCommand.selectCommandForVersion(MainActivity.defaultLabel)
                                .sendBoardSetting(sound[0] ? "1" : "0", BoardCommand.SettingType.buzzer);
                        AppUtils.putBoolean("board_sound_setting", sound[0], requireContext());
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .create();
    }
}
