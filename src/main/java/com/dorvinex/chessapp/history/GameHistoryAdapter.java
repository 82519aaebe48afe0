/*
 * Shows a paged list of past games in a RecyclerView and turns a tapped row into an EngineGamePlay
 * for the host fragment. Rows are bound from the shared games list, deciding which record player
 * is white from isP1White and which player is the user from userPlayerId. Paging works through
 * lastTimestamp, isLoading and reachedEnd: loadMore starts a GameHistoryTask with the timestamp of
 * the last loaded game, and onGamesLoaded appends the returned page or marks the end. While more
 * pages may exist and the list holds 11 or more games, the last position is bound as a spinner
 * instead of a row. The static converters turn AnalysisList and GameProto messages into
 * GameHistory records.
 */
package com.dorvinex.chessapp.history;

import android.content.res.ColorStateList;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.valledor.chess.R;
import com.dorvinex.chessapp.async.GameHistoryTask;
import com.dorvinex.chessapp.async.GameHistoryTask.HistoryCallback;
import com.dorvinex.chessapp.pojo.EngineGamePlay;
import com.dorvinex.chessapp.pojo.LocalPlayer;
import com.dorvinex.chessapp.pojo.User;
import com.dorvinex.chessapp.util.AppUtils;
import com.dorvinex.chessmoves.model.Player;
import com.selmetec.proto.AnalysisList;
import com.selmetec.proto.GameProto;
import com.selmetec.proto.PlayerProto;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

public class GameHistoryAdapter extends RecyclerView.Adapter implements HistoryCallback {

    private final AppCompatActivity activity;
    public ArrayList<GameHistory> games;
    private final GameHistoryFragment host;
    private final Map<String, User> users;
    public long lastTimestamp;
    private final String userName;
    private boolean isLoading;
    private boolean reachedEnd;
    private final String selmeTecId;
    private final boolean streamEnabled;
    private final String userPlayerId;

    public GameHistoryAdapter(AppCompatActivity activity,
                              GameHistoryFragment host,
                              ArrayList<GameHistory> games,
                              Map<String, User> users,
                              String userPlayerId,
                              String userName,
                              String selmeTecId,
                              boolean streamEnabled) {
        this.activity = activity;
        this.host = host;
        this.games = games;
        this.userPlayerId = userPlayerId;
        this.userName = userName;
        this.users = users;
        this.selmeTecId = selmeTecId;
        // The list must hold at least one game, since get(size - 1) throws on an empty list. Its
        // last timestamp becomes the cursor for the first loadMore request.
        this.lastTimestamp = games.get(games.size() - 1).timestamp;
        this.streamEnabled = streamEnabled;
    }

    /**
     * Records which row action was used, as an analytics event under the "history" category.
     */
    private void saveSource(String source) {
        AppUtils.logEvent(host.getContext(), "history", source);
    }

    /**
     * Flags are hidden for game types 0, 6 and 7. Otherwise a drawable named after the lowercased
     * country code is looked up.
     */
    private void setCountryFlag(ImageView imageView, Player player, int gamesType) {
        if (gamesType == 0 || gamesType == 6 || gamesType == 7) {
            imageView.setVisibility(View.GONE);
        } else {
            imageView.setVisibility(View.VISIBLE);
            if (!TextUtils.isEmpty(player.getCountry())) {
                String country = player.getCountry();
                // A drawable cannot be named "do" because that is a Java keyword, so this code is
                // looked up as "dom".
                if ("do".equalsIgnoreCase(country)) {
                    country += "m";
                }
                // getIdentifier returns 0 when no drawable has that name, and
                // setBackgroundResource(0) then clears the background.
                int id = host.getResources().getIdentifier(country.toLowerCase(), "drawable", host.getContext().getPackageName());
                imageView.setBackgroundResource(id);
            } else {
                int id = host.getResources().getIdentifier("xyz", "drawable", host.getContext().getPackageName());
                imageView.setBackgroundResource(id);
            }
        }
    }


