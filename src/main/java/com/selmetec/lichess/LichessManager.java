/*
 * Holds one shared connection to a lichess account and turns its replies into the app's Challenge
 * and GameState objects. initLcc checks a token against the account endpoint and then opens the
 * account's event stream, and streamGame follows one game. post sends token refreshes, challenges,
 * moves, resignations and draw offers, all on a cached thread pool. Every reply comes back through
 * onStreamResponse or onStreamError with its ACTIONS tag, and that tag decides how the reply is
 * handled. Listener callbacks are posted through a main-looper Handler. streamSession, raised by
 * each disconnect, lets a pending account check see that it has been replaced.
 */
package com.selmetec.lichess;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

import com.dorvinex.chessapp.MyApplication;
import com.dorvinex.chessapp.helper.ChallengeHelper;
import com.dorvinex.chessmoves.model.Challenge;
import com.dorvinex.chessmoves.model.ClockConfig;
import com.dorvinex.chessmoves.model.GameState;
import com.dorvinex.chessmoves.model.Player;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.selmetec.lichess.challenge.models.ChallengeRequest;
import com.selmetec.lichess.http.HttpClient;
import com.selmetec.lichess.http.IStreamListener;
import com.selmetec.lichess.lichessui.BotItem;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import chesspresso.Chess;
import chesspresso.move.IllegalMoveException;
import chesspresso.position.Position;

/**
 * The user's lichess account: checks and refreshes the token, lists the online bots, sends
 * challenges and follows the account's event stream (challenges, declines, game starts). Replies
 * reach the listeners on the main thread; a lichess game becomes a challenge of type 16.
 */
public class LichessManager implements IStreamListener {
    /**
     * This challenge type marks a Challenge as a lichess one, and toChallenge stamps it on every
     * Challenge built here.
     */
    private static final int LICHESS_CHALLENGE = 16;
    private static LichessManager instance;

    /**
     * The cached pool grows as needed, so the event stream and a game stream can each block a
     * thread while posts and account checks still get threads of their own.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool();
    /**
     * Every listener callback is posted through this handler so it runs on the main thread,
     * whichever pool thread received the reply.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final LichessClient chatClient = new LichessClient();
    /**
     * Chat events from the streams are handed to this handler, which passes them on to the chat
     * listener kept in chatClient.
     */
    private final com.selmetec.lichess.chat.ChatResponseHandler chatHandler = new com.selmetec.lichess.chat.ChatResponseHandler(chatClient);
    private final ObjectMapper mapper = new ObjectMapper();
    private Player player;
    private String accessToken;
    private String lichessUserId;
    /**
     * These are the futures of the running streams, kept so that disconnect and streamGame can
     * cancel them with interruption.
     */
    private Future<?> eventStream;
    private Future<?> gameStream;
    /**
     * This counter is raised by each disconnect. It is volatile so that the pool thread in initLcc
     * sees a value written from another thread.
     */
    private volatile int streamSession;
    private Player opponent;
    /**
     * This is the clock of the last challenge sent. toChallenge copies it into every Challenge,
     * including those built from incoming events.
     */
    private ClockConfig challengeClock;
    /**
     * This is the id of the last game the event stream reported as started. The CREATE_CHALLENGE
     * reply checks it so the same game is not announced twice.
     */
    private String startedGameId;
    private ILichessImpAction impAction;
    private ILichessListener listener;
    private ILichessBotListener botListener;
    private LichessLoginView.ILichessLoginListener loginListener;

    public interface ILichessImpAction {
        void onTokenCreated();

        void onTokenCreationFailed();

        void onTokenExpired();

        void showNotif(Challenge challenge);
    }

    public interface ILichessListener {
        void onLichessChallengeCancel(LichessClient.ACTIONS action, String error);

        void onLichessChallengeReceived(Challenge challenge);

        void onLichessGameState(GameState gameState);
    }

    public interface ILichessBotListener {
        void onLichessBotReceived(List<BotItem> bots);

        void onProfileReceived();
    }

    /**
     * The method is synchronized so that concurrent first calls create only one manager.
     */
    public static synchronized LichessManager getInstance() {
        if (instance == null)
            instance = new LichessManager();
        return instance;
    }

    public void setPlayerAndListener(Player player, ILichessImpAction impAction) {
        this.player = player;
        this.impAction = impAction;
    }

    public void setListener(ILichessListener listener) {
        this.listener = listener;
    }

