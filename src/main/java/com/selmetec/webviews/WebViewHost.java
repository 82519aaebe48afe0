package com.selmetec.webviews;

import com.dorvinex.chessmoves.model.Player;

/**
 * The screen around a web page; a page link can ask it to open the chat with a player.
 */
public interface WebViewHost {
    void openChat(Player player);
}
