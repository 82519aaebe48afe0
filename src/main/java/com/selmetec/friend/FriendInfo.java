package com.selmetec.friend;

/**
 * What the friend list shows of a friend.
 */
public class FriendInfo {
    public String playerId;
    public String name;
    public String photoUrl;
}