    public void setLichessBotListener(ILichessBotListener botListener) {
        this.botListener = botListener;
    }

    public void setLoginListener(LichessLoginView.ILichessLoginListener loginListener) {
        this.loginListener = loginListener;
    }

    /**
     * The login outcome goes to the login listener if one is set; with no listener it is dropped.
     */
    public void onLoginSuccess(String accessToken) {
        if (loginListener != null)
            loginListener.onLichessLoginSuccess(accessToken);
    }

    public void onLoginFailed() {
        if (loginListener != null)
            loginListener.onLichessLoginFailed();
    }

    /** Checks the token on the account page, then follows the account's events. */
    public void initLcc(final String accessToken) {
        // Any earlier streams are stopped and streamSession is advanced before the new token
        // replaces the old one.
        disconnect();
        this.accessToken = accessToken;
        // This is a snapshot of the session number. If disconnect runs again before the account
        // check returns, the numbers differ and no event stream is opened.
        final int session = streamSession;
        executor.execute(() -> {
            try {
                // This is a blocking GET on the pool thread. A failure throws IOException and
                // lands in the catch below.
                JsonNode account = mapper.readTree(HttpClient.getInstance().get(LichessUtil.getBaseUrl() + "api/account", accessToken));
                // The id is stored for onEvent, which ignores challenges whose challenger id
                // matches it.
                lichessUserId = account.path("id").asText();
                mainHandler.post(() -> {
                    if (impAction != null) impAction.onTokenCreated();
                    if (botListener != null) botListener.onProfileReceived();
                });
                // Locking on the manager, the same monitor disconnect holds, makes the session
                // check and the stream assignment one step. A disconnect therefore cannot slip
                // between them and leave behind a stream it never cancels.
                synchronized (this) {
                    if (session != streamSession) return;
                    eventStream = executor.submit(() -> {
                        try {
                            // The manager itself is the listener, and the STREAM_EVENT tag makes
                            // onStreamResponse route each line to onEvent.
                            HttpClient.getInstance().stream(LichessUtil.getBaseUrl() + "api/stream/event", accessToken, this, LichessClient.ACTIONS.STREAM_EVENT);
                        } catch (IOException e) {
                            onStreamError(e.getMessage(), LichessClient.ACTIONS.STREAM_EVENT);
                        }
                    });
                }
            } catch (IOException e) {
                // 401: the token has run out; anything else (offline) keeps it for the next start.
                if (String.valueOf(e.getMessage()).contains("code=401"))
                    mainHandler.post(() -> {
                        if (impAction != null) impAction.onTokenExpired();
                    });
            }
        });
    }

    /**
     * This requests a new token with the refresh grant. On success, onStreamResponse saves both
     * tokens and restarts through initLcc; on failure, onStreamError calls onTokenCreationFailed.
     */
    public void refreshAccessToken(String clientId, String clientSecret, String refreshToken) {
        final HashMap<String, String> params = new HashMap<>();
        params.put("grant_type", "refresh_token");
        params.put("refresh_token", refreshToken);
        params.put("client_id", clientId);
        params.put("client_secret", clientSecret);
        post("api/token", params, LichessClient.ACTIONS.REFRESH_TOKEN);
    }

    /** Stops following the account's events and the followed game. */
    public synchronized void disconnect() {
        // Raising the session first marks any account check still in flight in initLcc as stale,
        // so it will not open a new event stream.
        streamSession++;
        // cancel(true) interrupts the stream threads. The fields are cleared so a later streamGame
        // or initLcc starts from nothing.
        if (eventStream != null)
            eventStream.cancel(true);
        eventStream = null;
        if (gameStream != null)
            gameStream.cancel(true);
        gameStream = null;
    }

    public void signout(Context context) {
        disconnect();
        // The in-memory token is cleared after the streams stop, and then the stored copy is
        // removed.
        accessToken = null;
        LichessUtil.removeLichessToken(context);
    }

