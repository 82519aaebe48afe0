/*
 * Callbacks that FriendManager.fetchFriends makes with the result of reading a friend list.
 */
package com.selmetec.friend;

import com.squareoffnow.selmetec.model.ErrorResponse;

import java.util.List;

public interface FriendListener {
    void onFriendsLoaded(List<Friend> list);

    void onFriendsFailed(ErrorResponse response);

    void onRefreshComplete();
}
