package com.dorvinex.chessapp.util;

import android.app.Activity;

import com.dorvinex.chessapp.pojo.EngineGamePlay;
import com.dorvinex.chessapp.pojo.LocalPlayer;
import com.dorvinex.chessmoves.model.Player;
import com.dorvinex.common.controller.PgnParser;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import chesspresso.game.Game;

/**
 * Reads a PGN or FEN shared with the app (ACTION_SEND text).
 */
public class PgnIntentParser {

    private static final Pattern FEN = Pattern.compile("^([pnbrqkPNBRQK1-8]{1,8}/){7}[pnbrqkPNBRQK1-8]{1,8} [wb] \\S+ \\S+( \\d+ \\d+)?$");
    private static final Pattern FEN_TAG = Pattern.compile("\\[FEN \"([^\"]+)\"\\]");

    /**
     * The first game of the PGN text, or null when it cannot be read.
     */
    public static Game parse(String pgn) {
        try {
            return PgnParser.parse(pgn);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * A FEN becomes a game against the engine from that position (mode 9): the signed-in player
     * takes the side to move. A PGN with moves becomes an imported game (mode 7) with the names
     * and ratings of its tags. Anything else gives null.
     */
    public static EngineGamePlay parseGamePlay(String text, Activity activity) {
        String fen = FEN.matcher(text.trim()).matches() ? text.trim() : null;
        String pgn = fen != null ? "[SetUp \"1\"]\n[FEN \"" + fen + "\"]\n\n*\n" : text;
        Game game = parse(pgn);
        if (game == null || (fen == null && game.getTotalNumOfPlies() == 0)) {
            return null;
        }
        EngineGamePlay play = new EngineGamePlay();
        play.pgn = pgn;
        play.white = toLocalPlayer(game.getWhite(), game.getWhiteElo());
        play.black = toLocalPlayer(game.getBlack(), game.getBlackElo());
        if (fen == null) {
            play.mode = 7;
            play.isUserWhite = true;
            return play;
        }
        play.mode = 9;
        play.isUserWhite = fen.split(" ")[1].equals("w");
        LocalPlayer user = play.isUserWhite ? play.white : play.black;
        LocalPlayer engine = play.isUserWhite ? play.black : play.white;
        Player player = AppUtils.getPlayer(activity);
        if (player != null) {
            user.playerId = player.getPlayerId();
            user.displayName = player.getDisplayName();
            user.photoUrl = player.getPhotoUrl();
        }
        engine.photoUrl = "aiimage";
        engine.userType = 0;
        return play;
    }

    /**
     * The shared text itself when it is a FEN, else the FEN tag of the PGN, else null.
     */
    public static String extractFen(String text) {
        if (FEN.matcher(text.trim()).matches()) {
            return text.trim();
        }
        Matcher tag = FEN_TAG.matcher(text);
        return tag.find() ? tag.group(1) : null;
    }

    private static LocalPlayer toLocalPlayer(String name, int elo) {
        LocalPlayer player = new LocalPlayer();
        player.displayName = name;
        player.elo = elo;
        return player;
    }
}
