/*
 * Reads the online players once, shows their names as a multi-choice list and keeps the ids of the
 * ticked ones; OK writes that id list to the database and hands it to the parent fragment. The
 * read is asynchronous, so the names reach the list by one of two paths: if they arrive before the
 * dialog is built, onCreateDialog uses them; if they arrive after, the callback puts a new adapter
 * on the shown list. Both paths take names in the order of players, so a tapped position indexes
 * the same player.
 */
package com.dorvinex.chessapp.ui.facetoface;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

import com.dorvinex.chessapp.util.FriendsSelectionListener;
import com.dorvinex.chessmoves.model.Player;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.valledor.chess.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Picks the players who may watch a broadcast game, from the players online. The chosen ids are
 * stored as "broadcastlist/<gameId>/privatelist" and passed to the parent's onFriendsSelected.
 */
public class PrivateListDialog extends DialogFragment {

    /**
     * Filled only by the single read in onCreate; its positions match the rows of the list.
     */
    private final List<Player> players = new ArrayList<>();
    /**
     * Ids in ticking order; unticking removes the id again.
     */
    private final List<String> selected = new ArrayList<>();

    public static PrivateListDialog newInstance(String gameId) {
        PrivateListDialog dialog = new PrivateListDialog();
        Bundle args = new Bundle();
        args.putString("gameid", gameId);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FirebaseDatabase.getInstance().getReference("onlineplayers").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                for (DataSnapshot child : snapshot.getChildren()) {
                    Player player = child.getValue(Player.class);
                    // Players without an id are left out, since only ids are stored in the
                    // selection.
                    if (player != null && player.getPlayerId() != null) {
                        players.add(player);
                    }
                }
                // Null while no dialog exists yet; the list is then built later in onCreateDialog
                // instead.
                AlertDialog dialog = (AlertDialog) getDialog();
                ListView listView = dialog != null ? dialog.getListView() : null;
                if (listView != null) {
                    List<String> names = new ArrayList<>();
                    for (Player p : players) {
                        names.add(p.getDisplayName());
                    }
                    listView.setAdapter(new ArrayAdapter<>(dialog.getContext(),
                            android.R.layout.select_dialog_multichoice, names));
                }
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Empty when the read has not answered yet, in which case the callback fills the list
        // later.
        String[] names = new String[players.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = players.get(i).getDisplayName();
        }
        return new AlertDialog.Builder(requireContext())
                .setMultiChoiceItems(names, null, (dialog, which, isChecked) -> {
                    if (isChecked) {
                        selected.add(players.get(which).getPlayerId());
                    } else {
                        selected.remove(players.get(which).getPlayerId());
                    }
                })
                .setPositiveButton(R.string.btn_ok, (dialog, which) -> {
                    // The parent fragment must implement FriendsSelectionListener, or the cast
                    // fails when OK is pressed.
                    FirebaseDatabase.getInstance().getReference("broadcastlist")
                            .child(requireArguments().getString("gameid")).child("privatelist").setValue(selected);
                    ((FriendsSelectionListener) getParentFragment()).onFriendsSelected(selected);
                })
                .setNegativeButton(R.string.cancel, null)
                .create();
    }
}