    /** The bots online now (blocking); null when lichess cannot be reached. */
    public List<BotItem> getOnlineBots() {
        try {
            // This reads the stored token rather than accessToken, so it does not depend on
            // initLcc having run.
            String lines = HttpClient.getInstance().get(LichessUtil.getBaseUrl() + "api/bot/online?nb=50",
                    LichessUtil.getAccessTokenFromPreference(MyApplication.instance));
            List<BotItem> bots = new ArrayList<>();
            // The reply holds one JSON bot per line. Blank lines, such as a trailing one, are
            // skipped.
            for (String line : lines.split("\n")) {
                if (line.trim().isEmpty()) continue;
                JsonNode bot = mapper.readTree(line);
                // Missing fields fall back through path(): an absent bio gives an empty string,
                // and an absent blitz rating gives 0.
                bots.add(new BotItem(bot.path("id").asText(), bot.path("username").asText(),
                        bot.path("profile").path("bio").asText(""), bot.path("perfs").path("blitz").path("rating").asInt()));
            }
            return bots;
        } catch (IOException e) {
            // Jackson's parse errors are IOExceptions as well, so a single malformed line also
            // makes the whole result null.
            return null;
        }
    }

    /**
     * Challenges a lichess user (a bot) with the settings of the game settings dialog: color 0
     * white, 1 black, else random; time in minutes (seconds per move) plus increment seconds.
     */
    public void createChallenge(Player player, Player opponent, AppCompatActivity activity, int color, int time, int increment,
                                boolean perMove, boolean timed, boolean rated, int subType, Integer minRating, Integer maxRating) {
        // These are stored so that the CREATE_CHALLENGE reply and later events can build their
        // Challenge with this player, opponent and clock.
        this.player = player;
        this.opponent = opponent;
        // A null clock means an untimed challenge, and the request then carries only rated and the
        // side.
        challengeClock = ChallengeHelper.getClockConfig(time, increment, perMove, timed);
        // For example, color 0 gives "white", 1 gives "black", and 2 or any other value gives
        // "random".
        String side = color == 0 ? "white" : color == 1 ? "black" : "random";
        ChallengeRequest request = challengeClock == null ? new ChallengeRequest(rated, side)
                : new ChallengeRequest(rated, side, (int) (challengeClock.getBasetime() / 1000), increment);
        // Jackson turns the request object into string form fields for the POST body.
        HashMap<String, String> params = mapper.convertValue(request, new TypeReference<HashMap<String, String>>() {});
        // The opponent's player id serves as the lichess user id in the URL.
        post("api/challenge/" + opponent.getPlayerId(), params, LichessClient.ACTIONS.CREATE_CHALLENGE);
    }

    /** Follows a game on the Board API: its states go to the listener's onLichessGameState. */
    public void streamGame(final String gameId) {
        // Only one game is followed at a time, so any earlier game stream is cancelled first.
        if (gameStream != null)
            gameStream.cancel(true);
        gameStream = executor.submit(() -> {
            try {
                // The request uses the accessToken field set by initLcc. Lines come back tagged
                // GAME_STREAM and so go to onEvent.
                HttpClient.getInstance().stream(LichessUtil.getBaseUrl() + "api/board/game/stream/" + gameId, accessToken, this, LichessClient.ACTIONS.GAME_STREAM);
            } catch (IOException e) {
                onStreamError(e.getMessage(), LichessClient.ACTIONS.GAME_STREAM);
            }
        });
    }

    /** Plays the user's move ("e2e4", "e7e8q") in the game. */
    public void sendMove(String gameId, String move) {
        // Replies tagged SEND_MOVE are parsed and then ignored, and onStreamError gives no
        // callback for them either.
        post("api/board/game/" + gameId + "/move/" + move, new HashMap<>(), LichessClient.ACTIONS.SEND_MOVE);
    }

    /** Chat lines of the followed game go to this listener (on the main thread). */
    public void setChatListener(com.selmetec.lichess.chat.IChatListener chatListener) {
        chatClient.setChatListener(chatListener);
    }

    /** Resigns the user's game. */
    public void resign(String gameId) {
        // This is tagged SEND_MOVE as well, so neither its reply nor its failure produces a
        // callback.
        post("api/board/game/" + gameId + "/resign", new HashMap<>(), LichessClient.ACTIONS.SEND_MOVE);
    }

    /** Offers a draw in the user's game (or takes the one offered). */
    public void offerDraw(String gameId) {
        post("api/board/game/" + gameId + "/draw/yes", new HashMap<>(), LichessClient.ACTIONS.SEND_MOVE);
    }

    private void post(final String path, final HashMap<String, String> params, final LichessClient.ACTIONS action) {
        // The request runs on a pool thread. A transport failure is reported through onStreamError
        // with the same tag, so callers learn the outcome only through the listeners.
        executor.execute(() -> {
            try {
                HttpClient.getInstance().post(LichessUtil.getBaseUrl() + path, accessToken, this, action, params);
            } catch (IOException e) {
                onStreamError(e.getMessage(), action);
            }
        });
    }

