/*
 * Fetches a player's friends with one read of friends/<playerId> in Firebase Realtime Database and
 * hands them to a FriendListener. A single shared instance is kept.
 */
package com.selmetec.friend;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.squareoffnow.selmetec.model.ErrorResponse;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads a player's friend list from the game server (friends/<playerId>).
 */
public class FriendManager {

    private static FriendManager instance;

    public static synchronized FriendManager getInstance() {
        if (instance == null) {
            instance = new FriendManager();
        }
        return instance;
    }

    /**
     * A one-time read: later changes to the list are not pushed to the listener.
     */
    public void fetchFriends(String playerId, final FriendListener listener) {
        FirebaseDatabase.getInstance().getReference().child("friends").child(playerId)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot snapshot) {
                        List<Friend> friends = new ArrayList<>();
                        for (DataSnapshot child : snapshot.getChildren()) {
                            // Children that map to null are dropped.
                            Friend friend = child.getValue(Friend.class);
                            if (friend != null) {
                                friends.add(friend);
                            }
                        }
                        // On success the listener gets the list, which may be empty, and then
                        // onRefreshComplete.
                        listener.onFriendsLoaded(friends);
                        listener.onRefreshComplete();
                    }

                    @Override
                    public void onCancelled(DatabaseError error) {
                        // On failure the listener gets an empty ErrorResponse, and
                        // onRefreshComplete is not called.
                        listener.onFriendsFailed(new ErrorResponse());
                    }
                });
    }
}