    /**
     * Chooses among three sources. An empty URL gives a bundled picture, which depends on game
     * type 6. The "aiimage" marker set by buildAiPlayer and resolveOpponent gives the app image.
     * Any other URL is loaded by Picasso, with default_profile shown while loading and on failure.
     */
    private void loadAvatar(String url, ImageView imageView, int position, int gamesType) {
        if (url == null || url.isEmpty()) {
            if (gamesType == 6) {
                imageView.setImageResource(R.drawable.ic_ftf_profile);
            } else {
                imageView.setImageResource(R.drawable.default_profile);
            }
        } else if (url.contains("aiimage")) {
            Picasso.with(activity).load(R.drawable.squareoffimage).into(imageView);
        } else {
            Picasso.with(activity).load(url).placeholder(R.drawable.default_profile).error(R.drawable.default_profile).into(imageView);
        }
    }

    /**
     * Result codes are 0 for white won, 1 for draw and 2 for black won, and any other value shows
     * as aborted. The outcome is read from the user's side: result 0 with the user as black shows
     * the red lost bubble.
     */
    private void setResultBubble(boolean isUserWhite, Integer result, HistoryRowHolder holder) {
        // Holders are recycled, so the layout's original text colour is restored first. Otherwise
        // an earlier app_blue loss row would tint this row.
        holder.resultText.setTextColor(holder.defaultResultColors);
        if (isUserWhite) {
            if (result == 0) {
                holder.mainLayout.setBackgroundResource(R.drawable.light_green_bubble);
                holder.resultText.setText(host.getString(R.string.his_you_won, userName));
            } else if (result == 2) {
                holder.mainLayout.setBackgroundResource(R.drawable.red_chat_bubble);
                holder.resultText.setTextColor(host.getResources().getColor(R.color.app_blue));
                holder.resultText.setText(host.getString(R.string.his_you_lost, userName));
            } else if (result == 1) {
                holder.mainLayout.setBackgroundResource(R.drawable.gray_bubble);
                holder.resultText.setText(R.string.his_draw);
            } else {
                holder.mainLayout.setBackgroundResource(R.drawable.gray_bubble);
                holder.resultText.setText(R.string.abort);
            }
        } else {
            if (result == 0) {
                holder.mainLayout.setBackgroundResource(R.drawable.red_chat_bubble);
                holder.resultText.setText(host.getString(R.string.his_you_lost, userName));
            } else if (result == 2) {
                holder.mainLayout.setBackgroundResource(R.drawable.light_green_bubble);
                holder.resultText.setText(host.getString(R.string.his_you_won, userName));
            } else if (result == 1) {
                holder.mainLayout.setBackgroundResource(R.drawable.rounded_rectangle_20);
                holder.resultText.setText(R.string.his_draw);
            } else {
                holder.mainLayout.setBackgroundResource(R.drawable.rounded_rectangle_20);
                holder.resultText.setText(R.string.abort);
            }
        }
    }

    /**
     * Both sides of a row get the same icon, chosen only by game type (2, 5 and 8 have their own).
     * The view is made visible on every bind.
     */
    private void setPlayerTypeIcon(ImageView icon, int gamesType) {
        icon.setVisibility(View.VISIBLE);
        if (gamesType == 2) {
            icon.setImageResource(R.drawable.ic_lichess_logo);
        } else if (gamesType == 5) {
            icon.setImageResource(R.drawable.ic_chessdotcom);
        } else if (gamesType == 8) {
            icon.setImageResource(R.drawable.online_player);
        } else {
            icon.setImageResource(R.drawable.squareoffimage);
        }
    }

