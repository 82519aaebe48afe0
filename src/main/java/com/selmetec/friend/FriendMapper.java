/*
 * A fragment that shows the signed-in player's accepted friends by name in a plain ListView.
 * onCreateView sets up an empty adapter and asks FriendManager for the friends, and
 * onFriendsLoaded refills the adapter. toFriendInfo turns a stored Friend into what the list
 * shows.
 */
package com.selmetec.friend;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.dorvinex.chessapp.util.AppUtils;
import com.dorvinex.chessmoves.model.Player;
import com.squareoffnow.selmetec.model.ErrorResponse;

import java.util.ArrayList;
import java.util.List;

/**
 * The friend list screen (accepted friends of the signed-in player), and the mapping of a stored
 * friend to what the list shows.
 */
public class FriendMapper extends Fragment implements FriendListener {

    private ArrayAdapter<String> adapter;

    /**
     * The board version and model of the board the player uses, kept with the screen.
     */
    public static FriendMapper newInstance(String boardVersion, String model) {
        Bundle args = new Bundle();
        args.putString("boardversion", boardVersion);
        args.putString("model", model);
        FriendMapper fragment = new FriendMapper();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The name is displayName when it is not null, else userName, so an empty display name still
     * wins over the user name.
     */
    public static FriendInfo toFriendInfo(Friend friend) {
        FriendInfo info = new FriendInfo();
        info.playerId = friend.playerId;
        info.name = friend.displayName != null ? friend.displayName : friend.userName;
        info.photoUrl = friend.photoUrl;
        return info;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView list = new ListView(requireContext());
        adapter = new ArrayAdapter<>(requireContext(), android.R.layout.simple_list_item_1, new ArrayList<String>());
        list.setAdapter(adapter);
        Player player = AppUtils.getPlayer(getContext());
        // With no signed-in player nothing is fetched, and the list stays empty.
        if (player != null) {
            FriendManager.getInstance().fetchFriends(player.getPlayerId(), this);
        }
        return list;
    }

    @Override
    public void onFriendsLoaded(List<Friend> list) {
        // Cleared first, so a second load replaces the list rather than adding to it.
        adapter.clear();
        for (Friend friend : list) {
            // Status is stored as the enum ordinal, so only entries equal to ACCEPTED's ordinal
            // are listed and pending ones are skipped.
            if (friend.friendStatus == FriendStatus.ACCEPTED.ordinal()) {
                adapter.add(toFriendInfo(friend).name);
            }
        }
    }

    @Override
    public void onFriendsFailed(ErrorResponse response) {
    }

    @Override
    public void onRefreshComplete() {
    }
}
