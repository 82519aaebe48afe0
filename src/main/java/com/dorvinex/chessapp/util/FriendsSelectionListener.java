package com.dorvinex.chessapp.util;

import java.util.List;

/**
 * The friends picked for a private broadcast list.
 */
public interface FriendsSelectionListener {
    void onFriendsSelected(List<String> friends);
}