    /**
     * Sets the user and the opponent on the colours the record gives them. For example, if the
     * user is p1 and isP1White is 0, isUserWhite is false, so white is the resolved opponent p2
     * and black is p1. When the user is not p1, p2 is taken as the user's player. For game type 0
     * the opponent is replaced by the app's AI player. The record's pgn, game id, result and type
     * are copied over.
     */
    private EngineGamePlay buildEngineGamePlay(GameHistory gameRecord) {
        EngineGamePlay engineGamePlay = new EngineGamePlay();
        engineGamePlay.pgn = gameRecord.pgn;
        engineGamePlay.challengeId = gameRecord.gameId;
        Player p1 = gameRecord.playerOne;
        Player p2 = gameRecord.playerTwo;
        boolean forupdate = isUserPlayer(p1, userPlayerId);
        boolean isUserWhite = isUserWhite(p1, p2, gameRecord.isP1White, userPlayerId);
        Player localPlayer = forupdate ? p1 : p2;
        boolean isAgainstAi = gameRecord.gameType == 0;
        if (isUserWhite) {
            Player remote = resolveOpponent(p1, p2, isUserWhite, gameRecord.gameType);
            engineGamePlay.white = toLocalPlayer(localPlayer);
            engineGamePlay.black = isAgainstAi ? buildAiPlayer(remote) : toLocalPlayer(remote);
        } else {
            Player remote = resolveOpponent(p1, p2, isUserWhite, gameRecord.gameType);
            engineGamePlay.white = isAgainstAi ? buildAiPlayer(remote) : toLocalPlayer(remote);
            engineGamePlay.black = toLocalPlayer(localPlayer);
        }
        engineGamePlay.isUserWhite = isUserWhite;
        engineGamePlay.isUserP1 = forupdate;
        engineGamePlay.mode = 6;
        // 1 when either side is selmeTecId, else 2.
        engineGamePlay.challengesubtype = challengeSubtype(p1.getPlayerId(), p2.getPlayerId());
        engineGamePlay.result = gameRecord.result;
        engineGamePlay.gametype = gameRecord.gameType;
        return engineGamePlay;
    }

    /**
     * Takes the part after the dash, so "0-1" gives "1" and "½-½" gives "½". The two-character
     * limit lets "*" through unchanged.
     */
    private String getBlackScore(String result) {
        if (result.length() > 2) {
            return result.split("-")[1];
        }
        return "*";
    }

    /**
     * selmeTecId must not be null, because equals is called on it.
     */
    private int challengeSubtype(String firstid, String secondid) {
        if (selmeTecId.equals(firstid) || selmeTecId.equals(secondid)) {
            return 1;
        }
        return 2;
    }

    /**
     * Uses the device's default locale and time zone. The dots in the pattern are replaced by
     * spaces after the leading space and trailing non-breaking space are added, so day, month and
     * year come out separated by spaces.
     */
    public static String formatDate(long now) {
        Date stamp = new Date(now);
        String formatted = new SimpleDateFormat("dd.MMM.yyyy").format(stamp);
        formatted = " " + formatted + "\u00a0";
        return formatted.replace(".", " ");
    }

    /**
     * Gives the AI side the app's name and the "aiimage" photo marker that loadAvatar recognises.
     * No playerId is set.
     */
    private LocalPlayer buildAiPlayer(Player remote) {
        LocalPlayer localPlayerInfo = new LocalPlayer();
        localPlayerInfo.userName = host.getString(R.string.selmetec_username);
        localPlayerInfo.displayName = host.getString(R.string.app_name);
        localPlayerInfo.photoUrl = "aiimage";
        return localPlayerInfo;
    }

    /**
     * Copies each GameProto field into a new GameHistory, converting both players with toPlayer.
     */
    private static GameHistory toGameRecord(GameProto proto) {
        GameHistory game = new GameHistory();
        game.playerOne = toPlayer(proto.getP1());
        game.playerTwo = toPlayer(proto.getP2());
        game.gameId = proto.getGameid();
        game.gameType = proto.getGameType();
        game.isFavorite = proto.getIsFavorite();
        game.isP1White = proto.getIsP1White();
        game.pgn = proto.getPgn();
        game.positionName = proto.getPosname();
        game.postTitle = proto.getPostitle();
        game.result = proto.getResult();
        game.subresult = proto.getSubresult();
        game.status = proto.getStatus();
        game.timestamp = proto.getTimestamp();
        return game;
    }

    /**
     * Keeps the server's order, so the last record of a page is the one whose timestamp becomes
     * the next paging cursor.
     */
    public static ArrayList<GameHistory> toGameRecords(AnalysisList analysisList) {
        ArrayList<GameHistory> games = new ArrayList<>();
        for (int idx = 0; idx < analysisList.getGamesCount(); idx++) {
            GameHistory record = toGameRecord(analysisList.getGames(idx));
            games.add(record);
        }
        return games;
    }

