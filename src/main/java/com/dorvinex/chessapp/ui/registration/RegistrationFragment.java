/*
 * Shows a single button that registers the connected board. A tap reads the current player and the
 * stored "macid", gets an auth request, then runs RegistrationTask. Only the success callback
 * marks the board registered in the default preferences, shows a toast and leaves the screen.
 */
package com.dorvinex.chessapp.ui.registration;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.valledor.chess.R;
import com.dorvinex.chessapp.util.AppUtils;
import com.dorvinex.chessmoves.model.Player;
import com.squareoffnow.selmetec.model.AuthRequest;

/**
 * Warranty registration of the connected board (stored MAC id). A registered board is marked
 * "isboardregistered", which the board center shows.
 */
public class RegistrationFragment extends Fragment implements RegistrationTask.RegistrationCallback {

    /**
     * The application context, kept so the callback can still write preferences and show a toast
     * after the fragment is detached.
     */
    private Context appContext;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        appContext = requireContext().getApplicationContext();
        Button register = new Button(getContext());
        register.setText(R.string.activating_the_board);
        register.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled at once, so repeated taps cannot start several registrations.
                v.setEnabled(false);
                final Player player = AppUtils.getPlayer(appContext);
                // A missing MAC id is passed on as null.
                final String macId = PreferenceManager.getDefaultSharedPreferences(appContext).getString("macid", null);
                AppUtils.getAuthRequest(new AppUtils.AuthCallback() {
                    @Override
                    public void onAuthRequest(AuthRequest request) {
                        new RegistrationTask(player.getPlayerId(), macId, RegistrationFragment.this, request).execute();
                    }
                });
            }
        });
        return register;
    }

    @Override
    public void onRegistrationDone() {
        PreferenceManager.getDefaultSharedPreferences(appContext).edit().putBoolean("isboardregistered", true).apply();
        Toast.makeText(appContext, R.string.done, Toast.LENGTH_SHORT).show();
        // Back is pressed only while the fragment is attached, since the task may finish after the
        // user has left.
        if (isAdded()) {
            requireActivity().onBackPressed();
        }
    }
}
