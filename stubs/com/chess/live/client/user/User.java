// Stand-in for the chess.com live client's User (not served here): the signed-in chess.com user.
package com.chess.live.client.user;

public class User {
    private final String username;

    public User(String username) {
        this.username = username;
    }

    public String getUsername() {
        return username;
    }
}
