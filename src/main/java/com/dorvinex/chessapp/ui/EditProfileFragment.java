/*
 * Builds a name field and a Save button in code, with the field prefilled from the Player that
 * AppUtils stores. Save puts the trimmed name into that Player and stores it locally. It then sets
 * displayName under the player's node in the Firebase Realtime Database and leaves through the
 * activity's back action.
 */
package com.dorvinex.chessapp.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import com.google.firebase.database.FirebaseDatabase;
import com.valledor.chess.R;
import com.dorvinex.chessapp.util.AppUtils;
import com.dorvinex.chessmoves.model.Player;

/**
 * Edits the signed-in player's display name; Save stores it on the device and on the game server
 * (users/<playerId>/playerinfo) and goes back.
 */
public class EditProfileFragment extends Fragment {

    public static EditProfileFragment newInstance() {
        return new EditProfileFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The Player is read once, and Save changes and stores this same object.
        final Player player = AppUtils.getPlayer(getContext());
        LinearLayout root = new LinearLayout(getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        final EditText nameInput = new EditText(getContext());
        nameInput.setText(player.getDisplayName());
        Button save = new Button(getContext());
        save.setText(R.string.save);
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String name = nameInput.getText().toString().trim();
                // Empty or blank input is ignored, so nothing is saved and the screen stays open.
                // For example, "  Ann " is saved as "Ann".
                if (!TextUtils.isEmpty(name)) {
                    player.setDisplayName(name);
                    AppUtils.setPlayer(getContext(), player);
                    // The database write is not awaited: the screen closes at once, and the local
                    // copy is already updated by then.
                    FirebaseDatabase.getInstance().getReference().child("users").child(player.getPlayerId())
                            .child("playerinfo").child("displayName").setValue(name);
                    requireActivity().onBackPressed();
                }
            }
        });
        root.addView(nameInput);
        root.addView(save);
        return root;
    }
}
