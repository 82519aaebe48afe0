/*
 * Fills the after-game screen from a finished game's summary and its per-ply analysis, turns
 * button taps into view calls, event logging and background tasks, and drives the board's
 * automatic reset over local broadcasts. bindActivity must be called first: it stores the context
 * and activity, loads the player and pushes the summary to the view. Once registerReceiver is
 * called, board replies reach dataReceiver. OK replies advance resetCount, which first starts the
 * reset task and later marks the reset done. Long reset commands go out one chunk per board reply.
 * finishGame uploads the error log and, if a reset ran, records its timing.
 */
package com.dorvinex.chessapp.ui.aftergame;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.valledor.chess.R;
import com.dorvinex.chessapp.MyApplication;
import com.dorvinex.chessapp.async.AppVersionTask;
import com.dorvinex.chessapp.async.ErrorLogUploadTask;
import com.dorvinex.chessapp.ble.dfu.BleDeviceManager;
import com.dorvinex.chessapp.ble.dfu.BoardUtil;
import com.dorvinex.chessapp.helper.ChallengeHelper;
import com.dorvinex.chessapp.helper.GameStatsRecorder;
import com.dorvinex.chessapp.pojo.GameOverPojo;
import com.dorvinex.chessapp.pojo.LocalChallenge;
import com.dorvinex.chessapp.pojo.LocalPlayer;
import com.dorvinex.chessapp.pojo.User;
import com.dorvinex.chessapp.ui.MainActivity;
import com.dorvinex.chessapp.util.AppUtils;
import com.dorvinex.chessapp.util.ChallengeConstants;
import com.dorvinex.chessapp.util.ChallengeNavigator;
import com.dorvinex.chessapp.util.ResultMessages;
import com.dorvinex.chessmoves.model.Challenge;
import com.dorvinex.chessmoves.model.Player;
import com.selmetec.analysis.AnalysisObj;
import com.selmetec.async.FavoriteGameAsync;
import com.selmetec.ble.commands.BoardCommand;
import com.selmetec.chatgpt.ChatGptQuestion;
import com.selmetec.chesscom.live.ChessComSession;
import com.selmetec.intro.productstatus.ConfigResponse;
import com.selmetec.profile.ProfileDataLoader;
import com.selmetec.util.AnalysisService;
import com.squareoffnow.selmetec.model.AuthRequest;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import org.json.JSONObject;

public class AfterGamePresenter implements ProfileDataLoader.Callback {

    private final AfterGameView view;
    private final GameOverPojo gameOver;
    private final ArrayList<AnalysisObj> analysis;
    private final MyApplication app;
    private static final String TAG = "f";
    private Player player;
    private Context context;


    /**
     * Counts both OK replies and reset starts, and signalBoardOk branches on its value, so any new
     * increment shifts when the reset is treated as done.
     */
    private int resetCount = 0;
    /**
     * Set only when the user asks for a reset, and checked by signalBoardOk so that an OK arriving
     * earlier does not start the reset on its own.
     */
    private boolean boardReady;
    private boolean autoresetEnabled;
    private long autoresetStartTime;
    private long autoresetDuration = 0;
    private long endTime = 0;
    private boolean receiverPaused;
    private boolean okReceived;
    private boolean isFavourite;
    private boolean resetDone;
    private boolean analyseRequested;
    private AppCompatActivity activity;

    /**
     * Reset command pieces still waiting to be sent; each board reply while this is non-empty
     * sends the next one.
     */
    private Queue<String> pendingChunks;

