package com.selmetec.friend;

/**
 * One entry of a player's friend list as stored under friends/<playerId>/<friendId>.
 */
public class Friend {
    public String playerId;
    public String displayName;
    public String userName;
    public String photoUrl;
    public int friendStatus;

    public Friend() {
    }
}