    /**
     * A side with an empty playerId is treated as a non-account opponent, and p1 is checked before
     * p2. Types 0 and 7 give the app's AI player. Type 2 keeps that side's names when it has a
     * username. Anything else becomes "---". The placeholders for type 2 and the other types carry
     * the fixed id "11111". When both ids are set, the side that is not the user is returned. If
     * neither matches the user, colour decides.
     */
    private Player resolveOpponent(Player p1, Player p2, boolean isUserWhite, int gamesType) {
        if (p1.getPlayerId().isEmpty()) {
            if (gamesType == 0 || gamesType == 7) {
                return new Player()
                        .setDisplayName(host.getContext().getString(R.string.app_name))
                        .setUserName(host.getContext().getString(R.string.selmetec_username))
                        .setPhotoUrl("aiimage");
            } else if (gamesType == 2 && !p1.getUserName().isEmpty()) {
                return new Player()
                        .setDisplayName(p1.getDisplayName())
                        .setUserName(p1.getUserName())
                        .setPlayerId("11111");
            } else {
                return new Player()
                        .setDisplayName("---")
                        .setUserName("---")
                        .setPlayerId("11111");
            }
        }
        if (p2.getPlayerId().isEmpty()) {
            if (gamesType == 0 || gamesType == 7) {
                return new Player()
                        .setDisplayName(host.getContext().getString(R.string.app_name))
                        .setUserName(host.getContext().getString(R.string.selmetec_username))
                        .setPhotoUrl("aiimage");
            } else if (gamesType == 2 && !p2.getUserName().isEmpty()) {
                return new Player()
                        .setDisplayName(p2.getDisplayName())
                        .setUserName(p2.getUserName())
                        .setPlayerId("11111");
            } else {
                return new Player()
                        .setDisplayName("---")
                        .setUserName("---")
                        .setPlayerId("11111");
            }
        }
        if (p1.getPlayerId().equals(userPlayerId)) {
            return p2;
        }
        if (p2.getPlayerId().equals(userPlayerId)) {
            return p1;
        }
        return isUserWhite ? p2 : p1;
    }

    /**
     * Elo is set only when it is positive, so a zero rating leaves it unset and the row's ELO
     * label can be hidden.
     */
    private static Player toPlayer(PlayerProto playerProto) {
        Player player = new Player();
        player.setPlayerId(playerProto.getPlayerId());
        player.setDisplayName(playerProto.getDisplayName());
        player.setPhotoUrl(playerProto.getPhotoUrl());
        player.setUserName(playerProto.getUserName());
        player.setCountry(playerProto.getCountry());
        if (playerProto.getElo() > 0) player.setElo((int) playerProto.getElo());
        if (player.getPlayerId() == null) {
            player.setPlayerId(player.getUserName());
        }
        return player;
    }

    /**
     * A null player or a null playerId gives an empty LocalPlayer instead of throwing.
     */
    private LocalPlayer toLocalPlayer(Player input) {
        LocalPlayer target = new LocalPlayer();
        if (input == null || input.getPlayerId() == null) {
            return target;
        }
        target.playerId = input.getPlayerId();
        target.userName = input.getUserName();
        target.displayName = input.getDisplayName();
        target.photoUrl = input.getPhotoUrl();
        return target;
    }

    /**
     * Takes the part before the dash, so "1-0" gives "1". Strings of two characters or fewer, such
     * as "*", show as "*".
     */
    private String getWhiteScore(String result) {
        if (result.length() > 2) {
            return result.split("-")[0];
        }
        return "*";
    }

    /**
     * The player's id must not be null, because equals is called on it.
     */
    private static boolean isUserPlayer(Player player, String userId) {
        return player.getPlayerId().equals(userId);
    }

    /**
     * The user is white if they are p1 and p1 is white, or if they are not p1 and isP1White is 0.
     * For example, user as p2 with isP1White 0 gives true. An isP1White value other than 0 or 1
     * always gives false.
     */
    static boolean isUserWhite(Player p1, Player p2, int isP1White, String userId) {
        boolean isUserP1 = isUserPlayer(p1, userId);
        return (isUserP1 && isP1White == 1) || (!isUserP1 && isP1White == 0);
    }