    @Override
    public void onStreamResponse(String response, LichessClient.ACTIONS action) {
        try {
            // Every reply is parsed as JSON first, so a body that is not JSON goes to
            // onStreamError under its action.
            JsonNode node = mapper.readTree(response);
            if (action == LichessClient.ACTIONS.REFRESH_TOKEN) {
                // Both new tokens are saved before initLcc restarts the connection with the new
                // access token.
                LichessUtil.saveTokens(MyApplication.instance, node.path("access_token").asText(), node.path("refresh_token").asText());
                initLcc(node.path("access_token").asText());
            } else if (action == LichessClient.ACTIONS.CREATE_CHALLENGE) {
                // The reply is the created challenge. The user counts as white when its color
                // field reads "white", and it reaches the listener with status 0, still waiting.
                com.selmetec.lichess.challenge.models.Challenge sent = mapper.treeToValue(node, com.selmetec.lichess.challenge.models.Challenge.class);
                // A bot may have started the game before this reply came.
                if (!sent.getId().equals(startedGameId))
                    notifyChallenge(toChallenge(sent.getId(), "white".equals(sent.getColor()), opponent, 0));
            } else if (action != LichessClient.ACTIONS.SEND_MOVE) {
                // The remaining tags, STREAM_EVENT, GAME_STREAM and CREATE_TOKEN, are all treated
                // as stream events.
                onEvent(node);
            }
        } catch (IOException e) {
            onStreamError(e.getMessage(), action);
        }
    }

    private void onEvent(JsonNode event) throws IOException {
        // A missing type gives an empty string. That matches none of the named types, so such an
        // event is dropped unless the chat handler claims it.
        String type = event.path("type").asText();
        if (type.equals(ResponseVO.RESPONSE_TYPE.gameStart.name())) {
            JsonNode game = event.path("game");
            // The id is remembered so that a CREATE_CHALLENGE reply arriving after this event does
            // not announce the same game again.
            startedGameId = game.path("gameId").asText();
            Player other = new Player().setPlayerId(game.path("opponent").path("id").asText())
                    .setUserName(game.path("opponent").path("username").asText())
                    .setDisplayName(game.path("opponent").path("username").asText());
            other.setUserType(3);
            // Status 2 marks the game as in progress. When the event carries no fen, the position
            // falls back to START_FEN on the next line.
            Challenge challenge = toChallenge(startedGameId, "white".equals(game.path("color").asText()), other, 2);
            challenge.getGameState().setFen(game.path("fen").asText(ChallengeHelper.START_FEN));
            notifyChallenge(challenge);
        } else if (type.equals(ResponseVO.RESPONSE_TYPE.challenge.name())) {
            // The user's side is the opposite of the challenger's color. A challenger playing
            // white makes userWhite false, while "black" or "random" makes it true.
            com.selmetec.lichess.challenge.models.Challenge received = mapper.treeToValue(event.path("challenge"), com.selmetec.lichess.challenge.models.Challenge.class);
            // The user's own challenges come back here too; only those of others are news.
            if (!received.getChallenger().getId().equals(lichessUserId)) {
                Player challenger = new Player().setPlayerId(received.getChallenger().getId())
                        .setUserName(received.getChallenger().getName()).setDisplayName(received.getChallenger().getName());
                final Challenge challenge = toChallenge(received.getId(), !"white".equals(received.getColor()), challenger, 0);
                // toChallenge put the user in p1. Here the challenger becomes p1 and the user p2.
                challenge.setP1(challenger);
                challenge.setP2(player);
                // Incoming challenges go to impAction's notification, not to the game listener.
                mainHandler.post(() -> {
                    if (impAction != null) impAction.showNotif(challenge);
                });
            }
        } else if (type.equals(ResponseVO.RESPONSE_TYPE.gameFull.name()) || type.equals(ResponseVO.RESPONSE_TYPE.gameState.name())) {
            // gameFull nests the state under "state", while a gameState event is the state itself,
            // so toGameState gets the same shape from both.
            final GameState gameState = toGameState(type.equals(ResponseVO.RESPONSE_TYPE.gameFull.name()) ? event.path("state") : event);
            mainHandler.post(() -> {
                if (listener != null) listener.onLichessGameState(gameState);
            });
        } else if (chatHandler.canHandle(event)) {
            // This is checked only after the game-state types, and the chat handler runs on the
            // main thread.
            mainHandler.post(() -> chatHandler.handleResponse(event, LichessClient.ACTIONS.GAME_STREAM));
        } else if (type.equals(ResponseVO.RESPONSE_TYPE.challengeDeclined.name()) || type.equals(ResponseVO.RESPONSE_TYPE.challengeCanceled.name())) {
            // The event type, challengeDeclined or challengeCanceled, is passed as the error text
            // with the STREAM_EVENT tag.
            mainHandler.post(() -> {
                if (listener != null) listener.onLichessChallengeCancel(LichessClient.ACTIONS.STREAM_EVENT, type);
            });
        }
    }

