/*
 * Shows a message and a lock button. A tap first stores the "boardlockflag" boolean through
 * AppUtils. It then sends the lock action with the command set picked for
 * MainActivity.defaultLabel, and finally leaves through the activity's back action.
 */
package com.dorvinex.chessapp.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.valledor.chess.R;
import com.dorvinex.chessapp.util.AppUtils;
import com.selmetec.ble.commands.BoardCommand;

/**
 * Locks the connected board. The lock flag ("boardlockflag") tells the main screen that the board
 * restarting under its update name is the locked board, not one to update.
 */
public class LockBoardFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout root = new LinearLayout(getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        TextView message = new TextView(getContext());
        message.setText(R.string.lock_board_message);
        Button lock = new Button(getContext());
        lock.setText(R.string.lock_the_board);
        lock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is written before the command goes out, so it is already stored when
                // the board reacts to the lock.
                AppUtils.putBoolean("boardlockflag", true, requireContext());
                // Which command variant is used depends on MainActivity.defaultLabel at the moment
                // of the tap.
                BoardCommand.selectCommandForVersion(MainActivity.defaultLabel).sendAction(BoardCommand.BoardAction.lock);
                requireActivity().onBackPressed();
            }
        });
        root.addView(message);
        root.addView(lock);
        return root;
    }
}
