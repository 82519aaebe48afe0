package com.selmetec.friend;

/**
 * State of a friendship; stored as the ordinal (Friend.friendStatus).
 */
public enum FriendStatus {
    PENDING, ACCEPTED
}
