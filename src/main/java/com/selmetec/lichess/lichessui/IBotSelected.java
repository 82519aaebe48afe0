package com.selmetec.lichess.lichessui;

/**
 * A bot picked from the bot list.
 */
public interface IBotSelected {
    void onBotSelected(String id, String username, String description, int adapterPosition);
}