    @Override
    public void onGamesLoaded(AnalysisList analysisList) {
        isLoading = false;
        if (analysisList != null && analysisList.getGamesCount() > 0) {
            lastTimestamp = analysisList.getGames(analysisList.getGamesCount() - 1).getTimestamp();
            ArrayList<GameHistory> records = toGameRecords(analysisList);
            games.addAll(games.size(), records);
            notifyDataSetChanged();
        } else {
            // A null or empty page ends paging: loadMore stops sending requests, and
            // getItemViewType stops returning the spinner type.
            reachedEnd = true;
            notifyDataSetChanged();
        }
    }

    @Override
    public int getItemCount() {
        return games.size();
    }

    @Override
    public int getItemViewType(int position) {
        if (games.size() < 11) {
            return 1;
        } else if (position == 0) {
            return 1;
        } else if (position == getItemCount() - 1 && !reachedEnd) {
            return 2;
        } else {
            return 1;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // The record is fetched for both holder kinds, so the spinner position must also index a
        // real game.
        GameHistory game = games.get(position);
        if (viewHolder instanceof HistoryRowHolder) {
            HistoryRowHolder holder = (HistoryRowHolder) viewHolder;
            Player playerOne = game.playerOne;
            Player playerTwo = game.playerTwo;
            boolean isUserWhite = isUserWhite(playerOne, playerTwo, game.isP1White, userPlayerId);
            Player whitePlayer = game.isP1White == 1 ? playerOne : playerTwo;
            Player blackPlayer = game.isP1White == 1 ? playerTwo : playerOne;
            String whiteDisplayName = AppUtils.formatDisplayName(whitePlayer.getDisplayName(), false);
            String blackDisplayName = AppUtils.formatDisplayName(blackPlayer.getDisplayName(), false);
            // The user's side shows the adapter's userName instead of the record's display name.
            // Only the opponent's name goes through formatDisplayName.
            if (isUserWhite) {
                holder.whiteName.setText(userName);
                holder.blackName.setText(blackDisplayName);
            } else {
                holder.blackName.setText(userName);
                holder.whiteName.setText(whiteDisplayName);
            }

            // Visibility is set in both branches because a recycled holder may still show the
            // previous game's rating.
            if (whitePlayer.getElo() != null) {
                holder.whiteElo.setVisibility(View.VISIBLE);
                holder.whiteElo.setText("ELO: " + whitePlayer.getElo());
            } else {
                holder.whiteElo.setVisibility(View.GONE);
            }

            if (blackPlayer.getElo() != null) {
                holder.blackElo.setVisibility(View.VISIBLE);
                holder.blackElo.setText("ELO: " + blackPlayer.getElo());
            } else {
                holder.blackElo.setVisibility(View.GONE);
            }

            loadAvatar(whitePlayer.getPhotoUrl(), holder.whiteImage, position, game.gameType);
            loadAvatar(blackPlayer.getPhotoUrl(), holder.blackImage, position, game.gameType);

            setCountryFlag(holder.whiteFed, whitePlayer, game.gameType);
            setCountryFlag(holder.blackFed, blackPlayer, game.gameType);

            setResultBubble(isUserWhite, game.result, holder);
            holder.dateText.setText(formatDate(game.timestamp));

            setPlayerTypeIcon(holder.whitePlayerType, game.gameType);
            setPlayerTypeIcon(holder.blackPlayerType, game.gameType);

            // The result code is turned into a score string and split into two halves. For
            // example, 2 gives "0-1", so white shows "0" and black "1". An unknown code gives "*"
            // on both sides.
            String result = resultToScore(game.result);
            holder.whiteResult.setText(getWhiteScore(result));
            holder.blackResult.setText(getBlackScore(result));

            String positionName = game.positionName;
            if (positionName == null || TextUtils.isEmpty(positionName)) {
                holder.positionName.setVisibility(View.GONE);
            } else {
                holder.positionName.setVisibility(View.VISIBLE);
                holder.positionName.setText(game.positionName);
            }

            if (streamEnabled) {
                holder.streamButton.setVisibility(View.VISIBLE);
            } else {
                holder.streamButton.setVisibility(View.GONE);
            }
        } else {
            LoadingHolder loadingHolder = (LoadingHolder) viewHolder;
            loadingHolder.progressBar.setVisibility(View.VISIBLE);
            loadingHolder.progressBar.setIndeterminate(true);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        RecyclerView.ViewHolder viewHolder;
        if (1 == viewType) {
            View rowView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.new_history_row, viewGroup, false);
            viewHolder = new HistoryRowHolder(rowView);
        } else {
            View loadingView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.loading_progress, viewGroup, false);
            viewHolder = new LoadingHolder(loadingView);
        }
        return viewHolder;
    }

