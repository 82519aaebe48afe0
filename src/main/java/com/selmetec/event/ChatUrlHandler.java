package com.selmetec.event;

import android.app.Activity;

import com.dorvinex.chessmoves.model.Player;
import com.selmetec.webviews.BaseWebViewClient;
import com.selmetec.webviews.WebViewHost;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

class ChatUrlHandler extends BaseWebViewClient {

    private final WebViewHost webView;
    private Activity activity;

    
    public ChatUrlHandler(WebViewHost webView) {
        super(webView);
        this.webView = webView;
    }

    @Override
    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    /**
     * URLs containing "chat" and a player id open the native chat screen. The method returns false
     * in every case.
     */
    @Override
    public boolean shouldOverrideUrl(String url) {
        super.shouldOverrideUrl(url);
        if (url.contains("chat")) {
            Player player = parsePlayer(url);
            if (player != null) {
                webView.openChat(player);
            }
        }

        return false;
    }

    /**
     * Example: "...?playerId=42&name=Ann%20Lee" yields id "42" and name "Ann Lee". Without
     * "playerId=" the result is null. The name is read only where "&name" follows the id, else it
     * is empty.
     */
    public Player parsePlayer(String url) {

        if (url != null && url.contains("playerId=")) {
            try {
                // Decoding happens before splitting, so the split runs on decoded text; if
                // decoding fails, the raw URL is split.
                url = URLDecoder.decode(url, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            Player player = new Player();
            String playerId;
            String displayName;

            int idStart = url.indexOf("playerId=") + "playerId=".length();
            int nameIndex = url.indexOf("&name", idStart);
            playerId = url.substring(idStart, nameIndex >= 0 ? nameIndex : url.length());
            displayName = nameIndex >= 0
                    ? url.substring(Math.min(nameIndex + "&name=".length(), url.length()), url.length())
                    : "";

            player.setPlayerId(playerId);
            player.setDisplayName(displayName);
            player.setUserName(displayName);

            return player;
        }
        return null;
    }

}