    /** A game's state: the position after its moves ("e2e4 e7e5"), the clocks, the result once it is over. */
    private static GameState toGameState(JsonNode state) {
        // Each update builds a fresh state for color 0 with status 2 and replays the whole move
        // list from the start position.
        GameState gameState = ChallengeHelper.prepareGameState(0);
        gameState.setStatus(2);
        Position position = new Position(ChallengeHelper.START_FEN, false);
        // An empty moves field gives one empty string, which the length check skips. For example,
        // "e2e4 e7e5" replays two moves.
        for (String uci : state.path("moves").asText().split(" ")) {
            if (uci.length() < 4) continue;
            // A fifth character names the promotion piece, so "e7e8q" has its 'q' upper-cased and
            // turned into the queen constant.
            int promo = uci.length() > 4 ? Chess.charToPiece(Character.toUpperCase(uci.charAt(4))) : Chess.NO_PIECE;
            try {
                // A move that cannot be played throws, which ends the replay and keeps the
                // position reached so far.
                position.doMove(position.getMove(Chess.strToSqi(uci.substring(0, 2)), Chess.strToSqi(uci.substring(2, 4)), promo));
            } catch (IllegalMoveException e) {
                break;
            }
        }
        gameState.setFen(position.getFEN());
        // The clocks are listed white first, then black, and missing values read as 0.
        gameState.setClocks(Arrays.asList(state.path("wtime").asLong(), state.path("btime").asLong()));
        String winner = state.path("winner").asText("");
        String status = state.path("status").asText();
        // A result is set only for a winner or a draw or stalemate status. For example, winner
        // "black" gives RES_BLACK_WINS, and status "draw" with no winner gives RES_DRAW.
        if (!winner.isEmpty() || status.equals("draw") || status.equals("stalemate"))
            gameState.setResult(winner.equals("white") ? Chess.RES_WHITE_WINS : winner.equals("black") ? Chess.RES_BLACK_WINS : Chess.RES_DRAW);
        return gameState;
    }

    /** The user (p1) against a lichess player; status 0 is a challenge still waiting, 2 a game on. */
    private Challenge toChallenge(String id, boolean userWhite, Player other, int status) {
        // The user is p1 and the lichess player is p2. color and isWhite both follow userWhite, as
        // 0 and 1 for white or 1 and 0 for black.
        Challenge challenge = new Challenge();
        challenge.setChallengeId(id);
        challenge.setChallengeType(LICHESS_CHALLENGE);
        challenge.setP1(player);
        challenge.setP2(other);
        challenge.setColor(userWhite ? 0 : 1);
        challenge.setIsWhite(userWhite ? 1 : 0);
        challenge.setChallengeCreateDate(System.currentTimeMillis());
        // This uses the clock of the last challenge sent, whoever started the game.
        challenge.setClock(challengeClock);
        GameState gameState = ChallengeHelper.prepareGameState(challenge.getColor());
        gameState.setStatus(status);
        challenge.setGameState(gameState);
        return challenge;
    }

    private void notifyChallenge(final Challenge challenge) {
        // The callback is posted to the main thread and dropped if no listener is set when it
        // runs.
        mainHandler.post(() -> {
            if (listener != null) listener.onLichessChallengeReceived(challenge);
        });
    }

    /** A failed refresh loses the token; a failed challenge is cancelled. An ended event stream says nothing. */
    @Override
    public void onStreamError(final String message, final LichessClient.ACTIONS action) {
        // Failures tagged GAME_STREAM, SEND_MOVE or CREATE_TOKEN are dropped here as well.
        mainHandler.post(() -> {
            if (action == LichessClient.ACTIONS.REFRESH_TOKEN) {
                if (impAction != null) impAction.onTokenCreationFailed();
            } else if (action == LichessClient.ACTIONS.CREATE_CHALLENGE) {
                if (listener != null) listener.onLichessChallengeCancel(action, message);
            }
        });
    }
}