    HashMap<String, Object> extras = new HashMap<>();
    com.selmetec.stats.AutoresetStats.Builder statsBuilder = com.selmetec.stats.AutoresetStats.newBuilder();
    /**
     * Chooses the route from gameOver.isReadyToreset: once a reset is under way, replies go
     * through sendMoveData so they can release queued chunks. Before that, they go straight to the
     * OK handling.
     */
    BroadcastReceiver dataReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();
            switch (action) {
                case "on.move.action", "com.nordicsemi.nrfUART.ACTION_DATA_AVAILABLE" -> {

                    final String data = intent.getStringExtra("com.nordicsemi.nrfUART.EXTRA_DATA");
                    if (data != null) {
                        String trim = data.trim();

                        if (gameOver.isReadyToreset) {
                            sendMoveData(trim);
                        } else {

                            handleIncomingData(trim);
                        }

                    }
                }

            }

        }
    };

    /**
     * Only stores its arguments; context, activity and player stay null until bindActivity runs.
     */
    AfterGamePresenter(AfterGameView view,
                      GameOverPojo gameOver,
                      ArrayList<AnalysisObj> analysis,
                      MyApplication app) {
        this.view = view;
        this.gameOver = gameOver;
        this.analysis = analysis;
        this.app = app;
    }

    private void saveGameOverAction(String action, Context context) {
        AppUtils.log(action);
        AppUtils.logEvent(context, "gameover", action);
    }


    /**
     * Starts the reset task only if an OK reply has already marked the game ready. Otherwise it
     * just sets boardReady, and signalBoardOk starts the task when the first OK arrives.
     */
    private void triggerAutoreset() {
        view.stopBoardAnimation();
        boardReady = true;
        if (BleDeviceManager.getInstance() != null &&
                gameOver.isReadyToreset) {
            resetCount++;
            new BackgroundTask(0).execute();
        }
    }

    /**
     * Sends the next queued chunk, or passes the data on once the queue is empty. Every chunk gets
     * a "?" prefix. Only the last chunk gets the closing "*", so with 1200 characters the
     * chunks are 500 "?", 500 "?" and 200 "?…*".
     */
    private void sendMoveData(String data) {
        // A reply that arrives while chunks remain is used only as the cue to send the next chunk
        // and is not checked for OK. The reply after the last chunk goes to handleIncomingData.
        if (pendingChunks != null && !pendingChunks.isEmpty()) {
            String chunk = pendingChunks.remove();
            if (pendingChunks.isEmpty())
                chunk = "?" + chunk + "*";
            else
                chunk = "?" + chunk;
            // Chunks travel in the second command slot with an empty first slot.
            BoardCommand.selectCommandForVersion(MainActivity.defaultLabel).sendAutoresetCommand("", chunk);
        } else {
            // fallback to original handler
            handleIncomingData(data);
        }
    }

    /**
     * Does nothing unless executeAutoreset ran. Duration is whole seconds, for example start
     * 10,000 ms and end 55,500 ms give 45. If the reset never finished, endTime stays 0 and the
     * logged duration stays 0.
     */
    private void recordAutoresetStats(Context context) {
        if (autoresetEnabled) {

            if (endTime != 0) {
                autoresetDuration = (endTime - autoresetStartTime) / 1000;
            }
            statsBuilder.setStartTime(autoresetStartTime);
            statsBuilder.setEndTime(endTime);
            statsBuilder.setAutoreset(1);
            statsBuilder.setChallengeId(gameOver.challengeId);
            statsBuilder.setFromP1(gameOver.isFromP1 ? 1 : 0);
            statsBuilder.setGameType(gameOver.gametype);

            new GameStatsRecorder(gameOver.mode).record(statsBuilder.build(), context);
            HashMap<String, Object> hashMap = new HashMap<>();
            hashMap.put("Time", autoresetDuration);
            // The event is logged with the context stored by bindActivity, while the stats use the
            // passed-in context.
            AppUtils.logEventParams(this.context, "Autoreset", hashMap);
        }
    }

    private void sendAnalytics(Context context) {
        new ErrorLogUploadTask(context).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Modes 6 and 8 always show the completed end state; modes 7 and 15 use the game's own
     * isCompleted flag.
     */
    private void updateActionButtons() {
        switch (gameOver.mode) {
            case 6:
            case 8:
                view.showEndState(gameOver.result, true);
                break;
            case 7:
            case 15:
                view.showEndState(gameOver.result, gameOver.isCompleted);
                break;
            default:
                view.showDefaultEnd();
                break;
        }
    }

    private void loadPlayerAndCoins() {
        player = AppUtils.getPlayer(context);

        int endCoinsCount = gameOver.coinCount;
        view.showCoins(endCoinsCount);


    }

    private void sendFavourite(boolean isFavourite) {
        int dir = isFavourite ? 1 : 2;

        new FavoriteGameAsync(gameOver.challengeId, gameOver.isFromP1, dir).execute();
    }

    private void showLevel() {
        if (gameOver.level > 0) {
            view.showLevelBadge(gameOver.level);
        }
    }

    private void markResetReady() {
        gameOver.isReadyToreset = true;
    }

    /**
     * The analysis list holds one entry per ply, so white's moves sit at even indexes and black's
     * at odd ones. Only the user's side is scanned, counting moveQuality -2 or -3 and skipping
     * null entries. For example, size 5 with the user playing white checks indexes 0, 2 and 4.
     */
    private void countBlunders() {
        int blunders = 0;
        if (gameOver.isUserWhite) {

            for (int i = 0; i < analysis.size(); ) {
                AnalysisObj item = analysis.get(i);
                if (item != null) {
                    if (item.moveQuality == -2 || item.moveQuality == -3)
                        blunders++;
                }
                i = i + 2;

            }

        } else {


            for (int i = 1; i < analysis.size(); ) {
                AnalysisObj item = analysis.get(i);
                if (item != null) {
                    if (item.moveQuality == -2 || item.moveQuality == -3)
                        blunders++;
                }
                i = i + 2;

            }
        }

        view.showBlunderCount(blunders);

    }

    /**
     * Minutes and seconds are not zero-padded: 65,000 ms gives 65 s and the text "1:5 mins".
     */
    private void showTimeTaken() {


        long timeTaken = gameOver.timeTaken;
        long timeTakenInSec = timeTaken / 1000;
        String timeText = timeTakenInSec / 60 + ":" + timeTakenInSec % 60 + " mins";

        view.showTimeText(timeText);
    }

    /**
     * Modes 6, 7, 8 and 15 get the no-play layout. Other modes get player cards, flagged live for
     * modes 2, 5, 10, 14 and 16. The stats tab check runs after the switch whatever the mode.
     */
    private void showPlayers() {
        switch (gameOver.mode) {
            case 7:
            case 6:
            case 8:
            case 15:
                view.showNoPlayYet(gameOver.whitePlayer, gameOver.blackPlayer);
                break;
            default:
                boolean isLive = gameOver.mode == 2
                        || gameOver.mode == 5
                        || gameOver.mode == 10
                        || gameOver.mode == 14
                        || gameOver.mode == 16;
                view.showPlayerCards(gameOver.whitePlayer, gameOver.blackPlayer, isLive);
                if (gameOver.mode == 6 || gameOver.mode == 11
                        || gameOver.gametype == 7) {
                    view.showRematchFooter();
                }
                break;
        }
        if (gameOver.mode == 12
                || gameOver.gamesubType == ChallengeConstants.POSITION_SUBTYPE) {
            view.showStatsTab();
        }
    }

    /**
     * The draw check on result comes before the abort check on userResult, so a drawn game shows
     * the draw text even when userResult is 99 or 3. The value named color is a string resource
     * id.
     */
    private void showResult() {
        boolean isWin = gameOver.userResult == 1;
        int color = (isWin) ? R.string.game_won_expression : R.string.game_loss_expression;

        if (gameOver.result == 1) {
            color = R.string.game_draw_expression;

        } else if (gameOver.userResult == 99 || gameOver.userResult == 3) {
            color = R.string.aborted;
        }

        view.showResultText(isWin, gameOver.result, gameOver.userResult, color);

    }


    /**
     * Skips gametype 7. It picks the user's rating and the opponent's by the user's colour and
     * shows the text only for a non-zero result, signed: 5 becomes "+5" and -3 stays "-3".
     */
    private void showLeaguePoints() {
        if (gameOver.gametype == 7)
            return;
        com.squareoffcommon.appconstant.GamePlatform gameType = resolveGameType();
        int level = gameOver.level;
        int elo = gameOver.isUserWhite ? gameOver.whitePlayer.elo : gameOver.blackPlayer.elo;
        int oppElo = gameOver.isUserWhite ? gameOver.blackPlayer.elo : gameOver.whitePlayer.elo;
        int result = gameOver.result;
        int subResult = gameOver.subResult;
        boolean isUserWhite = gameOver.isUserWhite;
        int lastPly = gameOver.lastPly;
        int leagueCoins = calculateLeaguePoints(gameType, level, elo, oppElo, result, subResult,
                isUserWhite, lastPly);
        if (leagueCoins != 0) {
            String coins = (leagueCoins > 0) ? "+" + leagueCoins : String.valueOf(leagueCoins);
            String text = context.getString(R.string.league_points, coins);
            view.showLeaguePointsText(text);
        }
    }

    /**
     * The rematch opponent is whoever played the other colour. Modes not listed only log the tap.
     */
    void rematch() {

        saveGameOverAction("rematch", context);
        LocalPlayer lp = gameOver.isUserWhite ? gameOver.blackPlayer : gameOver.whitePlayer;
        Player rematchPlayer = ChallengeNavigator.toPlayer(lp);
        switch (gameOver.mode) {
            case 2:
            case 10:
            case 14:
                view.rematchWith(rematchPlayer);
                break;
            case 5:
                view.rematchWithPlayer(rematchPlayer);
                break;
            case 1:
                view.startRematchEngine();
                break;
            case 11:
                view.startRematchComputer();
                break;
            case 16:
                view.startRematchLive();
                break;
        }

    }

    /**
     * "12-OK*" matches anywhere in the text, while "OK" and "12-OK" must be the whole text, in any
     * case. The last branch compares with the lowercased literal, so only the exact text "15-ok*"
     * matches there.
     */
    private void handleIncomingData(String data) {
        if (data != null) {

            if (data.contains("12-OK*")) {
                signalBoardOk();
            } else if ("OK".equalsIgnoreCase(data) || "12-OK".equalsIgnoreCase(data)) {
                signalBoardOk();
            } else if (("15-OK*".toLowerCase()).equals(data)) {
                view.showPostGameDialog();
                resetDone = true;
                app.boardResetDone = true;
            }
        }

    }


    /**
     * With a reset requested, the first OK starts the reset task and a later one finishes it.
     * Trace with the OK arriving first: count 1 and boardReady false only mark the game ready. The
     * button then raises the count to 2 and starts the task, and the slow path raises it to 3. The
     * next OK makes it 4, which is above 1, so the reset is done.
     */
    private void signalBoardOk() {
        resetCount++;
        okReceived = true;
        if (resetCount == 1 && boardReady) {
            this.markResetReady();
            new BackgroundTask(0).execute();

        } else if (resetCount > 1 && boardReady) {
            resetDone = true;
            app.boardResetDone = true;
            BoardCommand.selectCommandForVersion(MainActivity.defaultLabel).sendAction(BoardCommand.BoardAction.connected);
            endTime = System.currentTimeMillis();
            view.showPostGameDialog();

        } else {
            this.markResetReady();
        }
    }


    /**
     * Runs on the background task thread. Fast-reset boards get both command halves from
     * FastAutoReset. On the Gksx kind, a second half longer than 500 characters is queued and only
     * the first chunk is sent here; the null argument is never read because the queue already
     * holds at least two chunks.
     */
    private void executeAutoreset() {
        AppUtils.log("GOV executeAutoreset");
        autoresetEnabled = true;
        autoresetStartTime = System.currentTimeMillis();
        AppUtils.log("GOV fen to auto reset = " + gameOver.fen);
        if (BoardUtil.isSwapNeoOrGksx(BleDeviceManager.getInstance().connectedDevice)) {
            com.selmetec.java.autoreset.FastAutoReset fastAutoReset = new com.selmetec.java.autoreset.FastAutoReset();

            List<List<com.selmetec.java.autoreset.AutoReset.Move>> moves = fastAutoReset.computeResetMoves(gameOver.fen);
            String islandOne = fastAutoReset.buildIslandOne(moves);
            String islandTwo = fastAutoReset.buildIslandTwo(moves);
            if (BoardUtil.isGksx(BleDeviceManager.getInstance().connectedDevice)) {
                if (islandTwo.length() > 500) {
                    // long commands go to the board in 500-character chunks
                    pendingChunks = splitIntoChunks(islandTwo, 500);
                    sendMoveData(null);
                } else {
                    BoardCommand.selectCommandForVersion(MainActivity.defaultLabel).sendAutoresetCommand(islandOne, islandTwo);

                }
            } else {
                BoardCommand.selectCommandForVersion(MainActivity.defaultLabel).sendAutoresetCommand(islandOne, islandTwo);

            }
        } else {
            // The slow path counts itself as a reset step and sends nothing when no moves can be
            // computed for the position.
            resetCount++;
            com.selmetec.java.autoreset.AutoReset autoReset = new com.selmetec.java.autoreset.AutoReset();
            List<List<com.selmetec.java.autoreset.AutoReset.Move>> moves = autoReset.computeResetMoves(gameOver.fen);
            if (moves != null) {
                String islandOne = autoReset.buildIslandOne(moves);
                String islandTwo = autoReset.buildIslandTwo(moves);
                BoardCommand.selectCommandForVersion(MainActivity.defaultLabel).sendAutoresetCommand(islandOne, islandTwo);

                Log.d(TAG, "executeAutoreset: Done time = " + System.currentTimeMillis());
            }

        }

    }


    /**
     * Codes with no case, including 0, map to AI.
     */
    private com.squareoffcommon.appconstant.GamePlatform resolveGameType() {
        com.squareoffcommon.appconstant.GamePlatform gameType = com.squareoffcommon.appconstant.GamePlatform.AI;
        switch (gameOver.gametype) {
            case 1 -> gameType = com.squareoffcommon.appconstant.GamePlatform.SQUARE_OFF;
            case 2 -> gameType = com.squareoffcommon.appconstant.GamePlatform.CHESS_COM;
            case 5 -> gameType = com.squareoffcommon.appconstant.GamePlatform.LICHESS;
            case 4 -> gameType = com.squareoffcommon.appconstant.GamePlatform.SHARED;
            case 3 -> gameType = com.squareoffcommon.appconstant.GamePlatform.LIVE_STREAM;
        }
        return gameType;
    }

    int calculateLeaguePoints(com.squareoffcommon.appconstant.GamePlatform gameType, int level, int elo, int oppElo, int result, int subResult, boolean isUserWhite, int lastPlyNo) {
        return com.squareoffcommon.logic.LeaguePoints.INSTANCE.calculate(gameType,
                level,
                elo,
                oppElo,
                result,
                subResult,
                isUserWhite,
                lastPlyNo
        );
    }

    /**
     * Math.random() is in [0, 1), so scaling by the array length and truncating always gives a
     * valid index: 0.73 with 4 messages picks index 2. A prevResult of -1 chooses among loss lists
     * by result 120, aborted messages by result 99, or general losses. Any prevResult other than
     * -1, 1 or 0 returns game_aborted.
     */
    public int pickRandomMessage(int result, int prevResult) {
        double random = Math.random();
        int message = R.string.game_aborted;
        if (prevResult == -1) {
            if (result == 120) {
                message = ResultMessages.lossMessages120[(int) (random * ResultMessages.lossMessages120.length)];
            } else if (result == 99) {
                message = ResultMessages.abortedMessages[(int) (random * ResultMessages.abortedMessages.length)];
            } else {
                message = ResultMessages.lossMessages[(int) (random * ResultMessages.lossMessages.length)];
            }
        } else if (prevResult == 1) {
            message = ResultMessages.winMessages[(int) (random * ResultMessages.winMessages.length)];

        } else if (prevResult == 0) {
            message = ResultMessages.drawMessages[(int) (random * ResultMessages.drawMessages.length)];

        }
        return message;

    }

    /**
     * Returns 5 by default and straight away for modes 7 and 15; a verified draw gives 4 and
     * subResult 99 gives 6. For black, the ratio is flipped before the same thresholds apply.
     * Since all comparisons are strict, values of exactly 0.2, 0.4, 0.6 or 0.8 stay at 5. Example:
     * black, subResult 1, ratio 0.3 gives 0.7 and so category 1.
     */
    public int computeResultCategory(int subResult, float ratio, boolean isUserWhite, boolean isVdraw) {

        int resultId = 5;
        if (gameOver.mode == 15 || gameOver.mode == 7) {
            return resultId;
        }
        if (isVdraw)
            return 4;

        if (99 == subResult) {
            return 6;
        }
        float good_move = ratio;

        if (isUserWhite) {

            if (1 == subResult) {
                if (good_move > 0.8f) {
                    resultId = 0;
                } else if (good_move > 0.6f && good_move < 0.8f) {
                    resultId = 1;
                }
            } else if (-1 == subResult) {
                if (good_move < 0.2f) {
                    resultId = 2;
                } else if (good_move > 0.2f && good_move < 0.4f) {
                    resultId = 3;
                }
            }

        } else {
            good_move = 1 - good_move;
            if (1 == subResult) {
                if (good_move > 0.8f) {
                    resultId = 0;
                } else if (good_move > 0.6f && good_move < 0.8f) {
                    resultId = 1;
                }
            } else if (-1 == subResult) {
                if (good_move < 0.2f) {
                    resultId = 2;
                } else if (good_move > 0.2f && good_move < 0.4f) {
                    resultId = 3;
                }
            }


        }

        return resultId;
    }

    /**
     * Counts entries whose evaluation is above zero across all plies, both sides included: 3 of 4
     * gives 0.75. An empty list gives 0.
     */
    protected float getGoodMoveRatio() {
        float count = 0;

        if (analysis.size() > 0) {
            for (int i = 0; i < analysis.size(); i++) {
                AnalysisObj analysisObj = analysis.get(i);
                if (analysisObj.evaluation > 0) {
                    count++;
                }
            }
            count = count / analysis.size();
        }

        return count;
    }

    private void submitAuthRequest(String feedback, int level, AuthRequest request) {
        // Parameter order must match the casts in BackgroundTask: feedback, level, request. The thread
        // pool keeps this off the serial AsyncTask queue used by the reset task.
        new BackgroundTask(1).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, feedback, level, request);

    }

    /** The built-in coach prompts, for when the "chatgpt.prompts" setting is missing. */
    public static final String backup = "[\n" +
                "  {\n" +
                "    \"key\": \"Game Overview\",\n" +
                "    \"userquetion\": \"Please give me overview of my game\",\n" +
                "    \"prompt\": \"You are a friendly chess coach. I am a novice chess player, review my chess game PGN and share a summary in approx 50-70 words. \\n %s \"\n" +
                "  },\n" +
                "  {\n" +
                "    \"key\": \" Suggest Improvements\",\n" +
                "    \"userquetion\": \"Please suggest me improvement in my game\",\n" +
                "    \"prompt\": \"You are a friendly chess coach. I am a novice chess player, review my chess game PGN and tell me how I can improve my game as a %s side player in approx 50-70 words. \\n %s \"\n" +
                "  },\n" +
                "  {\n" +
                "    \"key\": \"Game Insights\",\n" +
                "    \"userquetion\": \"Share some game Insights\",\n" +
                "    \"prompt\": \"You are a friendly chess coach. I am a novice chess player, review my chess game PGN where I played as %s and give me 1 insight each on my opening, middle and end game in approx 50-70 words. \\n %s \"\n" +
                "  }\n" +
                "]";

    /**
     * A null argument uses the built-in backup. Each array element must have "key", "userquetion"
     * and "prompt" as strings; a missing field makes Gson's get return null and the call on it
     * throws. Malformed JSON, or JSON that is not an array, throws from the parser.
     */
    public List<ChatGptQuestion> parseChatPrompts(String jsonString) {
        List<ChatGptQuestion> prompts = new ArrayList<>();

        jsonString = jsonString == null ? backup : jsonString;
        JsonParser parser = new JsonParser();
        JsonArray jsonArray = parser.parse(jsonString).getAsJsonArray();

        for (JsonElement element : jsonArray) {
            JsonObject obj = element.getAsJsonObject();

            String key = obj.get("key").getAsString();
            String question = obj.get("userquetion").getAsString();
            String prompt = obj.get("prompt").getAsString();
            prompts.add(new ChatGptQuestion(question, key, prompt));
        }

        return prompts;
    }

    /**
     * The loader callbacks are implemented with empty bodies, so these events are ignored here.
     */
    @Override
    public void onChallengesLoaded(List<Challenge> challenges) {

    }

    @Override
    public void onRequestDone() {

    }

    @Override
    public void onCountReceived(Integer integer) {

    }

    @Override
    public void onUserReceived(User user) {

    }

    /**
     * Needs context, activity and player from bindActivity. Missing stored versions are passed as
     * null. Of the server callbacks, only onConfigSuccess acts, and it shows the message only when
     * an update is required and a message exists.
     */
    public void checkProductStatus() {

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);

        String swVersion = sharedPref.getString("version", null);
        String hwVersion = sharedPref.getString("hwversion", null);


        String sn = BoardCommand.selectCommandForVersion(MainActivity.defaultLabel).getSerialNumber();
        new AppVersionTask(context, activity, player, swVersion, hwVersion, sn,
                new AppVersionTask.ServerCallback() {


                    @Override
                    public void goForRegistration() {
                    }

                    @Override
                    public void showFwUpdateDialog(String title, String message) {
                    }

                    @Override
                    public void onConfigSuccess(ConfigResponse configResponse) {

                        if (configResponse != null) {
                            if (configResponse.updateRequired && configResponse.message != null) {
                                view.showProductStatus(configResponse.message);
                            }
                        }
                    }

                    @Override
                    public void onMemberActivationDone(JSONObject response, JSONObject data, String newUserKey) {
                    }
                }).execute();
    }

    /**
     * The reset button does double duty: it starts a reset while one is wanted and not yet done,
     * and after that it exits to a new game. The favourite toggle flips the local flag first, so
     * the server gets 1 when the game becomes a favourite and 2 when it stops being one.
     */
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.rematch -> {
                rematch();

            }
            case R.id.resetboard -> {

                if (gameOver.shouldResetBoard && !resetDone) {
                    saveGameOverAction("autoreset", context);
                    triggerAutoreset();

                } else {
                    saveGameOverAction("GOV Exit", context);
                    saveGameOverAction("exit", context);
                    view.playNewGame();
                }
            }

            case R.id.continuebtn -> {
                saveGameOverAction("continuewatching", context);
                view.continueWatching();

            }

            case R.id.submit -> {
                view.submitReview();
                view.submitFeedback();

            }

            case R.id.playnewgame -> {
                saveGameOverAction("playnewgame", context);
                view.playNewGame();
            }
            case R.id.star1 -> view.setStarRating(1);
            case R.id.star2 -> view.setStarRating(2);
            case R.id.star3 -> view.setStarRating(3);
            case R.id.star4 -> view.setStarRating(4);
            case R.id.star5 -> view.setStarRating(5);
            case R.id.analyzebtn, R.id.analyseview -> {
                analyseRequested = true;
                saveGameOverAction("analyze", context);
                view.openAnalysis();
            }

            case R.id.favicon -> {
                isFavourite = !isFavourite;
                saveGameOverAction("favourite", context);
                sendFavourite(isFavourite);
                view.setFavourite(isFavourite);
            }

        }

    }
    /**
     * Starts from the stored P1 info and overwrites its rating with the rating of the colour the
     * user played.
     */
    public Player buildPlayerInfo() {

        Player p1Info = ChallengeHelper.prepareP1Info(context);

        if(gameOver.isUserWhite) {
            p1Info.setElo(gameOver.whitePlayer.elo);
        } else {
            p1Info.setElo(gameOver.blackPlayer.elo);
        }
        return p1Info;

    }

    /**
     * Type 5 challenges match only while a live client exists, by the client's username or the
     * opponent's id. Types 2, 10, 14 and 16 match by the opponent's id alone.
     */
    public boolean isRematchChallenge(LocalChallenge challenge, Player otherPlayer) {
        if ( ChessComSession.getInstance(context).liveClient != null &&
                challenge.challengeType == 5 &&
                (ChessComSession.getInstance(context).liveClient.getUser().getUsername().equals(challenge.p1.userName) ||
                        challenge.p1.playerId.equals(otherPlayer.getPlayerId()))) {
            return true;
        } else if (challenge.p1.playerId.equals(otherPlayer.getPlayerId()) &&
                ((challenge.challengeType == 2 ||
                        challenge.challengeType == 10 ||
                        challenge.challengeType == 14 ||
                        challenge.challengeType == 16))) {
            return true;
        }
        return false;
    }

    /**
     * True only when each side has more than three entries beyond ±2.0: four and four pass, four
     * and three do not.
     */
    public boolean hasDecisivePositions() {
        boolean result = false;
        int whiteDecisiveCount = 0;
        int blackDecisiveCount = 0;

        for (int i = 0; i < analysis.size(); i++) {
            if (analysis.get(i).evaluation > 2.0f) {
                whiteDecisiveCount++;
            } else if (analysis.get(i).evaluation < -2.0f) {
                blackDecisiveCount++;
            }
        }
        if (whiteDecisiveCount > 3 && blackDecisiveCount > 3) {
            result = true;
        }
        return result;

    }

    /**
     * The order matters: the player must be loaded before checkProductStatus uses it, and context
     * must be set before showLeaguePoints reads a string.
     */
    public void bindActivity(Context context, AppCompatActivity activity) {
        this.context = context;
        this.activity = activity;

        loadPlayerAndCoins();
        showResult();
        view.setResetBoard(gameOver.shouldResetBoard);
        showPlayers();
        showTimeTaken();
        showLevel();
        countBlunders();
        updateActionButtons();
        view.setFavourite(isFavourite);
        showLeaguePoints();
        checkProductStatus();
    }

    public void unregisterReceiver(Context context) {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(dataReceiver);

    }

    /**
     * Must be balanced by unregisterReceiver with a context from the same app, or the receiver
     * stays registered with the broadcast manager.
     */
    public void registerReceiver(Context context) {

        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.nordicsemi.nrfUART.ACTION_DATA_AVAILABLE");
        intentFilter.addAction("on.move.action");
        LocalBroadcastManager.getInstance(context).registerReceiver(dataReceiver, intentFilter);
        this.receiverPaused = false;

    }

    /**
     * Stats are written only if an autoreset ran.
     */
    public void finishGame(Context context) {
        sendAnalytics(context);
        recordAutoresetStats(context);
    }

    /**
     * Type 1 posts the game report from the three parameters in order; any other type runs
     * executeAutoreset. Reset tasks use execute(), the serial AsyncTask queue. An IOException from
     * the report is printed and dropped.
     */
    private class BackgroundTask extends AsyncTask<Object, Object, Void> {
        int taskType;
        public BackgroundTask(int taskType) {
            this.taskType = taskType;
        }

        @Override
        protected Void doInBackground(Object... params) {

            if(1 == taskType) {
                String feedback = (String) params[0];
                int level = (int) params[1];
                AuthRequest request = (AuthRequest) params[2];
                // The OTB flavour of the variant follows whether a board is connected right now.
                GameTypeMapper.GameVariant gameVariant = GameTypeMapper
                        .mapGameType(gameOver.gametype, BleDeviceManager.getInstance().isConnected());

                try {
                    AnalysisService.postGameReport(player.getPlayerId(), gameOver.challengeId,
                            gameVariant.ordinal(), (gameOver.isFromP1) ? 1 : 0, level, feedback, request);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                executeAutoreset();
            }
            return null;
        }
    }

    /**
     * The request arrives through a callback, and only then is the report task queued with it.
     */
    public void requestAuth(final String feedback, final int level) {
       AppUtils.getAuthRequest((request) -> {
            submitAuthRequest(feedback, level, request);
        });

    }

    /**
     * Splits the text into pieces of chunkSize characters, with a shorter last piece: 1200 and 500
     * give 500, 500 and 200. Empty text gives an empty queue, and chunkSize must be positive for
     * the loop to end.
     */
    public Queue<String> splitIntoChunks(String text, int chunkSize) {
        Queue<String> chunks = new LinkedList<>();
        for (int i = 0; i < text.length(); i += chunkSize) {
            int end = Math.min(text.length(), i + chunkSize);
            chunks.add(text.substring(i, end));
        }
        return chunks;
    }

}
