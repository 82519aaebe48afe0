/*
 * Reads the leaderboard node once when the view is built, turns each child into a player, sorts
 * the players by rating and fills a plain list with numbered lines. A player whose rating is
 * missing counts as 0, both for the order and in the text. The list does not follow later changes
 * to the node.
 */
package com.dorvinex.chessapp.ui.leaderboard;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.dorvinex.chessmoves.model.Player;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The players of the leaderboard (game server node "leaderboard"), highest rating first.
 */
public class LeaderboardFragment extends Fragment {

    private ArrayAdapter<String> adapter;

    public static LeaderboardFragment newInstance() {
        return new LeaderboardFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView list = new ListView(requireContext());
        // Backed by a fresh mutable list, so clear and add work on it.
        adapter = new ArrayAdapter<>(requireContext(), android.R.layout.simple_list_item_1, new ArrayList<String>());
        list.setAdapter(adapter);
        FirebaseDatabase.getInstance().getReference().child("leaderboard")
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot snapshot) {
                        List<Player> players = new ArrayList<>();
                        for (DataSnapshot child : snapshot.getChildren()) {
                            Player player = child.getValue(Player.class);
                            if (player != null) {
                                players.add(player);
                            }
                        }
                        // Descending, because b is compared before a. Collections.sort is stable,
                        // so equal ratings keep their database order. Example: ratings 1500, none,
                        // 1800 come out as 1800, 1500, 0.
                        Collections.sort(players, new Comparator<Player>() {
                            @Override
                            public int compare(Player a, Player b) {
                                return Integer.compare(elo(b), elo(a));
                            }
                        });
                        adapter.clear();
                        for (int i = 0; i < players.size(); i++) {
                            // Ranks start at 1; a line reads like "1. Name  1800", with two spaces
                            // before the rating.
                            adapter.add((i + 1) + ". " + players.get(i).getDisplayName() + "  " + elo(players.get(i)));
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError error) {
                    }
                });
        return list;
    }

    /**
     * Unboxing a null Integer would throw, so a missing rating is read as 0.
     */
    private static int elo(Player player) {
        return player.getElo() == null ? 0 : player.getElo();
    }
}
