/*
 * Searches the server for players and hands the matches to a PlayerSearchCallback. doInBackground
 * builds the search URL, opens it through UrlHelper and reads the whole response into bytes.
 * onPostExecute runs back on the main thread and parses the bytes as a PlayerListProto. It
 * converts each entry into a Player, leaving out the searcher's own id, and calls onPlayersFound.
 * It calls onSearchError instead when no bytes arrived or parsing failed.
 */
package com.dorvinex.chessapp.async;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.google.protobuf.InvalidProtocolBufferException;
import com.dorvinex.chessapp.helper.UrlHelper;
import com.dorvinex.chessapp.util.PlayerSearchCallback;
import com.dorvinex.chessmoves.model.Player;
import com.selmetec.proto.PlayerListProto;
import com.selmetec.proto.PlayerProto;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class PlayerSearchTask extends AsyncTask<Void, Void, byte[]> {

    private static final String logTag = "k";
    String query;
    PlayerSearchCallback listener;
    private final Context context;
    private final String playerId;
    private final int userType;
    String ccUsername;


    public PlayerSearchTask(PlayerSearchCallback listener, String query,
                            int userType, String ccUsername, String playerId, Context context) {
        this.listener = listener;
        this.query = query;
        this.context = context;
        this.userType = userType;
        this.ccUsername = ccUsername;
        this.playerId = playerId;
    }

    /**
     * Protobuf string getters return "" rather than null when unset, so isEmpty picks the
     * fallbacks. An empty id or display name falls back to the user name. An empty country, token
     * or photo URL leaves the Player's own default.
     */
    private Player toPlayer(PlayerProto player) {

        Player inPlayer = new Player();

        if (!player.getPlayerId().isEmpty()) {
            inPlayer.setPlayerId(player.getPlayerId());
        } else {
            inPlayer.setPlayerId(player.getUserName());
        }
        if (!player.getCountry().isEmpty()) {

            inPlayer.setCountry(player.getCountry());
        }

        if (player.getDisplayName().isEmpty()) {

            inPlayer.setDisplayName(player.getUserName());
        } else {
            inPlayer.setDisplayName(player.getDisplayName());
        }

        inPlayer.setUserType(player.getUserType());
        inPlayer.setUserName(player.getUserName());
        if (!player.getRegToken().isEmpty())
            inPlayer.setRegToken(player.getRegToken());
        if (!player.getPhotoUrl().isEmpty())
            inPlayer.setPhotoUrl(player.getPhotoUrl());
        inPlayer.setElo((int) player.getElo());
        inPlayer.setStatus(3);
        return inPlayer;
    }

    private void populateResults(PlayerListProto obj) {

        Log.d(logTag, "createPlayerList: collection = " + obj.getPlayersCount());
        ArrayList<Player> playerList = new ArrayList<>();

        // Entries are compared by proto player id. An entry with an empty id is still kept unless
        // playerId is also empty.
        for (int i = 0; i < obj.getPlayersCount(); i++) {

            PlayerProto p = obj.getPlayers(i);

            // skip the searching player itself
            if (!p.getPlayerId().equals(playerId))
                playerList.add(toPlayer(p));

        }
        // Called even with an empty list, so the listener sees "no results" rather than an error.
        listener.onPlayersFound(playerList);
    }

    /**
     * Builds the player search URL.
     */
    private String buildSearchUrl() {

        // A negative userType means no type filter: usertype is left out and the term keeps its
        // case. Otherwise the term is lowercased. For example, query "Magnus" with userType 1
        // gives term=magnus&usertype=1. Uri.encode percent-escapes spaces and reserved characters.
        if (this.userType > -1) {

            return UrlHelper.getBaseUrl() + "api/search?term=" + Uri.encode(query.toLowerCase()) +
                    "&usertype=" + userType + "&ccusername=" + Uri.encode(ccUsername);

        } else {
            return UrlHelper.getBaseUrl() + "api/search?term=" + Uri.encode(query) +
                    "&ccusername=" + Uri.encode(ccUsername);
        }

    }

    @Override
    protected byte[] doInBackground(Void... nothing) {
        // A null stream leaves bafile null, which onPostExecute reports as an error.
        InputStream resp_strm = UrlHelper.openUrlStream(buildSearchUrl());
        byte[] bafile = null;

        try {
            if (resp_strm != null)
                bafile = UrlHelper.readBytes(resp_strm);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return bafile;

    }

    @Override
    protected void onPostExecute(byte[] result) {

        try {
            // A null result covers both a stream that could not be opened and a failed read.
            if (result != null) {

                PlayerListProto ploaded = PlayerListProto.parseFrom(result);
                populateResults(ploaded);

            } else {
                listener.onSearchError("null data", context);
            }
        } catch (InvalidProtocolBufferException e) {
            listener.onSearchError(e.getMessage(), context);
        }

    }

}