    /**
     * The two flags keep to one request at a time and stop requests after an empty page. The
     * request uses the adapter's lastTimestamp, not the timestamp argument, and the task runs on
     * AsyncTask's thread pool with this adapter as its callback.
     */
    public void loadMore(long timestamp, String userId) {
        if (isLoading || reachedEnd) {
            return;
        }
        isLoading = true;
        GameHistoryTask gameHistoryTask = new GameHistoryTask(this, userId, lastTimestamp, host.getContext());
        gameHistoryTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * A null result or any code other than 0, 1 and 2 gives "*".
     */
    String resultToScore(Integer result) {
        // 0.whitewon
        // 1.Draw
        // 2.blackwon
        if (result != null) {
            if (result == 0) {
                return "1-0";
            } else if (result == 2) {
                return "0-1";
            } else if (result == 1) {
                return "\u00bd-\u00bd";
            }
        }
        return "*";
    }

    /**
     * Caches a row's views once per inflated layout so binding only sets their contents. It also
     * keeps the result text's original colours so setResultBubble can restore them.
     */
    public class HistoryRowHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public TextView whiteName, whiteElo, blackName, blackElo, dateText;
        public TextView whiteResult, blackResult, positionName;
        public ImageView whiteImage, blackImage, whiteFed, blackFed;
        public ImageView whitePlayerType, blackPlayerType;
        public TextView resultText;
        private final ColorStateList defaultResultColors;
        public Button analyzeButton;
        public Button streamButton;
        LinearLayout mainLayout;

        public HistoryRowHolder(View v) {
            super(v);
            whiteName = v.findViewById(R.id.whitename);
            blackName = v.findViewById(R.id.blackusername);
            whiteImage = v.findViewById(R.id.whiteimage);
            whiteFed = v.findViewById(R.id.whiteFed);
            blackFed = v.findViewById(R.id.blackFed);
            blackImage = v.findViewById(R.id.blackimage);
            whiteElo = v.findViewById(R.id.whiteelo);
            blackElo = v.findViewById(R.id.blackelo);
            whitePlayerType = v.findViewById(R.id.whiteplayertype);
            blackPlayerType = v.findViewById(R.id.blackplayertype);
            whiteResult = v.findViewById(R.id.whiteresult);
            blackResult = v.findViewById(R.id.blackresult);
            resultText = v.findViewById(R.id.resulttext);
            defaultResultColors = resultText.getTextColors();
            streamButton = v.findViewById(R.id.streambtn);
            dateText = v.findViewById(R.id.date);
            analyzeButton = v.findViewById(R.id.analyze);
            mainLayout = v.findViewById(R.id.mainback);
            positionName = v.findViewById(R.id.positionname);
            streamButton.setOnClickListener(this);
            analyzeButton.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            int position = getLayoutPosition();
            GameHistory game = games.get(position);
            switch (v.getId()) {
                case R.id.analyze:
                    EngineGamePlay engineGamePlay = buildEngineGamePlay(game);
                    host.analyzeGame(engineGamePlay);
                    break;
                case R.id.streambtn:
                    saveSource("stream");
                    EngineGamePlay streamGamePlay = buildEngineGamePlay(game);
                    boolean isPositionGame = game.positionName != null && game.positionName.length() > 0;
                    host.selectGame(streamGamePlay, isPositionGame, game.positionName);
                    break;
            }
        }
    }

    /**
     * Holds the indeterminate progress bar shown at the paging position.
     */
    public class LoadingHolder extends RecyclerView.ViewHolder {
        public ProgressBar progressBar;

        public LoadingHolder(View v) {
            super(v);
            progressBar = v.findViewById(R.id.progressbar);
        }
    }
}
