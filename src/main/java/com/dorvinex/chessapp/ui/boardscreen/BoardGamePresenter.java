package com.dorvinex.chessapp.ui.boardscreen;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Splitter;
import com.valledor.chess.R;
import com.mychessapps.enginelib.EngineUtil;
import com.dorvinex.chessapp.MyApplication;
import com.dorvinex.chessapp.ble.dfu.BleDeviceManager;
import com.dorvinex.chessapp.ble.dfu.BoardUtil;
import com.dorvinex.chessapp.ble.dfu.BoardUtils;
import com.dorvinex.chessapp.helper.ApiKeyProvider;
import com.dorvinex.chessapp.helper.BatteryHelper;
import com.dorvinex.chessapp.helper.BoardHelper;
import com.dorvinex.chessapp.helper.BoardHelperFactory;
import com.dorvinex.chessapp.helper.CoinCalculator;
import com.dorvinex.chessapp.helper.OnlineGameHelper;
import com.dorvinex.chessapp.helper.ParkingHelper;
import com.dorvinex.chessapp.helper.PushRegistrar;
import com.dorvinex.chessapp.helper.PuzzleGameHelper;
import com.dorvinex.chessapp.helper.RemoteGameHelper;
import com.dorvinex.chessapp.pojo.GameOverPojo;
import com.dorvinex.chessapp.pojo.GamePlay;
import com.dorvinex.chessapp.pojo.LocalPlayer;
import com.dorvinex.chessapp.pojo.MoveVO;
import com.dorvinex.chessapp.service.ResumeJobIntent;
import com.dorvinex.chessapp.ui.MainActivity;
import com.dorvinex.chessapp.ui.aftergame.GameTypeMapper;
import com.dorvinex.chessapp.util.AppUtils;
import com.dorvinex.chessmoves.model.Player;
import com.dorvinex.common.controller.BoardController;
import com.dorvinex.common.controller.PgnParser;
import com.selmetec.analysis.ThreatAndHintService;
import com.selmetec.analytics.AnalyticsLogger;
import com.selmetec.analytics.AnalyticsParam;
import com.selmetec.ble.commands.BoardCommand;
import com.selmetec.ble.commands.FenBoardManager;
import com.selmetec.ble.commands.ProCommandSender;
import com.selmetec.ble.commands.TextCommandSender;
import com.selmetec.ble.message.ErrorLogger;
import com.selmetec.home.ConnectionState;
import com.selmetec.home.HomeEvent;
import com.selmetec.home.HomeScreenHelper;
import com.selmetec.java.MoveTimeCalculator;
import com.selmetec.java.autoreset.AutoResetModels;
import com.selmetec.java.autoreset.PathEncoder;
import com.selmetec.pojo.GameInfoBase;
import com.selmetec.squareoffpro.BoardDiff;
import com.selmetec.squareoffpro.MoveHelper;
import com.selmetec.squareoffpro.ProBoardManager;
import com.selmetec.stats.StatsTracker;
import com.selmetec.util.BoardStateUtil;
import com.selmetec.wallet.WalletManager;
import com.squareoffnow.wallet.model.Wallet;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import no.nordicsemi.android.support.v18.scanner.ScanResult;

/**
 * Subclasses must supply getTitle, getPgn and isReplayMode; isResumeAllowed, shouldUpdateClocks,
 * isDrawPending, getChallengeType, isTurnIndicatorEnabled, onGameOverHandled, submitGameStats and
 * cleanupGame have defaults they may override. The instance passes itself as the listener to
 * ClockController, BatteryHelper, BoardBroadcastManager, the analysis service and MoveHelper, so
 * those callbacks all read and write the fields below.
 */
public abstract class BoardGamePresenter implements GameEventListener, GameEventListener.ClockListener, BoardCallbacks, BatteryHelper.BatteryListener, ThreatAndHintService.AnalysisListener, WalletManager.WalletListener, CallTimer.Listener, MoveHelper.Listener {
    private static final String TAG = "e";
    /**
     * Reported in the game_complete analytics event; no code in this class changes them.
     */
    public int threatsUsed, hintsUsed, takeBacksUsed;
    /**
     * Set by cleanupGame so that its teardown runs once per game; handleExit then shows the
     * game-over screen, and pending countdown timers stop calling onTimerTick.
     */
    protected boolean gameCleaned;
    public boolean boardMinimized;
    /**
     * The signed-in player from AppUtils.getPlayer, read in attachGamePlay; its id decides which
     * side buildLocalPlayer shows as "you", and it tags the push, wallet and analytics calls.
     */
    Player player;
    /**
     * The first four characters of the last move received from the opponent or engine, waiting to
     * be reproduced on the physical board. The board handlers accept a board move equal to it and
     * clear it. Resign, the menu options, abort, time-over and hideProgress also clear it, and
     * markGameOver delays the game-over screen while it is set on a pro board.
     */
    String pendingMoveText;
    /**
     * Filled in pairs by onPiecesUpdated: index i of moveCodes and index i of moveValues come from
     * the same report, so both lists grow by the same count.
     */
    public ArrayList<Integer> moveCodes = new ArrayList<>();
    public ArrayList<Integer> moveValues = new ArrayList<>();
    protected BoardHelper boardHelper;
    final BoardView view;
    protected final GamePlay gamePlay;
    /**
     * The moves shown in the move list, appended by recordMove and cut back by trimMoveList.
     */
    List<MoveObj> moves = new ArrayList<>();
    /**
     * connected follows onConnected and onConnectionLost. boardBusy is true while MoveHelper is in
     * setup mode, and hideProgress clears it with a clock restart. gameLoaded is true when a PGN
     * was parsed.
     */
    boolean connected, boardBusy, gameLoaded;
    protected boolean aborted, dfuConnected;
    public int batteryLevel;
    protected StatsTracker statsTracker;
    protected Context context;
    private long gameStartTime;
    /**
     * boardMode is 0, 1 or 2 from onMoveCountChanged and picks the LED branch in showToast.
     * invalidMoveCount grows by one for each user move that applyUserMove sees rejected.
     */
    public int boardMode, invalidMoveCount;
    private BoardBroadcastManager broadcastManager;
    /**
     * The countdown started most recently by updateMoveCountdown; an older timer compares itself
     * with this field and stops passing ticks on once it has been replaced.
     */
    private CallTimer threatTimer;
    /**
     * Passed to the analysis service in the bind intent under the "enfina" extra.
     */
    private String engineKey = EngineUtil.getEngineKey();
    /**
     * serviceBound is true from a successful bind until unbind. unbindThreatService
     * checks it because Android rejects unbinding a connection that is not bound.
     */
    private ServiceConnection threatServiceConnection =
            new ServiceConnection() {

                @Override
                public void onServiceConnected(ComponentName name,
                                               IBinder service) {
                    // threatService stays null until this callback runs, so requestHints and
                    // onApplicationReady skip analysis before the connection is up; init() runs
                    // before serviceBound is set.
                    ThreatAndHintService.ServiceBinder binder = (ThreatAndHintService.ServiceBinder) service;
                    threatService = binder.getService();
                    threatService.init();
                    serviceBound = true;
                    Log.d(TAG, "onServiceConnected:");
                }

                @Override
                public void onServiceDisconnected(ComponentName arg0) {
                    // Only the service reference is dropped; serviceBound keeps its value, so
                    // unbindThreatService still unbinds the connection.
                    threatService = null;
                }
            };
    /**
     * The shared BoardController from getInstance. Its fromSquare and toSquare carry a promotion
     * move from startPromotion to onPromotionPiece. Its whiteCaptured and blackCaptured buffers
     * are filled and emptied within each clearDisplay call.
     */
    private BoardController controller;
    /**
     * allowSuggestions lets the opening-row suggestion appear once, until a status report shows no
     * differing squares. engineMoveSent is true after a "25#" path command or a castling last move
     * (updateMoveHint); the next board message then clears the engine move in MoveHelper and skips
     * the green LED. inCheck steers showToast toward the move guide.
     */
    private boolean allowSuggestions = true, engineMoveSent, inCheck, promotionPending, moveAccepted, serviceBound;
    /**
     * A move the board guides the user to play, copied from pendingMoveText in board mode 2 and
     * shown as LEDs. It is cleared when the board matches it and by the menu, hideProgress and
     * correction paths.
     */
    public String hintMove;
    /**
     * Squares from MoveHelper.findThreat while the user's king is in check; shown with a yellow
     * LED and cleared once the position is no longer in check.
     */
    private String threatInfo;
    private boolean firstBatteryReport = true;
    /**
     * pendingMove holds the squares of a piece that showOptionsForMove asked the user to place,
     * and resolvePendingMove compares it with the next setup report. adjustedMove is the rewritten
     * string from adjustForCastling, which onBoardMessage accepts like the hint itself.
     */
    private String pendingMove, adjustedMove;
    /**
     * Result codes saved by markGameOver; while needsRefresh is set, each board message and
     * hideProgress retries onTimeUpdated with them.
     */
    private int pendingResultCode, subResult;
    private ThreatAndHintService threatService;
    /**
     * clockVisible is flipped by toggleClock and starts true when a board is connected;
     * needsRefresh marks a game end that markGameOver postponed.
     */
    private boolean moveInProgress, clockVisible, needsRefresh;
    private boolean soundEnabled;
    private BaseBoardFragment fragment;
    private boolean allowEngineMove = true;
    /**
     * Mirrors the "use_app_only" preference; onPositiveClick sets it and onNegativeClick clears it
     * when they get code 10.
     */
    private boolean useAppOnly;
    /**
     * True while the board shows a correction or move guide. onBoardMessage rejects new board
     * moves while it is set, except in remote games, and showToast clears it once a report shows
     * no differing squares.
     */
    private boolean awaitingMoveCorrection;
    /**
     * Handed to the view in attachFragment.
     */
    int moveIndex;
    private GameOverPojo gameOverPojo;
    /**
     * The differing-square list from the previous setup-mode status report, used to find which
     * square changed between two reports.
     */
    private List<Integer> lastLegalMoves;
    /**
     * Holds the destination square of the last move timed by updateMoveCountdown, which feeds it
     * back into MoveTimeCalculator on the next call; it starts at 0.
     */
    private int previousPly;

    /**
     * Stores only the view and the game data; nothing else works until attachFragment supplies the
     * context and the board helper.
     */
    public BoardGamePresenter(BoardView gameView,
                              GamePlay gamePlay) {
        this.view = gameView;
        this.gamePlay = gamePlay;
    }


    /**
     * ask the analysis service for the side to move
     */
    public void requestHints(MyApplication app) {
        // The FEN and the side to move come from a Position built from the game's current
        // position; with no connected service the request is dropped.
        chesspresso.position.Position fen = boardHelper.mGame.getPosition();
        chesspresso.position.Position currentFen = new chesspresso.position.Position(fen);
        if (threatService != null) {
            threatService.analyze(currentFen.getFEN(), currentFen.getToPlay(),
                    BoardGamePresenter.this);
        }
    }

    /**
     * ask the analysis service for the side not to move
     */
    public void onApplicationReady(MyApplication app) {
        chesspresso.position.Position fen = boardHelper.mGame.getPosition();
        chesspresso.position.Position currentFen = new chesspresso.position.Position(fen);
        // Flips the side to move: 0 becomes 1 and any other value becomes 0. With white to play
        // (0), the copy is set to 1 before getFEN, so the FEN's side field and the colour passed
        // to analyze both name the side that did not move.
        int moveColor = currentFen.getToPlay() == 0 ? 1 : 0;
        currentFen.setToPlay(moveColor);
        if (threatService != null) {
            threatService.analyze(currentFen.getFEN(), moveColor, this);
        }
    }


    private void trackGameStats(boolean beon) {
        // Only modes 1 and 2 are logged, with game_type equal to the mode; every other mode leaves
        // toSend at -1. Nothing is logged when beon is false, so a new game without a loaded PGN
        // is skipped at start.
        int toSend = -1;
        switch (gamePlay.mode) {
            case 1:
                toSend = 1;
                break;
            case 2:
                toSend = 2;
                break;
        }
        if (toSend != -1 && beon) {
            HashMap<String, Object> parData = new HashMap<>();
            parData.put("game_type", toSend);
            parData.put("game_id", gamePlay.challengeId);
            AppUtils.logEvent(context, "GameStats", parData);
        }
    }

    public void onAttachFragment(Fragment innerFragment) {
        // Needs attachGamePlay to have run first for the helper, context and player. The wallet
        // callback passes coins and diamonds to view.setClock once the fetch returns.
        boardHelper.onStart(innerFragment);
        initPlayerIconsForBoth();
        updateTurnIndicator(isUserTurn(), isWhiteTurn());
        PushRegistrar.getInstance().register(2, player.getPlayerId());
        WalletManager.getInstance().fetchWallet(player, new WalletManager.WalletListener() {
            @Override
            public void onWallet(Wallet wallet) {
                view.setClock(wallet.getCoins(), wallet.getDiamonds());
            }
        }, innerFragment.getContext());

    }

    public void onStopScreen() {
        boardHelper.onStop();
    }

    /**
     * Shown through view.showPgn at the end of onAttachApplication.
     */
    public abstract String getTitle();

    /**
     * Source for loadGameFromPgn; null starts an empty game.
     */
    abstract String getPgn();


    /**
     * get current fen
     */
    protected String getFen() {
        // The FEN is read after gotoEndOfLine(), then the game returns to the ply saved beforehand. A saved
        // value of -1 is not restored, so the game stays where gotoEndOfLine() left it.
        int currentPly = boardHelper.mGame.getCurNode();
        boardHelper.mGame.gotoEndOfLine();
        String currentFen = boardHelper.getFEN();
        //restore current ply
        if (currentPly != -1)
            boardHelper.mGame.gotoNode(currentPly);
        return currentFen;
    }


    public void attachFragment(BaseBoardFragment fragment) {
        // attachGamePlay runs first because buildLocalPlayer compares ids with the player field
        // that it loads.
        this.attachGamePlay(gamePlay, fragment);
        Context ctx = fragment.getContext();
        LocalPlayer p1 = buildLocalPlayer(gamePlay, 0, ctx);
        LocalPlayer p2 = buildLocalPlayer(gamePlay, 1, ctx);
        this.view.startGame(p1, p2, gamePlay.isUserWhite);
        this.view.setSoundEnabled(!gamePlay.isUserWhite);
        this.view.setMoveIndex(moveIndex);
    }

    /**
     * update the board for a move
     */
    @Override
    public void updateViewForMove(MoveVO moveVO, boolean isFromServer, boolean isUserTurn) {
        // Refreshes the move tree and the captured pieces for every move; the clock text carried
        // by the move is applied only when a subclass turns on shouldUpdateClocks.
        sendDebugLog("UpdateUI = " + moveVO + " isuserTurn = " + isFromServer);
        this.view.showGameTree(isUserTurn, boardHelper.mGame);
        clearDisplay(boardHelper.mGame);
        if (shouldUpdateClocks()) {
            updateClocksFromMove(moveVO);
        }
    }

    @Override
    public void showStatus(String status) {
        // The status text is not used; the helper's current move path, when there is one, goes to
        // the board.
        if (boardHelper.mMovePath != null) {
            BoardCommand.selectCommandForVersion(MainActivity.defaultLabel).sendPath(boardHelper.mMovePath);
        }
    }

    public void onAttachApplication(MyApplication app) {
        // dfuConnected is read first because sendGameStartToBoard and registerBroadcastListener
        // depend on it, and loadGameFromPgn must replace mGame before gameCreated runs. The
        // on-screen board stays disabled, and a connected board starts with the clock shown.
        dfuConnected = isDfuConnected();
        gameLoaded = loadGameFromPgn();
        boardHelper.gameCreated();
        view.setBoardEnabled(false);

        if (dfuConnected) {
            clockVisible = true;
        } else clockVisible = false;

        // Both calls use gameLoaded: stats are logged only for a loaded game, while the start
        // command goes to the board only for a new one.
        trackGameStats(gameLoaded);
        sendGameStartToBoard(gameLoaded);
        // A pro board in setup mode is asked for its status, which ends setup mode where the board
        // stands as the game does.
        if (MoveHelper.getInstance().isInSetupMode())
            BoardCommand.selectCommandForVersion(MainActivity.defaultLabel).sendBoardAction(BoardCommand.BoardAction.fasterstatus);
        // Battery updates are subscribed to only when a board was connected at this point.
        registerBroadcastListener();

        view.showPgn(getTitle());
    }


    /**
     * get challenge type for analytics
     */
    int getChallengeType() {
        // Default challenge type, written to the stats by submitGameStats.
        return 0;
    }


    /**
     * load game from pgn
     *
     * @return true if a pgn was available else false
     */
    private boolean loadGameFromPgn() {
        // Returns true when getPgn() gave a string that parsed. A null or unparsable PGN starts a
        // new empty game and returns false.
        boolean isGameLoaded;
        String pgn = getPgn();
        if (pgn != null) {
            try {
                boardHelper.mGame = PgnParser.parsePgn(pgn);
                // Subclasses that disallow resume skip gotoEndOfLine() after parsing.
                if (isResumeAllowed())
                    boardHelper.mGame.gotoEndOfLine();
                isGameLoaded = true;
            } catch (chesspresso.pgn.PGNSyntaxError e) {
                e.printStackTrace();
                boardHelper.mGame = new chesspresso.game.Game();
                isGameLoaded = false;
            } catch (IOException e) {
                e.printStackTrace();
                boardHelper.mGame = new chesspresso.game.Game();
                isGameLoaded = false;
            }
        } else {
            boardHelper.mGame = new chesspresso.game.Game();
            isGameLoaded = false;
        }
        // Runs on every branch, so a fresh empty game gets its headers too.
        boardHelper.setGameHeaders();

        return isGameLoaded;
    }

    @Override
    public void onPromotionChosen(int moveIndex, String piece) {
        // Sends a clock command with moveIndex only while a board is connected; the chosen piece
        // is not used here.
        if (connected)
            ClockController.getInstance().sendClockCommand(moveIndex, 1);
    }


    /**
     * Does nothing until attachGamePlay sets the context; the flag travels in the "data" extra.
     */
    protected void sendLocalBroadcast(String type, boolean status) {
        if (context != null) {
            Intent intent = new Intent(type);
            intent.putExtra("data", status);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
    }

    public void onBackPressed() {
        // Logged as "back" and then handled like the power button.
        saveAction("back");
        handleExit();
    }


    public void onNegativeClick(int resultCode) {
        AppUtils.log("BF onnegClick");
        // Code 3 rejects an offered draw; code 10 stores use_app_only as false in both the
        // preferences and the field. Other codes do nothing.
        if (resultCode == 3) {
            saveAction("drawreject");
            boardHelper.rejectDraw();
        } else if (resultCode == 10) {
            AppUtils.putBoolean("use_app_only", false, context);
            useAppOnly = false;
        }
    }

    /**
     * remember the result; the game is over now unless a pro board still shows a hint
     */
    private boolean markGameOver(int resultCode, int subResult) {
        // needsRefresh is set here and then overwritten with !over. The game counts as over when
        // no pro board is connected, or when neither hintMove nor pendingMoveText is set. Example:
        // on a pro board with hintMove "e2e4", over is false and needsRefresh true, so the next
        // board message or hideProgress calls onTimeUpdated again with the saved codes.
        needsRefresh = true;
        pendingResultCode = resultCode;
        this.subResult = subResult;
        boolean over = BoardUtil.isProBoard(BleDeviceManager.getInstance().connectedDevice) == false || (hintMove == null && pendingMoveText == null);
        needsRefresh = !over;
        return over;
    }

    public void acknowledgeMoveIndex(int moveIndex) {
        // Turns the piece code into its letter, passes it to the helper and ends the promotion
        // wait.
        boardHelper.acknowledgeMove(chesspresso.Chess.pieceToChar(moveIndex));
        promotionPending = false;
    }


    public void onPositiveClick(int referenceNumber) {
        AppUtils.log("BF onPossitiveclk");
        // 1 offers a draw, 2 drops the pending move and resigns, 3 accepts a draw, 4 ends the game
        // at once, 5 undoes a move and 10 turns use_app_only on; other codes are ignored.
        if (referenceNumber == 1) {
            proposeDraw();
        } else if (referenceNumber == 2) {
            pendingMoveText = null;
            boardHelper.onResign();
        } else if (referenceNumber == 3) {
            saveAction("drawaccept");
            boardHelper.acceptDraw();
        } else if (referenceNumber == 4) {
            // Cleanup runs before the pojo is built; subresult 126 and zero coins are used, and
            // the same 126 goes to the stats.
            cleanupGame();
            GameOverPojo exitPojo = buildGameOverPojo(boardHelper.mGame.getResult(), 126, 0);
            updateGameStatus(boardHelper.mGame.getResult(), 126);
            view.showGameOver(exitPojo);
        } else if (referenceNumber == 5) {
            view.undoMove();
        } else if (referenceNumber == 10) {
            AppUtils.putBoolean("use_app_only", true, context);
            useAppOnly = true;
        }
    }

    public void onDestroy() {
        // The receiver is unregistered here even when cleanupGame has already run and so skips its
        // own unregister.
        if (broadcastManager != null)
            broadcastManager.unregister();
        cleanupGame();
        unbindThreatService();
    }


    public void onViewClicked(View view) {
        // The power button asks for exit like back; the reply button logs, broadcasts
        // "clickonreply" and clears the result text.
        int id = view.getId();
        if (id == R.id.clockbtn) {
            toggleClock();
        } else if (id == R.id.powerbtn) {
            saveAction("power");
            handleExit();
        } else if (id == R.id.replybtn) {
            saveAction("ribbonchat");
            sendLocalBroadcast("clickonreply", false);
            this.view.showResult(null, -1, null);
        }
    }

    public boolean onViewLongClicked(View view) {
        return false;
    }

    public void onMenuOptionSelected(int option) {
        // The pending move and the hint are cleared before any option, so LED guidance stops.
        // Options: 11 resign, 12 offer a draw, 13 abort, 14 pause and quit, 15 toggle the
        // minimised board. Other values only clear the two fields.
        pendingMoveText = null;
        hintMove = null;
        if (option == 11) {
            boardHelper.onResign();
        } else if (option == 12) {
            proposeDraw();
        } else if (option == 13) {
            abortCurrentGame();
        } else if (option == 14) {
            saveAction("pauseandquit");
            pauseAndQuit();
        } else if (option == 15) {
            toggleParkingMode();
        }
    }

    /**
     * start promotion process
     */
    private void startPromotion(String moveText) {
        // The first four characters are the from and to squares. For "e7e8", strToSqi("e7") and
        // strToSqi("e8") are stored on the controller, where onPromotionPiece reads them after the
        // user picks a piece. The board is then told to run its promotion action.
        int fromIndex = chesspresso.Chess.strToSqi(moveText.substring(0, 2));
        int toIndex = chesspresso.Chess.strToSqi(moveText.substring(2, 4));
        controller.fromSquare = fromIndex;
        controller.toSquare = toIndex;
        promotionPending = true;
        this.view.setFlipped(isWhiteTurn());
        BoardCommand.selectCommandForVersion(MainActivity.defaultLabel).sendBoardAction(BoardCommand.BoardAction.promotion);
    }

    public void onBoardMoveMade(boolean lastMove) {

        // The result line is cleared on every call; only lastMove true updates the game, the
        // sounds and the board.
        this.view.showResult(null, -1, null);
        if (lastMove) {

            chesspresso.move.Move move = boardHelper.mGame.getLastMove();
            // Read before onMoveMade, so recordMove gets the number from before the helper's
            // update.
            int currentPly = boardHelper.mGame.getCurrentMoveNumber();
            boolean isUserTurn = boardHelper.isUserTurn();
            String lastPiece = boardHelper.getLastMoveToSend();
            // annotate the move with the remaining clock time
            Long symTime = ClockController.getInstance().getRemainingTime(isWhiteTurn());
            if (symTime != null) {
                String timeText = ClockController.getInstance().formatTime(symTime);
                boardHelper.mGame.setComment(timeText);
            }
            boardHelper.onMoveMade();

            chesspresso.position.Position fen = boardHelper.mGame.getPosition();
            boolean isChecked = fen.isCheck();
            int result = boardHelper.mGame.getResult();
            // After a promotion the board gets the full FEN and the piece string that MoveHelper
            // derives from the move.
            if (move != null && move.isPromotion()) {
                String originalPiece = MoveHelper.getInstance().getOriginalPiece(move, lastPiece);
                BoardCommand.selectCommandForVersion(MainActivity.defaultLabel).sendFen(fen.getFEN(), originalPiece);
            }
            // Result 3 is none of the codes 0, 1 and 2 that getResultText maps to wins and a draw.
            // Check on the user's turn plays sound 4, records the threat squares and shows the
            // king warning.
            if (isChecked && isUserTurn && result == 3) {
                updateSelection(4, soundEnabled);
                inCheck = true;
                threatInfo = MoveHelper.getInstance().findThreat(isWhiteTurn(), fen);
                this.view.showResult(context.getString(R.string.your_king_is_under_threat), -1, null);
            }
            // Castling and en passant only show a message. The other branch turns a shown threat
            // back to green, plays sound 5 for a capture or 6 otherwise, and refreshes the board
            // state.
            if (isCastleMove(move)) {
                this.view.showResult(context.getString(R.string.castel_move_done), -1, null);
            } else if (isEnPassantMove(move)) {
                this.view.showResult(context.getString(R.string.enpass_move_done), -1, null);
            } else {
                if (threatInfo != null) {
                    BoardCommand.selectCommandForVersion(MainActivity.defaultLabel).sendLedState(BoardCommand.LedCommand.greenled);
                }
                threatInfo = null;
                if (move != null && chesspresso.move.Move.isCapturing(move.getShortMoveDesc())) {
                    updateSelection(5, soundEnabled);
                } else
                    updateSelection(6, soundEnabled);

                updateBoardState(false);

            }
            if (isTurnIndicatorEnabled())
                updateTurnIndicator(isUserTurn, boardHelper.isUserWhite());
            // Remote games also replay the last move's path to the board.
            if (boardHelper instanceof RemoteGameHelper) {
                refreshBoardFromGame();
            }
            recordMove(currentPly, move);

        }
    }

    public void updateTurnIndicator(boolean isUserTurn, boolean isUserWhite) {
        // On the user's turn the top message is the turn text and the offsets are 1 and .5;
        // otherwise the bottom message reads "thinking" and the offsets swap. setWhiteOffset is
        // true when white is to move as seen from the user's colour: a black user waiting for the
        // opponent gets (1, .5).
        float offset1, offset2;
        String whiteMessage = isUserTurn ? getTurnText() : null;
        String blackMessage = isUserTurn ? null : context.getString(R.string.thinking);
        offset1 = isUserTurn ? 1 : .5F;
        offset2 = isUserTurn ? .5F : 1;
        this.view.showEvaluation(offset1, offset2, whiteMessage, blackMessage);
        boolean setWhiteOffset = (isUserTurn && isUserWhite) || (!isUserTurn && !isUserWhite);
        this.view.setOffset(setWhiteOffset ? 1 : .5F, setWhiteOffset ? .5F : 1);
    }

    /**
     * return turn text
     */
    public String getTurnText() {
        // Modes 6, 7 and 8 show "thinking" even on the user's turn.
        if (gamePlay.mode == 7 || gamePlay.mode == 8 || gamePlay.mode == 6)
            return context.getString(R.string.thinking);
        else return context.getString(R.string.your_move);
    }

    protected String getResultText(int result) {
        // 0 is a white win, 2 a black win and 1 a draw; 3 gives the stream text only in mode 8.
        // Anything else returns null.
        return result == 0 ? context.getString(R.string.white_win)
                : result == 2 ? context.getString(R.string.black_win)
                : result == 1 ? context.getString(R.string.live_draw)
                : result == 3 && 8 == gamePlay.mode ? context.getString(R.string.stream_game) : null;
    }

    /**
     * fill and submit the game stats
     */
    private void updateGameStatus(int result, int subResult) {
        // isWhiteTurn returns the user's colour, so the opponent's isWithSqf is read: a white user
        // stores 1 when black has the value 1, else 0.
        if (isWhiteTurn()) {
            statsTracker.stats.setOpponentWithBoard(gamePlay.black.isWithSqf == 1 ? 1 : 0);
        } else {
            statsTracker.stats.setOpponentWithBoard(gamePlay.white.isWithSqf == 1 ? 1 : 0);
        }
        statsTracker.stats.setResult(result);
        statsTracker.stats.setSubResult(subResult);
        statsTracker.stats.setPgn(PgnParser.toPgn(boardHelper.mGame));
        // submitGameStats fills the id, invalid count, type, ply count and players before the
        // submit below.
        submitGameStats();
        // Mode 7 submits only when getCurrentPly() equals getNumOfPlies(); every other mode submits every time.
        if (gamePlay.mode == 7) {
            if (boardHelper.mGame.getCurrentPly() == boardHelper.mGame.getNumOfPlies()) {
                statsTracker.submit(context, gamePlay.mode);
            }
        } else statsTracker.submit(context, gamePlay.mode);

    }

    @Override
    public void onMoveMade(chesspresso.move.Move lMove, int index) {
        recordMove(index, lMove);
    }

    private void recordMove(int index, chesspresso.move.Move lMove) {
        // A null move adds nothing, but the list is still shown again.
        if (lMove != null) {
            MoveObj moveObj = new MoveObj();
            moveObj.moveNumber = index;
            moveObj.moveText = lMove.toString();
            moves.add(moveObj);
        }
        this.view.showMoveList(moves);
    }

    /**
     * All stepping here is done on a new game object built from mGame.getModel(); mGame itself is not
     * stepped in this method.
     */
    private void refreshBoardFromGame() {
        chesspresso.game.Game copy = new chesspresso.game.Game(boardHelper.mGame.getModel());
        copy.gotoEndOfLine();
        // Steps the copy one ply back from the end. With 10 plies, prevFen is the position after
        // ply 9 and currentFen the position after ply 10.
        copy.goBack();
        // prevFen is taken before goForward() and currentFen after it, so the path goes from the earlier
        // position to the later one.
        chesspresso.position.Position prevFen = new chesspresso.position.Position(copy.getPosition());
        copy.goForward();
        chesspresso.position.Position currentFen = copy.getPosition();
        String forPath = boardHelper.getLastMoveToSend(copy);
        // Starts the move countdown on older non-pro boards before the path is sent.
        updateMoveCountdown();

        boardHelper.sendMovePathToBoard(currentFen, prevFen, forPath, false, false);
    }

    public int showPromotionHint(chesspresso.move.Move lastMove) {
        // The piece letter from pieceToChar is lowercased when the user plays white. Returns the
        // promotion piece code, or -1 when there is no move or no promotion.
        if (lastMove != null && lastMove.isPromotion()) {
            int promotionType = lastMove.getPromo();
            String promoString = chesspresso.Chess.pieceToChar(promotionType);
            if (isWhiteTurn())
                promoString = promoString.toLowerCase();
            this.view.setPlayers(promoString, "Place Piece at promoted location");
            return promotionType;
        }
        return -1;
    }

    /* abort the game */
    private void abortCurrentGame() {
        // The pending move is dropped, the board gets the endgame action, and aborted keeps what
        // the helper's abortGame returns.
        pendingMoveText = null;
        BoardCommand.selectCommandForVersion(MainActivity.defaultLabel).sendBoardAction(BoardCommand.BoardAction.endgame);
        aborted = boardHelper.abortGame();
    }

    private void pauseAndQuit() {
        // Ends the game on the board, turns the play LED off and undoes a move on the view.
        BoardCommand.selectCommandForVersion(MainActivity.defaultLabel).sendBoardAction(BoardCommand.BoardAction.endgame);
        BoardCommand.selectCommandForVersion(MainActivity.defaultLabel).sendLedState(BoardCommand.LedCommand.playledoff);
        view.undoMove();
    }

    private void sendInvalidBoardReport() {
        // Logged only while a board is connected; the player is read again from AppUtils here
        // rather than from the field.
        BleDeviceManager bleDeviceManager = BleDeviceManager.getInstance();
        if (bleDeviceManager.isConnected()) {
            Player player = AppUtils.getPlayer(context);
            HashMap<String, Object> parData = new HashMap<>();
            parData.put("playerid", player.getPlayerId());
            AppUtils.logEvent(context, "Invalid", parData);
        }
    }


    /**
     * process a move received from the opponent or engine
     */
    @Override
    public void onMoveReceived(MoveVO moveVO, boolean isFromserver) {
        // An empty move skips the broadcast and the pro-board hint but still reaches the view,
        // with isValidMove passed as the user-turn flag. On a connected pro board, the game's last
        // move goes to MoveHelper together with the received move text.
        boolean isValidMove = !TextUtils.isEmpty(moveVO.getMove());
        if (isValidMove) {
            sendLocalBroadcast("com.msgrsvd", false);
            if (BleDeviceManager.getInstance() != null && BoardUtil.isProBoard(BleDeviceManager.getInstance().connectedDevice) && BleDeviceManager.getInstance().isConnected()) {
                chesspresso.move.Move move = boardHelper.mGame.getLastMove();
                showPromotionHint(move);
                MoveHelper.getInstance().setLastMove(move, moveVO.getMove());
            }
        }
        // Keeps at most four characters, so "e7e8q" becomes "e7e8" and the promotion letter is
        // dropped.
        pendingMoveText = truncateMove(moveVO.getMove());
        updateViewForMove(moveVO, isFromserver, isValidMove);

    }

    /**
     * Decides whether onTimeUpdated plays a result sound.
     */
    abstract boolean isReplayMode();

    /**
     * logging for board related actions
     */
    public void saveAction(String action) {
        // Goes to analytics under "board" and to the debug log.
        AppUtils.logEvent(context, "board", action);
        sendDebugLog(action);
    }

    void logMessage(String message) {
        AppUtils.log(message);
    }

    private void sendDebugLog(String value) {
        // Prefixed with "BRDPRES ", then written to both the error log and the app log.
        value = "BRDPRES " + value;
        ErrorLogger.getInstance().appendLog(value);
        AppUtils.log(value);
    }


    @Override
    public void onBoardStatusReceived(String status) {
        // The parsed board status goes to showToast, which compares it with the game.
        showToast(BoardStateUtil.getInstance().parseStatus(status));
    }

    /**
     * compare the board status with the game position and guide the user with leds
     */
    @Override
    public void showToast(String fenStirng) {
        // Both the game FEN and the board report are turned into MoveHelper's status form, and
        // BoardDiff lists the squares where they differ. An empty list means the board matches the
        // game, which re-enables the opening suggestion.
        String fen = boardHelper.getFEN();
        ProBoardManager gameSender = ProBoardManager.getInstance();
        gameSender.setMode(gamePlay.mode);
        String gameStatus = MoveHelper.getInstance().fenToBoardStatus(fen);
        String boardStatus = MoveHelper.getInstance().normalizeBoardStatus(fenStirng);
        List<Integer> legalMoves = new BoardDiff().getChangedSquares(boardStatus, gameStatus);
        if (legalMoves.size() == 0) {
            allowSuggestions = true;
        }
        chesspresso.move.Move lastMove = boardHelper.mGame.getLastMove();
        if (lastMove != null) {
            lastMove.getColor();
        }
        // Before the first ply, on a pro board, two or more differing squares show the squares
        // once when either of the first two is on rank 7 or 8 (user white) or on rank 1 or 2 (user
        // black). Example: user white with squares ["e7", "e5"]: first[1] is '7', so they are
        // shown and allowSuggestions turns off.
        if (boardHelper.mGame.getTotalNumOfPlies() == 0 && allowSuggestions && BoardUtil.isProBoard(BleDeviceManager.getInstance().connectedDevice)) {
            ArrayList<String> squares = (ArrayList<String>) BoardStateUtil.getInstance().toSquareList(legalMoves);
            if (squares.size() > 1) {
                char[] first = squares.get(0).toCharArray();
                char[] second = squares.get(1).toCharArray();
                if (isWhiteTurn()) {
                    if (first[1] == '7' || first[1] == '8' || second[1] == '7' || second[1] == '8') {
                        allowSuggestions = false;
                        view.showHistory(squares);
                    }

                } else {
                    if (first[1] == '2' || first[1] == '1' || second[1] == '2' || second[1] == '1') {
                        allowSuggestions = false;
                        view.showHistory(squares);
                    }

                }
            }
        }

        // Outside setup mode, with an opponent move, a promotion or a parking square pending, the
        // board mode picks how to guide; with nothing pending, the report is checked against the
        // hint, check and correction state.
        if (MoveHelper.getInstance().isInSetupMode() == false) {
            if (pendingMoveText != null || promotionPending || ParkingHelper.getInstance().pendingSquare != null) {
                // Mode 0 clears the LEDs and takes a single differing square as the pending move
                // being done.
                if (boardMode == 0) {
                    MoveHelper.getInstance().clearLeds();
                    if (legalMoves.size() == 1) {
                        pendingMoveText = null;
                    }
                } else if (boardMode == 1) {
                    // Mode 1, with one differing square: the pending move ends when nothing waits
                    // to be parked; otherwise the next parking destination is shown.
                    MoveHelper.getInstance().clearLeds();
                    if (legalMoves.size() == 1) {
                        if (ParkingHelper.getInstance().pendingSquare == null) {
                            pendingMoveText = null;
                        } else {
                            String dest = ParkingHelper.getInstance().nextHint();
                            if (dest != null)
                                gameSender.showHint(dest);
                        }
                    }

                } else if (boardMode == 2) {
                    // Mode 2 needs a last move. The pending move becomes the hint. No differing
                    // squares with both set clears them, since the board matches; otherwise fresh
                    // status is requested. A difference that does not match the hint drops the
                    // pending move, while a matching one shows the hint again, taking a last-move
                    // colour of 1 as a white user.
                    String legalMove = BoardStateUtil.getInstance().toMoveString(legalMoves);
                    if (lastMove != null) {
                        boolean engineMoveMade = lastMove.isCapturing();
                        if (pendingMoveText != null)
                            hintMove = pendingMoveText;
                        if (engineMoveMade)
                            MoveHelper.getInstance().updateEngineMove(legalMove, hintMove);
                        if (hintMove != null && legalMoves.size() == 0 && pendingMoveText != null) {
                            hintMove = null;
                            pendingMoveText = null;
                        } else if (pendingMoveText != null) {
                            BoardCommand.selectCommandForVersion(MainActivity.defaultLabel).sendBoardAction(BoardCommand.BoardAction.fasterstatus);
                        }
                        if (legalMoves.size() > 0 && MoveHelper.getInstance().matchesHint(legalMove, pendingMoveText) == false) {
                            pendingMoveText = null;
                        } else if (pendingMoveText != null && legalMoves.size() > 0) {
                            // show the hint again
                            boolean isUserWhite = lastMove.getColor() == 1 ? true : false;
                            gameSender.showHint(MoveHelper.getInstance().buildHint(pendingMoveText, isUserWhite));
                            pendingMoveText = null;
                        }
                    }
                }
            } else {
                // Nothing pending. bestMove is the differing squares as one string, possibly
                // rewritten by adjustForCastling. A match with the hint either clears it (no
                // differences) or shows it again, and marks a correction after castling.
                String bestMove = BoardStateUtil.getInstance().toMoveString(legalMoves);
                if (awaitingMoveCorrection) {
                    BoardCommand.selectCommandForVersion(MainActivity.defaultLabel).sendBoardAction(BoardCommand.BoardAction.fasterstatus);
                }

                String tmp = adjustForCastling(bestMove);
                if (MoveHelper.getInstance().matchesHint(tmp, hintMove)) // handle castling
                {
                    if (bestMove.length() == 0) {
                        hintMove = null;
                    } else {
                        boolean isUserWhite = lastMove.getColor() == 1 ? true : false;
                        gameSender.showHint(MoveHelper.getInstance().buildHint(hintMove, isUserWhite));
                        if (lastMove.isShortCastle() || lastMove.isLongCastle()) {
                            awaitingMoveCorrection = true;
                        }
                    }
                } else if (bestMove.length() > 2 && inCheck) {
                    gameSender.showMoveGuide(tmp, legalMoves, fen, boardStatus, lastMove, boardHelper.getLastMoveToSend());
                    awaitingMoveCorrection = true;
                } else if (!inCheck && !awaitingMoveCorrection || bestMove.length() <= 0) {
                    if (awaitingMoveCorrection) {
                        awaitingMoveCorrection = false;
                        hintMove = null;
                        gameSender.setLed(BoardCommand.LedCommand.greenled);
                        BoardStateUtil.getInstance().clearInvalidState();
                    } else {
                        if (threatInfo != null) {
                            gameSender.setLed(BoardCommand.LedCommand.yellowled);
                            gameSender.showThreat(threatInfo);
                        }
                        inCheck = false;
                        if (legalMoves.size() > 1 && !isUserTurn() && lastMove != null && !lastMove.isShortCastle() && !lastMove.isLongCastle()) {
                            gameSender.showMoveGuide(tmp, legalMoves, fen, boardStatus, lastMove, boardHelper.getLastMoveToSend());
                            awaitingMoveCorrection = true;
                        }
                        if (hintMove != null && legalMoves.size() == 0) {
                            MoveHelper.getInstance().clearLeds();
                            hintMove = null;
                        } else if (hintMove == null && legalMoves.size() == 0 && threatInfo == null) {
                            gameSender.setLed(BoardCommand.LedCommand.greenled);
                        }
                    }
                } else {
                    gameSender.showMoveGuide(tmp, legalMoves, fen, boardStatus, lastMove, boardHelper.getLastMoveToSend());
                    awaitingMoveCorrection = true;
                }
            }
        } else {

            // pro board used to show candidate moves
            String user = BoardStateUtil.getInstance().toMoveString(legalMoves);
            // Setup mode: the list of differing squares is compared with the previous report.
            List<Integer> converted = new ArrayList<>();
            for (int i = 0; i < legalMoves.size(); i++) {
                converted.add(BoardStateUtil.getInstance().convertIndex(legalMoves.get(i)));
            }
            // When the list changed, resolvePendingMove looks for the one square just placed, and
            // a two-character result goes back through onBoardMessage with "d" appended.
            // resolvePendingMove removes the old squares from legalMoves in place, so the list
            // stored below can be that reduced one.
            if (lastLegalMoves != null && user != null) {
                if (legalMoves.equals(lastLegalMoves) == false) {
                    String pMove = resolvePendingMove(legalMoves, lastLegalMoves);
                    if (pMove != null && pMove.length() == 2) {
                        gameSender.reset();
                        onBoardMessage(pMove + "d");
                        pendingMove = null;
                    } else if (lastLegalMoves.size() == 0) {
                        lastLegalMoves = null;
                        MoveHelper.getInstance().clearLeds();
                        BoardCommand.selectCommandForVersion(MainActivity.defaultLabel).sendLedState(BoardCommand.LedCommand.playledoff);
                        gameSender.reset();
                    }
                }
            } else if (user == null || user.length() < 1) {
                MoveHelper.getInstance().clearLeds();
                BoardCommand.selectCommandForVersion(MainActivity.defaultLabel).sendMessageAck("27#po*");
            }
            lastLegalMoves = legalMoves;
            // No differences ends setup mode with a green LED.
            if (legalMoves.size() == 0) {
                MoveHelper.getInstance().setSetupMode(false);
                ProBoardManager.getInstance().setLed(BoardCommand.LedCommand.greenled);
            }
        }
    }

    public boolean isUserTurn() {
        return boardHelper.isUserTurn();
    }

    boolean isWhiteTurn() {
        // Returns whether the user plays white, not whose move it is; the callers in this class
        // use it as the user's colour.
        return boardHelper.isUserWhite();
    }

    private String truncateMove(String move) {
        String result = move;
        if (move.length() > 4)
            result = move.substring(0, 4);

        return result;
    }

    /**
     * handle a move made on a face to face board
     */
    @Override
    public void setOpponentName(String name) {
        // The name argument is handled as a board report for a face-to-face game: MoveHelper
        // parses it, and outside setup mode its first move is validated and applied through
        // showError.
        MoveHelper moveBuilder = MoveHelper.getInstance();
        boardBusy = moveBuilder.isInSetupMode();
        boardHelper.mGame.getPosition();
        String[] legalMoves = moveBuilder.parseMoves(name, this);
        AppUtils.logDebug("f2f move = " + name + " possible move = " + legalMoves);
        if (engineMoveSent) {
            moveBuilder.clearEngineMove();
        }
        if (boardBusy == false) {
            if (legalMoves != null && legalMoves.length > 0) {
                String last = legalMoves[0];
                showError(last);
                moveBuilder.clearLeds();
            }
        }
    }

    private String resolvePendingMove(List<Integer> sets, List<Integer> lastLegalMoves) {
        // With a pendingMove, the previous squares are removed from sets, and the remaining
        // squares' string is returned only if it equals pendingMove. Without one, exactly one
        // differing square is returned as its string. Anything else gives null.
        String moveToMake = null;
        if (pendingMove != null) {
            MoveHelper.getInstance().resetSelection();
            sets.removeAll(lastLegalMoves);
            String single = BoardStateUtil.getInstance().toMoveString(sets);
            if (single.equals(pendingMove)) {
                moveToMake = single;
            }
        } else if (sets.size() == 1) {
            moveToMake = BoardStateUtil.getInstance().toMoveString(sets);
        }
        return moveToMake;
    }

    /**
     * handle message from BLE board
     */
    @Override
    public void onBoardMessage(String value) {
        MoveHelper moveBuilder = MoveHelper.getInstance();
        // In setup mode the message becomes a missing-piece prompt through showOptionsForMove;
        // otherwise a parsed, complete move is checked against the pending move, the hint and the
        // correction state.
        boardBusy = moveBuilder.isInSetupMode();
        chesspresso.position.Position fen = boardHelper.mGame.getPosition();
        String[] legalMoves = moveBuilder.parseMoves(value, this);
        // A path command sent earlier counts as finished once the board reports again.
        if (engineMoveSent) {
            moveBuilder.clearEngineMove();
        }
        if (boardBusy == false) {
            if (legalMoves != null && legalMoves.length > 0) {

                if (moveBuilder.isPartialMove(legalMoves[0], isUserTurn(), pendingMoveText) == false) {

                    String last = boardHelper.getLastMoveToSend(boardHelper.mGame);
                    // The parsed candidates are reordered against the string of the game's last
                    // move before the first one is used.
                    legalMoves = moveBuilder.reorderMoves(last, legalMoves);
                    // A correction in progress blocks new moves, except in remote games.
                    boolean allowMove = awaitingMoveCorrection == false;

                    if (boardHelper instanceof RemoteGameHelper) {
                        allowMove = true;
                    }

                    // With nothing to reproduce, the board move is the user's own. A result of 3
                    // from handleEngineMove sets inCheck and moveInProgress, so the next status
                    // report shows the move guide. Any other result clears the threat and the
                    // check, and lights green unless a path command went out.
                    if (pendingMoveText == null && hintMove == null && allowMove) {
                        BoardStateUtil.getInstance().checkMoveValid();
                        int result = handleEngineMove(value, legalMoves, moveBuilder, last);
                        updateMoveHint(last);
                        if (result == 3) {
                            inCheck = true;
                            moveInProgress = true;
                        } else {
                            threatInfo = null;
                            inCheck = false;
                            if (!engineMoveSent)
                                ProBoardManager.getInstance().setLed(BoardCommand.LedCommand.greenled);
                        }
                    } else if (!legalMoves[0].equals(pendingMoveText) && !legalMoves[0].equals(hintMove) && !legalMoves[0].equals(adjustedMove)) {
                        showInvalidMoveHint(legalMoves, last);
                        BoardStateUtil.getInstance().setInvalidState();
                        awaitingMoveCorrection = true;
                    } else {
                        sendEngineMoveToBoard(legalMoves[0], moveBuilder, last);
                        moveBuilder.clearLeds();
                        pendingMoveText = null;
                        hintMove = null;
                        adjustedMove = null;
                        if (!engineMoveSent)
                            ProBoardManager.getInstance().setLed(BoardCommand.LedCommand.greenled);
                        if (threatInfo != null) {
                            ProBoardManager.getInstance().clear();
                            ProBoardManager.getInstance().showThreat(threatInfo);
                        }
                    }
                    // Unless a path command was sent, the boardstatus LED command is sent.
                    if (!engineMoveSent)
                        BoardCommand.selectCommandForVersion(MainActivity.defaultLabel).sendLedState(BoardCommand.LedCommand.boardstatus);
                } else {

                    // A partial move highlights the game's last move, and the LED cycle ends once
                    // MoveHelper sees the move complete.
                    moveBuilder.highlightMove(fen.getLastMove(), fen.getToPlay());
                    boolean turnOverFlag = moveBuilder.isMoveComplete(legalMoves[0]);
                    finishLedUpdate(turnOverFlag, moveBuilder);
                }
            } else {

                String last = boardHelper.getLastMoveToSend(boardHelper.mGame);
                chesspresso.move.Move move = boardHelper.mGame.getLastMove();
                // With no parsed move, after a capture in board mode 0 or 1 the report goes to
                // ParkingHelper; otherwise its state is reset.
                if (move != null && move.isCapturing() && boardMode != 2) {
                    ParkingHelper.getInstance().onBoardChanged(value, last, boardMode);
                } else ParkingHelper.getInstance().reset();
                boolean turnOverFlag = moveBuilder.isMoveComplete(value);
                finishLedUpdate(turnOverFlag, moveBuilder);
            }
        } else {
            showOptionsForMove(value, legalMoves, moveBuilder);
        }
        // Retries a postponed game end.
        if (needsRefresh) {
            onTimeUpdated(pendingResultCode, subResult);
        }
    }


    /**
     * show the opponent move unless the engine already moved
     */
    @Override
    public void onOpponentMoveReceived(String moveValue) {
        // Skipped when the helper says the engine move was already made.
        if (boardHelper.isIsEngineMoveMade() == false) {
            this.view.showOpponentMove(moveValue);
        }
    }

    @Override
    public void onOfferReceived(String message, boolean visible) {
        // When visible, the board gets the FEN with the piece string for the last move, or a fixed
        // string before any move. FEN boards then get a start LED: face to face for mode 11,
        // otherwise chosen by the user's colour.
        if (visible) {
            if (boardHelper.mGame.getLastMove() != null) {
                String originalPiece = MoveHelper.getInstance().getOriginalPiece(boardHelper.mGame.getLastMove(), boardHelper.getLastMoveToSend());
                BoardCommand.selectCommandForVersion(MainActivity.defaultLabel).sendFen(boardHelper.getFEN(), originalPiece);
            } else if (boardHelper.getFEN() != null) {
                BoardCommand.selectCommandForVersion(MainActivity.defaultLabel).sendFen(boardHelper.getFEN(), "P5234");
            }
        }
        if (BoardCommand.selectCommandForVersion(MainActivity.defaultLabel) instanceof FenBoardManager) {
            if (gamePlay.mode == 11) {
                BoardCommand.selectCommandForVersion(MainActivity.defaultLabel).sendLedState(BoardCommand.LedCommand.facetofacegame);
            } else if (gamePlay.isUserWhite) {
                BoardCommand.selectCommandForVersion(MainActivity.defaultLabel).sendLedState(BoardCommand.LedCommand.startgame);
            } else {
                BoardCommand.selectCommandForVersion(MainActivity.defaultLabel).sendLedState(BoardCommand.LedCommand.startgameasblack);
            }
        }
    }

    @Override
    public void onDrawRejected() {
        this.view.showPromotionDialog();
    }

    /**
     * receive board status update
     */
    @Override
    public void onBoardStatusUpdate(String updateString) {
        // Requests fresh status, then redraws the hint and the threat on a cleared display.
        BoardCommand.selectCommandForVersion(MainActivity.defaultLabel).sendBoardAction(BoardCommand.BoardAction.fasterstatus);
        ProBoardManager.getInstance().clear();
        if (hintMove != null)
            ProBoardManager.getInstance().showHint(hintMove);
        if (threatInfo != null)
            ProBoardManager.getInstance().showThreat(threatInfo);
    }

    /**
     * Subclasses return true to make handleExit show the draw offer.
     */
    protected boolean isDrawPending() {
        return false;
    }

    /**
     * resume the game on the board
     */
    @Override
    public void onresponseReceived(String fen) {
        // A null FEN skips the resume and the stats; the board state refresh and acknowledgement 1
        // happen either way.
        if (fen != null) {
            resumeGameOnBoard(fen);
            trackGameStats(true);
        }
        updateBoardState(false);
        boardHelper.setAck(1);
        sendDebugLog("handleResumeGame");

    }


    /**
     * handle message from BLE board
     */
    @Override
    public void showInfo(String value) {
        // Works like onBoardMessage but without the correction state. The opening suggestion is
        // tried first, and with nothing pending a user move is applied only when BoardStateUtil
        // calls it valid. Setup-mode reports reach showOptionsForMove only on pro boards.
        MoveHelper moveBuilder = MoveHelper.getInstance();
        boolean busy = moveBuilder.isInSetupMode();
        chesspresso.position.Position fen = boardHelper.mGame.getPosition();
        String[] legalMoves = moveBuilder.parseMoves(value, this);
        if (busy == false) {
            if (legalMoves != null && legalMoves.length > 0) {
                String firstMove = legalMoves[0];
                maybeSuggestMoves(firstMove);
                if (moveBuilder.isPartialMove(firstMove, isUserTurn(), pendingMoveText) == false) {

                    String last = boardHelper.getLastMoveToSend(boardHelper.mGame);

                    if (pendingMoveText == null && hintMove == null) {
                        boolean isValidMove = BoardStateUtil.getInstance().checkMoveValid();
                        if (isValidMove) {
                            handleEngineMove(value, legalMoves, moveBuilder, last);
                            updateMoveHint(last);
                        } else {
                            showInvalidMoveHint(legalMoves, last);
                        }
                    } else if (!legalMoves[0].equals(pendingMoveText) && !legalMoves[0].equals(hintMove)) {
                        showInvalidMoveHint(legalMoves, last);
                    } else {
                        sendEngineMoveToBoard(legalMoves[0], moveBuilder, last);
                        pendingMoveText = null;
                        hintMove = null;
                        moveBuilder.clearLeds();
                        updateMoveHint(last);
                        if (threatInfo != null) {
                            ProBoardManager.getInstance().showThreat(threatInfo);
                        }
                    }
                } else {
                    moveBuilder.highlightMove(fen.getLastMove(), fen.getToPlay());
                    boolean turnOverFlag = moveBuilder.isMoveComplete(legalMoves[0]);
                    finishLedUpdate(turnOverFlag, moveBuilder);
                }
            } else {
                boolean turnOverFlag = moveBuilder.isMoveComplete(value);
                finishLedUpdate(turnOverFlag, moveBuilder);
            }
        } else if (BoardUtil.isProBoard(BleDeviceManager.getInstance().connectedDevice)) {
            showOptionsForMove(value, legalMoves, moveBuilder);
        }
        if (needsRefresh) {
            onTimeUpdated(pendingResultCode, subResult);
        }

    }


    public String getOpponentPlayerId() {
        // The opponent is the side opposite the user's colour.
        return isWhiteTurn() ? gamePlay.black.playerId : gamePlay.white.playerId;
    }

    @Override
    public void onChatMessage(String updateString) {
        this.view.showResult(updateString, -1, null);
    }

    public LocalPlayer buildLocalPlayer(GamePlay gamePlay, int playerNumber, Context context) {
        LocalPlayer localPlayer = new LocalPlayer();
        // Copies the white player (0) or the black player (any other number) field by field.
        LocalPlayer player = playerNumber == 0 ? gamePlay.white : gamePlay.black;
        localPlayer.playerId = player.playerId;
        localPlayer.displayName = player.displayName;
        localPlayer.userName = player.userName;
        localPlayer.isWithSqf = player.isWithSqf;
        localPlayer.photoUrl = player.photoUrl;
        // the user's own side is shown as "you"
        if (isLocalPlayerId(player.playerId)) {
            // Only the user's own colour is renamed: with both sides carrying the user's id and
            // the user playing white, white shows "you" and black keeps its name.
            if ((playerNumber == 0 && gamePlay.isUserWhite) || (playerNumber == 1 && !gamePlay.isUserWhite)) {
                localPlayer.displayName = context.getString(R.string.you);
            }
        }
        return localPlayer;
    }


    @Override
    public void onClockSync(String status, long remainingTime, int index) {
        String time = formatElapsedTime(remainingTime);
        // Index 3 shows the abort countdown. Other indexes show the auto-resign text and send
        // acknowledgement 2 whenever remainingTime is a multiple of 5.
        if (index == 3) {
            this.view.showResult(String.format("%s in game will abort", time), -1, null);
        } else {
            if (remainingTime % 5 == 0) {
                acknowledgeBoard();
            }
            this.view.showResult(context.getString(R.string.auto_resign_message, status, time), -1, null);
        }
    }

    /**
     * acknowledge back to board
     */
    private void acknowledgeBoard() {
        boardHelper.setAck(2);
    }

    /**
     * battery level reported by the board
     */
    @Override
    public void onPercentChanged(int levelint) {
        sendDebugLog("onBat =getget " + levelint);
        // A level strictly between 0 and the threshold shows the remaining-time warning and plays
        // sound 4 even with sound off.
        int lowBatteryteshold = ApiKeyProvider.getLowBatteryThreshold();
        if (lowBatteryteshold > levelint && levelint > 0) {
            String message = AppUtils.getRemainingTime(levelint);
            view.showWarning(message);
            updateSelection(4, true);
        }
        batteryLevel = levelint;
        view.setHighlight(levelint, gamePlay.isUserWhite);

        // The first report also becomes the starting battery in the stats; every report updates
        // the current level.
        if (firstBatteryReport) {
            firstBatteryReport = false;
            statsTracker.stats.setStartBattery(levelint);
        }
        statsTracker.stats.setBattery(levelint);
    }

    /*
     * unbind threat service
     * */
    public void unbindThreatService() {

        // The service is released before unbinding, and the flag is cleared either way.
        if (threatService != null) threatService.release();
        if (serviceBound) context.getApplicationContext().unbindService(threatServiceConnection);
        serviceBound = false;

    }

    @Override
    public void onBoardReadyToResume() {
        // Resuming applies to puzzle games only.
        if (boardHelper instanceof PuzzleGameHelper) {
            sendDebugLog("onBoardReadyToResume");
            ((PuzzleGameHelper) boardHelper).resume();
        }
    }

    /**
     * send next command
     */
    @Override
    public void sendNextCommand() {
        // gotoStart() runs before a puzzle helper sends its next command.
        boardHelper.mGame.gotoStart();
        if (boardHelper instanceof PuzzleGameHelper) {
            ((PuzzleGameHelper) boardHelper).sendNextCommand();
        }
    }

    @Override
    public void clearResult() {
        this.view.showResult(null, -1, null);
    }

    @Override
    public void showPieceDetails() {
    }

    @Override
    public void onAnalysisStarted() {
        this.view.showAnalyzing();
    }

    @Override
    public void onAnalysisFinished() {
        this.view.setAnalysisVisibility(8);
    }

    @Override
    public void onInvalidFen() {
        Context context = this.context;
        if (context != null) {
            Toast.makeText(context, R.string.invalid_fen, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * light the given square on boards that can draw piece paths
     */
    @Override
    public void showSquareOnBoard(String square) {
        // Only self-parking boards act. A square such as "e4" gives the column from 'e' and the
        // row from '4'. A path holding that point twice, wrapped in a one-path list, is encoded
        // and sent.
        if (BoardUtil.isSelfParkingBoard(BleDeviceManager.getInstance().connectedDevice)
                || BoardUtil.isSelfParkingLiteBoard(BleDeviceManager.getInstance().connectedDevice)) {
            char[] chars = square.toCharArray();
            int col = chesspresso.Chess.charToCol(chars[0]);
            int row = chesspresso.Chess.charToRow(chars[1]);
            AutoResetModels.Square point = new AutoResetModels.Square(row, col);
            ArrayList path = new ArrayList<>();
            path.add(point);
            path.add(point);
            ArrayList paths = new ArrayList<>();
            paths.add(path);
            String encoded = new PathEncoder().encode(paths);
            BoardCommand.selectCommandForVersion(MainActivity.defaultLabel).sendPiecePath(null, encoded);
        }
    }

    private void appendPieceMarker(int s, SpannableStringBuilder michrome, char w) {
        // A negative s appends nothing, 0 or 1 appends the marker once, and 2 or more appends it
        // twice. Exceptions from append are swallowed.
        if (s > -1) {
            try {
                michrome.append(w);
                if (s > 1) {
                    michrome.append(w);
                }
            } catch (Exception e) {
            }
        }
    }

    private int validateMove(MoveVO movee) {
        // Returns 1 for a promotion on the user's turn, and applyUserMove's code otherwise. Off
        // the user's turn, over-board games still apply the move. An empty move, no helper, or the
        // opponent's turn in other games gives 3.
        boolean isvalid = !TextUtils.isEmpty(movee.getMove());
        if (boardHelper != null) {
            if (isvalid && isUserTurn()) {
                if (didPromoteOnBoard(boardHelper.mGame, movee.getMove()))
                    return 1;
                else
                    return applyUserMove(movee, isvalid);
            }
            if (isvalid && isUserTurn() == false && boardHelper.isOverBoardGame()) {
                return applyUserMove(movee, isvalid);
            }

        }
        return 3;
    }

    private int validateRemoteMove(MoveVO movee) {
        // Remote games skip the turn check: any non-empty move is checked for promotion, then
        // applied.
        boolean isvalid = !TextUtils.isEmpty(movee.getMove());
        if (boardHelper != null && isvalid) {
            if (didPromoteOnBoard(boardHelper.mGame, movee.getMove()))
                return 1;
            else
                return applyUserMove(movee, isvalid);

        }
        return 3;
    }


    private int applyUserMove(MoveVO movee, boolean isvalid) {
        int result;
        // 2 means the helper accepted the move: it is acknowledged with "-" and the view is
        // redrawn. Any other code is reported and counted as invalid, then returned unchanged.
        result = boardHelper.addUserMove(movee);
        if (result == 2) {
            String pseudo = "-";
            boardHelper.acknowledgeMove(pseudo);
            updateViewForMove(movee, false, isvalid);
        } else {
            sendInvalidBoardReport();
            invalidMoveCount++;
        }
        return result;
    }

    private void bindThreatService(Context context) {
        // An existing binding is dropped first so that one connection stays bound. Binding through
        // the application context keeps the connection independent of the fragment, and
        // serviceBound takes bindService's return value.
        Intent intent = new Intent(context, ThreatAndHintService.class);
        intent.putExtra("enfina", engineKey);
        if (serviceBound) unbindThreatService();
        serviceBound = context.getApplicationContext().bindService(intent, threatServiceConnection, Context.BIND_AUTO_CREATE);
    }

    protected void submitGameStats() {
        // Fills the ids, invalid count, challenge type, ply count and both players as JSON; a
        // serialisation error leaves the player fields unset.
        AppUtils.log("BF setgmStat");
        statsTracker.stats.setGameId(gamePlay.challengeId);
        statsTracker.stats.setInvalidMoves(invalidMoveCount);
        statsTracker.stats.setChallengeType(getChallengeType());
        if (boardHelper.mGame != null)
            statsTracker.stats.setPlyCount(boardHelper.getLastPly());
        else
            statsTracker.stats.setPlyCount(0);
        ObjectMapper objectmapper = new ObjectMapper();
        try {
            String whitePlayerDetails = objectmapper.writeValueAsString(gamePlay.white);
            String blackPlayerDetails = objectmapper.writeValueAsString(gamePlay.black);
            statsTracker.stats.setWhitePlayer(whitePlayerDetails);
            statsTracker.stats.setBlackPlayer(blackPlayerDetails);
        } catch (JsonProcessingException e) {
            e.printStackTrace();
        }
    }

    /* update player icons for both sides */
    protected void initPlayerIconsForBoth() {
        // 20 dp and 11 dp, converted to pixels, go to each side's icon.
        int x1 = (int) AppUtils.dpToPx(20, context);
        int y1 = (int) AppUtils.dpToPx(11, context);

        updatePlayerIcons(x1, y1, 0);
        updatePlayerIcons(x1, y1, 1);
    }

    /* board icon if the player uses a board, else mobile icon */
    private void updatePlayerIcons(int x1, int y1, int color) {
        // Board players get the board icon at 20 by 20 dp (y1 takes x1's value); others get the
        // mobile icon with 11 and 20 dp. White uses setScore and highlightSquare, black uses
        // setProgress and animateMove.
        LocalPlayer localPlayer = buildLocalPlayer(gamePlay, color, context);
        int boardIcon = color == 0 ? R.drawable.ic_profile_board_icon : R.drawable.ic_board_indicator_for_black_bg;
        int mobileIcon = color == 0 ? R.drawable.ic_mobile_gray_icon : R.drawable.ic_mobile_white_icon;
        if (localPlayer.isWithSqf == 1) {
            y1 = x1;
        } else {
            boardIcon = mobileIcon;
        }
        if (color == 0) {
            this.view.setScore(boardIcon);
            this.view.highlightSquare(y1, x1);
        } else {
            this.view.setProgress(boardIcon);
            this.view.animateMove(y1, x1);
        }
    }

    /**
     * check if the move made on the board is a promotion
     *
     * @param currentGame current game
     * @param moveMade    last move made
     * @return true if promoted on board otherwise false.
     */
    private boolean didPromoteOnBoard(chesspresso.game.Game currentGame, String moveMade) {
        boolean ispromoted = false;
        // Any exception from the parser counts as no promotion.
        try {
            AppUtils.log("BF didPromoteOnBoard = " + moveMade);
            char p = PgnParser.getPromotionPiece(currentGame, moveMade);
            if (p != '\0' && chesspresso.move.Move.isPromotion(p))
                ispromoted = true;
        } catch (Exception e) {

        }
        return ispromoted;
    }

    /**
     * trim move from last index.
     */
    void trimMoveList(int ply) {
        if (moves.size() > ply) {
            // subList returns a view of the old list, and later recordMove calls add through that
            // view.
            moves = moves.subList(0, ply);
        }
        view.showMoveList(moves);
    }

    @Override
    public void onIncrementApplied(long w) {
        // Passes the time to showFen, then to showNotice for a white user or showTitle otherwise;
        // onTimeoutSet uses the opposite pair.
        String timeToDisplay = formatElapsedTime(w);
        this.view.showFen(timeToDisplay);
        if (isWhiteTurn()) {
            this.view.showNotice(timeToDisplay);
        } else
            this.view.showTitle(timeToDisplay);
    }

    public static String formatElapsedTime(Long elapsedTime) {
        // Milliseconds to mm:ss, or hh:mm:ss when the hour is non-zero; hours wrap at 24. Example:
        // 3,725,000 ms is 3725 s, giving 01:02:05; 65,000 ms gives 01:05.
        StringBuilder buf = new StringBuilder();
        NumberFormat format = new DecimalFormat("00");
        long seconds = elapsedTime / 1000;
        int sec1 = (int) seconds % 60;
        int min = (int) (seconds / 60 % 60);
        int hour = (int) (seconds / 3600 % 24);
        if (hour > 0) {
            buf.append(format.format(hour));
            buf.append(":");
        }

        buf.append(format.format(min));
        buf.append(":");
        buf.append(format.format(sec1));

        return buf.toString();
    }

    @Override
    public void onClockRunning(boolean started) {
        // A running clock is reported as turn-over with result 127.
        onTurnOver(started, 127);
    }

    @Override
    public void onTurnOver(boolean isOver, int result) {
        // The pending move is cleared before the helper handles time-over.
        pendingMoveText = null;
        boardHelper.onTimeOver(isOver, result);
    }

    @Override
    public void onTimerTick() {
        // Each countdown tick tells the helper that a move was made.
        boardHelper.onMoveMade();
    }

    @Override
    public void onTimeoutSet(long w) {
        String timetoDisplay = formatElapsedTime(w);
        this.view.setStatus(timetoDisplay);
        if (isWhiteTurn()) {
            this.view.showTitle(timetoDisplay);
        } else {
            this.view.showNotice(timetoDisplay);
        }
    }

    protected void updateBoardState(boolean restore) {
        // Refreshes the turn indicator, the captured pieces and board input; a threat is cleared
        // once the position is out of check.
        chesspresso.game.Game game = boardHelper.mGame;
        if (isTurnIndicatorEnabled())
            updateTurnIndicator(isUserTurn(), boardHelper.isUserWhite());
        clearDisplay(game);
        this.view.setBoardEnabled(restore);
        if (game.getPosition().isCheck() == false) {
            threatInfo = null;
        }
    }

    protected boolean isTurnIndicatorEnabled() {
        return true;
    }

    /**
     * show the captured pieces of both sides
     */
    protected void clearDisplay(chesspresso.game.Game game) {
        chesspresso.position.Position fen = game.getPosition();
        // Captured counts are start counts minus the pieces on the board, with piece codes as in
        // the variable names and colour 0 for white. With six white pawns left, pawnCount is 2. A
        // promotion can push a count negative, and appendPieceMarker then adds nothing. The
        // controller buffers are emptied at the end for the next call.
        int pawnCount = 8 - fen.getNumOfPieces(5, 0);
        int rookCount = 2 - fen.getNumOfPieces(3, 0);
        int knightCount = 2 - fen.getNumOfPieces(1, 0);
        int bishopCount = 2 - fen.getNumOfPieces(2, 0);
        int queenCount = 1 - fen.getNumOfPieces(4, 0);
        int pPawnCount = 8 - fen.getNumOfPieces(5, 1);
        int pRookCount = 2 - fen.getNumOfPieces(3, 1);
        int pKnightCount = 2 - fen.getNumOfPieces(1, 1);
        int pBishopCount = 2 - fen.getNumOfPieces(2, 1);
        int pQueenCount = 1 - fen.getNumOfPieces(4, 1);
        appendPieceMarker(queenCount, this.controller.whiteCaptured, 'w');
        appendPieceMarker(rookCount, this.controller.whiteCaptured, 't');
        appendPieceMarker(bishopCount, this.controller.whiteCaptured, 'v');
        appendPieceMarker(knightCount, this.controller.whiteCaptured, 'm');
        appendPieceMarker(pawnCount, this.controller.whiteCaptured, 'o');

        // black count
        appendPieceMarker(pQueenCount, this.controller.blackCaptured, 'w');
        appendPieceMarker(pRookCount, this.controller.blackCaptured, 't');
        appendPieceMarker(pBishopCount, this.controller.blackCaptured, 'v');
        appendPieceMarker(pKnightCount, this.controller.blackCaptured, 'm');
        appendPieceMarker(pPawnCount, this.controller.blackCaptured, 'o');
        int[] whiteCount = new int[]{pawnCount, knightCount, bishopCount, rookCount, queenCount};
        int[] blackCount = new int[]{pPawnCount, pKnightCount, pBishopCount, pRookCount, pQueenCount};
        this.view.setPieces(whiteCount, blackCount);

        this.controller.whiteCaptured.delete(0, this.controller.whiteCaptured.length());
        this.controller.blackCaptured.delete(0, this.controller.blackCaptured.length());
    }

    private void reportGameSettings() {
        // Logs network state, sound and manual parking as 0/1 flags under GameStats.
        HashMap<String, Object> parData = new HashMap<>();
        String isSoundEnabled = soundEnabled ? "1" : "0";
        String manuParking = !boardHelper.isManualParking() ? "0" : "1";
        parData.put("internet", String.valueOf(AppUtils.isNetworkAvailable(context)));
        parData.put("gamesound", isSoundEnabled);
        parData.put("manualparking", manuParking);
        AppUtils.logEvent(context, "GameStats", parData);
    }

    private boolean isDfuConnected() {
        return BleDeviceManager.getInstance() != null && BleDeviceManager.getInstance().isConnected();
    }

    protected void cleanupGame() {
        // Runs once per game and only after a helper exists; it calls cleanup on the helper and on
        // the shared clock, move, parking and board-state singletons.
        if (!gameCleaned) {
            if (boardHelper != null) {
                boardHelper.cleanup();
                ClockController.getInstance().cleanup();
                MoveHelper.getInstance().cleanup();
                ParkingHelper.getInstance().cleanup();
                BoardStateUtil.getInstance().cleanup();
                if (broadcastManager != null)
                    broadcastManager.unregister();
                gameCleaned = true;
            }
        }
    }


    void updateSelection(int result, boolean isSoundOn) {
        // Sound codes play only when sound is on.
        if (isSoundOn)
            this.view.setSelection(result);
    }


    @Override
    public void showError(String move) {
        // 1 means a promotion: the move is stored for the piece picker and sound 7 plays. 2 marks
        // the move accepted. 3 goes back to the helper as invalid.
        int response;
        MoveVO moveVO = new MoveVO();
        moveVO.setMove(move);
        if (boardHelper instanceof RemoteGameHelper) {
            response = validateRemoteMove(moveVO);
        } else response = validateMove(moveVO);
        if (1 == response) {
            moveAccepted = true;
            startPromotion(move);
            updateSelection(7, true);
        } else if (2 == response) {
            moveAccepted = true;
        } else if (3 == response) {
            boardHelper.acknowledgeInvalidMove(move);
        }
    }

    public boolean shouldResetBoard() {
        // Parking type 2 or board mode 1 gives false. Otherwise self-parking or resettable boards
        // give true, and other boards give true only for the "GKS" board-type preference while
        // connected.
        if (gamePlay.boardparkingtype != 2 && boardMode != 1) {
            String prefBoardType = PreferenceManager.getDefaultSharedPreferences(context).getString("boardtype", null);
            ScanResult device = BleDeviceManager.getInstance().connectedDevice;
            if (!BoardUtil.isSelfParkingBoard(device) && !BoardUtil.isResettableBoard(device)) {
                return "GKS".equals(prefBoardType) && BleDeviceManager.getInstance() != null
                        && BleDeviceManager.getInstance().isConnected();
            }
            return true;
        }
        return false;
    }

    private void proposeDraw() {
        // Logged only when the helper accepts the offer.
        if (boardHelper.offerDraw())
            saveAction("proposeadraw");

    }

    private void updateMoveCountdown() {
        // Runs only below version 401 on non-pro boards and needs a last move. It steps mGame back
        // and forward to read both positions. The timer is built on the UI thread, and each tick
        // first checks that it is still the newest timer and that the game was not cleaned.
        int moveCount = BoardCommand.parseVersionNumber(MainActivity.defaultLabel);
        if (moveCount < 401 && BoardUtil.isProBoard(BleDeviceManager.getInstance().connectedDevice) == false) {
            // lastFena is read before goBack() and oldFen after it; goForward() then follows. The two
            // positions go to MoveTimeCalculator in that order.
            chesspresso.position.Position lastFena = new chesspresso.position.Position(boardHelper.mGame.getPosition());
            chesspresso.move.Move last = boardHelper.mGame.getLastMove();
            boardHelper.mGame.goBack();
            chesspresso.position.Position oldFen = new chesspresso.position.Position(boardHelper.mGame.getPosition());
            boardHelper.mGame.goForward();

            int countdownMs = MoveTimeCalculator.calculate(previousPly, last.getFromSqi(), last.getToSqi(), last.isCapturing(), lastFena, oldFen);
            previousPly = last.getToSqi();
            fragment.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    final CallTimer[] timer = new CallTimer[1];
                    timer[0] = new CallTimer(countdownMs, 1000L, () -> {
                        if (threatTimer == timer[0] && !gameCleaned)
                            BoardGamePresenter.this.onTimerTick();
                    });
                    threatTimer = timer[0];
                    threatTimer.start();
                }
            });

        }

    }

    /**
     * initialize game play for the fragment
     */
    protected void attachGamePlay(GamePlay gamePlay, BaseBoardFragment fragment) {
        // Context and controller come first; the helper is then created for the mode and
        // initialised, and any earlier broadcast manager is replaced before the new one registers
        // for the mode. Stats start with the current time, the analysis service is bound, and
        // ParkingHelper gets the board mode and parking type.
        context = fragment.getContext();
        this.fragment = fragment;
        this.controller = BoardController.getInstance(context, false);
        this.controller.active = true;
        boardHelper = BoardHelperFactory.create(gamePlay.mode, this);
        statsTracker = StatsTracker.getInstance();
        player = AppUtils.getPlayer(context);

        SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(context);
        soundEnabled = shared.getBoolean("issoundenable", true);
        useAppOnly = shared.getBoolean("use_app_only", false);

        ClockController.getInstance().setListener(this);

        if (boardHelper != null)
            boardHelper.initGame(gamePlay, fragment);

        // a rebuilt board view attaches again: the receiver of the last view goes first
        if (broadcastManager != null)
            broadcastManager.unregister();
        broadcastManager = new BoardBroadcastManager(context, this);
        broadcastManager.register(gamePlay.mode);
        gameStartTime = System.currentTimeMillis();
        statsTracker.stats.setStartTime(gameStartTime);
        statsTracker.start(gamePlay, context);
        bindThreatService(fragment.getContext());
        ParkingHelper.getInstance().init(boardMode, gamePlay.boardparkingtype);
    }

    /**
     * Subclasses return false to keep loadGameFromPgn from moving a parsed game to its last ply.
     */
    protected boolean isResumeAllowed() {
        return true;
    }


    @Override
    public void onTimeUpdated(int result, int subResult) {
        // Once markGameOver allows it: LEDs off, clock stopped, stats and settings logged, coins
        // settled and the pojo built. cleanupGame runs next, then the result command goes to the
        // board if the helper asks for it. Replay mode plays a result sound, analytics are sent,
        // and the subclass hook shows the outcome.
        if (markGameOver(result, subResult)) {
            MoveHelper moveBuilder = MoveHelper.getInstance();
            moveBuilder.clearLeds();
            sendDebugLog("game over = " + result + " subresult = " + subResult);
            ClockController.getInstance().stop();
            updateGameStatus(result, subResult);
            reportGameSettings();
            int userResults = computeUserResult(result, gamePlay);
            int coinCount = awardCoins(userResults);
            gameOverPojo = buildGameOverPojo(result, subResult, coinCount);
            cleanupGame();
            ProCommandSender.GameEvent event = AppUtils.toGameEvent(gameOverPojo.result);
            if (boardHelper.shouldSendGameResultToBoard()) {
                BoardCommand.selectCommandForVersion(MainActivity.defaultLabel).sendGameCommand(event, null);
            }
            if (isReplayMode()) {
                int userResult = gameOverPojo.userResult;
                // A user result of 1 plays sound 2, -1 plays 3, 0 plays 1, and anything else plays
                // 0.
                updateSelection(userResult != 0 ? userResult == 1 ? 2 : userResult == -1 ? 3 : 0 : 1, soundEnabled);
            }
            reportGameCompleteAnalytics(gameOverPojo);
            onGameOverHandled(result, subResult, gameOverPojo);
        }
    }


    void reportGameCompleteAnalytics(GameOverPojo gameOverPojo) {
        // Board name, firmware and connection come from BleDeviceManager; total time is measured
        // from gameStartTime, set in attachGamePlay.
        String boardType = BoardUtils.getBoardName(BleDeviceManager.getInstance().connectedDevice);
        AnalyticsLogger.Companion analyticsLogger = AnalyticsLogger.Companion;
        String resultName = analyticsLogger.getGameResult(gameOverPojo.result);
        String board_fw = BleDeviceManager.getInstance().firmwareVersion;
        String subResultName = analyticsLogger.getGameSubResult(gameOverPojo.subResult);

        GameTypeMapper.GameVariant variant = GameTypeMapper.mapGameType(gameOverPojo.gametype, BleDeviceManager.getInstance().isConnected());

        long totalTime = System.currentTimeMillis() - gameStartTime;
        HashMap<String, Object> parData = new HashMap<>();
        parData.put(AnalyticsParam.total_time.name(), String.valueOf(totalTime));
        parData.put(AnalyticsParam.board_type.name(), boardType);
        parData.put(AnalyticsParam.game_end_status.name(), resultName);
        parData.put(AnalyticsParam.move_count.name(), String.valueOf(boardHelper.getLastPly()));
        parData.put(AnalyticsParam.hints_used.name(), String.valueOf(hintsUsed));
        parData.put(AnalyticsParam.user_os.name(), "Android");
        parData.put(AnalyticsParam.board_fw.name(), board_fw);
        parData.put(AnalyticsParam.game_sub_result.name(), subResultName);
        parData.put(AnalyticsParam.game_type.name(), variant.name());
        parData.put(AnalyticsParam.player_id.name(), player.getPlayerId());
        parData.put(AnalyticsParam.threats_used.name(), String.valueOf(threatsUsed));
        parData.put(AnalyticsParam.game_id.name(), gameOverPojo.challengeId);
        parData.put(AnalyticsParam.take_back_used.name(), String.valueOf(takeBacksUsed));
        parData.put(AnalyticsParam.invalid_moves.name(), String.valueOf(invalidMoveCount));
        String isBoardGame = (BleDeviceManager.getInstance().isConnected() ? AnalyticsParam.yes : AnalyticsParam.no).name();
        parData.put(AnalyticsParam.is_board_game.name(), isBoardGame);
        AppUtils.logEvent(context, AnalyticsParam.game_complete.name(), parData);
    }

    protected void onGameOverHandled(int result, int subResult, GameOverPojo gameOverPojo) {
        this.view.showGameOver(gameOverPojo);
    }

    public int awardCoins(int userResult) {
        // The bet counts only for online games; CoinCalculator combines it with the user result,
        // the mode and the last ply. A positive sum is credited, a negative one is debited as its
        // absolute value, and zero changes nothing.
        int sum = 0;
        if (boardHelper instanceof OnlineGameHelper) {
            sum = ((OnlineGameHelper) boardHelper).betAmount;
        }
        int coins = new CoinCalculator().calculate(sum, userResult, gamePlay.mode, boardHelper.getLastPly());
        sendDebugLog("coins = " + coins);
        if (coins > 0) {
            WalletManager.getInstance().credit(coins, 1, player, context, "won", null, gamePlay.challengeId);
        } else if (coins < 0) {
            WalletManager.getInstance().debit(coins * -1, 1, player, context, "lost", null, gamePlay.challengeId);
        }

        return coins;
    }

    /**
     * 1 win, -1 loss, 0 draw, 99 and 3 for other results
     */
    int computeUserResult(int result, GamePlay gamePlay) {
        int userResults;
        // Example: a black user with result 2 gets 1, and with result 0 gets -1. 99 stays 99, a
        // draw (1) gives 0, and everything else gives 3.
        if ((gamePlay.isUserWhite && result == 0) || (!gamePlay.isUserWhite && result == 2)) {
            userResults = 1;
        } else if ((gamePlay.isUserWhite && result == 2) || (!gamePlay.isUserWhite && result == 0)) {
            userResults = -1;
        } else if (result == 99) {
            userResults = 99;
        } else if (result == 1) {
            userResults = 0;
        } else {
            userResults = 3;
        }

        sendDebugLog("user result = " + userResults);
        return userResults;
    }


    protected GameOverPojo buildGameOverPojo(int result, int subResult, int coins) {
        // Also stores subResult in the field. getFen moves the game to its last ply and back, and
        // shouldResetBoard reads the board state at this moment.
        this.subResult = subResult;
        GameOverPojo gameOverPojo = new GameOverPojo();
        gameOverPojo.challengeId = gamePlay.challengeId;
        gameOverPojo.result = result;
        gameOverPojo.subResult = this.subResult;
        gameOverPojo.userResult = computeUserResult(result, gamePlay);
        gameOverPojo.mode = gamePlay.mode;
        gameOverPojo.isReadyToreset = boardHelper.getIsOkReceived();
        gameOverPojo.lastPly = boardHelper.getLastPly();
        gameOverPojo.fen = getFen();
        gameOverPojo.pgn = PgnParser.toPgn(boardHelper.mGame);
        gameOverPojo.isFromP1 = gamePlay.isUserP1;
        gameOverPojo.isUserWhite = gamePlay.isUserWhite;
        gameOverPojo.whitePlayer = gamePlay.white;
        gameOverPojo.blackPlayer = gamePlay.black;
        gameOverPojo.gametype = gamePlay.gametype;
        gameOverPojo.coinCount = coins;
        gameOverPojo.isCompleted = true;
        gameOverPojo.gamesubType = gamePlay.challengesubtype;
        gameOverPojo.shouldResetBoard = shouldResetBoard();
        return gameOverPojo;
    }

    boolean isCastleMove(chesspresso.move.Move move) {
        // Needs a non-null move, unlike isEnPassantMove.
        return move.isShortCastle() || move.isLongCastle();
    }

    /* check if move is en passant. */
    boolean isEnPassantMove(chesspresso.move.Move move) {
        boolean isEnpass = false;
        if (move != null) {
            isEnpass = chesspresso.move.Move.isEPMove(move.getShortMoveDesc());
        }
        return isEnpass;
    }

    @Override
    public boolean canFinishMove(chesspresso.move.Move move, int moveType) {
        // While hints are on, the move is added to MoveHelper; if that yields a pending hint, it
        // is sent as move LEDs and false is returned.
        MoveHelper moveBuilder = MoveHelper.getInstance();
        if (!moveBuilder.isHintDisabled()) {
            moveBuilder.addMove(move, moveType);
            String hintText = moveBuilder.getPendingHint();
            if (hintText != null) {
                BoardCommand.selectCommandForVersion(MainActivity.defaultLabel).sendMoveLed(hintText);
                return false;
            }
        }
        return true;
    }

    private void finishLedUpdate(boolean turnOverFlag, MoveHelper moveBuilder) {
        // A complete move resets MoveHelper, turns the LEDs off and tells the helper a move was
        // made.
        if (turnOverFlag) {
            moveBuilder.reset();
            moveBuilder.clearLeds();
            BoardCommand.selectCommandForVersion(MainActivity.defaultLabel).sendLedState(BoardCommand.LedCommand.playledoff);
            boardHelper.onMoveMade();
        }
    }

    boolean isLocalPlayerId(String playerId) {
        return player.getPlayerId().equals(playerId);
    }

    private int handleEngineMove(String value, String[] legals, MoveHelper move, String last) {
        // A board move equal to the game's last move is the opponent or engine move being
        // reproduced; 0 means nothing new was applied.
        if (legals[0].equals(last)) {
            sendEngineMoveToBoard(legals[0], move, last);
            move.clearLeds();
            return 0;
        }
        return handleUnexpectedMove(value, legals, move, last);
    }

    private int handleUnexpectedMove(String value, String[] legals, MoveHelper move, String last) {
        int isValid;
        // Remote games apply the move only when BoardStateUtil calls the board valid, and return 0
        // otherwise. A result of 1 starts the promotion, 2 refreshes the state and clears the
        // invalid mark, and 3 shows the invalid hint.
        AppUtils.logDebug("last move not equal = " + (legals[0].equals(last)));
        MoveVO vo = new MoveVO();

        vo.setMove(legals[0]);
        if (boardHelper instanceof RemoteGameHelper) {
            if (!BoardStateUtil.getInstance().checkMoveValid()) {
                MoveHelper.getInstance().clearLeds();
                return 0;
            }
            isValid = ((RemoteGameHelper) boardHelper).applyMove(vo);
        } else
            isValid = validateMove(vo);
        if (1 == isValid) {
            moveAccepted = true;
            startPromotion(vo.getMove());
            move.markMoveDone(legals[0]);
            updateSelection(7, true);
            move.clearLeds();
        } else if (2 == isValid) {
            updateBoardState(false);
            move.markMoveDone(legals[0]);
            BoardStateUtil.getInstance().clearInvalidState();
            move.clearLeds();

            moveAccepted = true;
        } else if (3 == isValid) {
            showInvalidMoveHint(legals, last);
        }
        return isValid;
    }

    private void sendEngineMoveToBoard(String move, MoveHelper moveBuilder, String last) {
        // A pending MoveHelper hint, or the squares of an en passant last move, go to boards with
        // path support as a "25#...*" command and set engineMoveSent; otherwise engineMoveSent is
        // cleared.
        chesspresso.move.Move lastMove = boardHelper.mGame.getLastMove();
        boardHelper.setEngineMoveSet(false, null);
        AppUtils.logDebug("last move equal = " + move.equals(last));
        boolean pathSupported = BoardCommand.selectCommandForVersion(MainActivity.defaultLabel).supportsMovePath();
        String pendingHint = moveBuilder.getPendingHint();
        if (pendingHint != null && pathSupported) {
            engineMoveSent = true;
            String command = "25#" + pendingHint + "*";
            boardHelper.sendMoveToBoard(command);
        } else if (lastMove != null && chesspresso.move.Move.isEPMove(lastMove.getShortMoveDesc()) && pathSupported) {
            String squares = moveBuilder.getEnPassantSquares(lastMove, boardHelper.mGame.getPosition().getToPlay());
            engineMoveSent = true;
            String command = "25#" + squares + "*";
            boardHelper.sendMoveToBoard(command);
        } else {
            engineMoveSent = false;
        }
    }

    private void showInvalidMoveHint(String[] legals, String engineMove) {
        // With no last move, only the LEDs clear. Otherwise a pending move shows the invalid-move
        // pattern against it, and without one the last move is highlighted.
        chesspresso.move.Move originalMove = boardHelper.mGame.getLastMove();
        MoveHelper moveBuilder = MoveHelper.getInstance();
        if (originalMove != null) {
            if (originalMove.isPromotion() == false || originalMove.isLongCastle() == false || originalMove.isShortCastle() == false) {
                moveBuilder.clearLeds();

                if (pendingMoveText != null) {
                    moveBuilder.showInvalidMove(engineMove, originalMove);
                } else {
                    moveBuilder.highlightMove(originalMove, boardHelper.mGame.getPosition().getToPlay());
                }
            }
        } else {
            moveBuilder.clearLeds();
        }
    }

    private void registerBroadcastListener() {
        if (dfuConnected) {
            BatteryHelper.getInstance().register(this, context);
        }
    }

    void updateBoardIcon() {
        // While connected, only the user's colour gets the board icon.
        if (BleDeviceManager.getInstance() != null && BleDeviceManager.getInstance().isConnected()) {
            if (gamePlay.isUserWhite) {
                view.setScore(R.drawable.ic_profile_board_icon);
            } else {
                view.setProgress(R.drawable.ic_board_indicator_for_black_bg);
            }
        }
    }

    @Override
    public void onEvaluationChanged(Double score) {
        this.view.setEvaluation(score);
    }

    private String adjustForCastling(String bestMove) {
        // With a hint and a capturing last move, the string that MoveHelper.getFromSquare gives
        // for the hint is removed from bestMove, and the hint's destination (characters 2 and 3)
        // is appended; the result is also kept in adjustedMove. Needs a last move whenever a hint
        // is set.
        chesspresso.move.Move move = boardHelper.mGame.getLastMove();
        if (hintMove != null && move.isCapturing()) {
            String originalPiece = MoveHelper.getInstance().getFromSquare(hintMove);
            bestMove = bestMove.replace(originalPiece, "") + hintMove.substring(2, 4);
            adjustedMove = bestMove;
        }
        return bestMove;
    }

    private void updateClocksFromMove(MoveVO vo) {
        // With black to play (1) the clock text follows onTimeoutSet's view calls; otherwise it
        // follows onIncrementApplied's.
        chesspresso.position.Position fen = boardHelper.mGame.getPosition();

        String clock = vo.getClock();
        if (clock != null) {
            if (fen.getToPlay() == 1) {
                this.view.setStatus(clock);
                if (isWhiteTurn()) {
                    this.view.showTitle(clock);
                } else this.view.showNotice(clock);
            } else {
                this.view.showFen(clock);
                if (isWhiteTurn()) {
                    this.view.showNotice(clock);
                } else this.view.showTitle(clock);
            }
        }
    }

    protected boolean shouldUpdateClocks() {
        return false;
    }

    void updateMoveHint(String last) {
        chesspresso.game.Game game = boardHelper.mGame;
        if (game != null) {
            chesspresso.move.Move move = game.getLastMove();
            if (move != null) {
                // engineMoveSent is true after castling, which keeps the next board message from
                // lighting green.
                engineMoveSent = move.isShortCastle() || move.isLongCastle();
                MoveHelper.getInstance().setLastMove(move, last);
                MoveHelper.getInstance().highlightMove(move, boardHelper.mGame.getPosition().getToPlay());
            }
        }
    }

    void sendGameStartToBoard(boolean isResume) {
        // Sent only for new games on connected non-FEN boards: GAMEWHITE or GAMEBLACK by the
        // user's colour.
        if (!BoardUtil.isFenBoard(BleDeviceManager.getInstance().connectedDevice) && dfuConnected && !isResume) {
            String command = boardHelper.isUserWhite() ? "GAMEWHITE" : "GAMEBLACK";
            BoardCommand.selectCommandForVersion(MainActivity.defaultLabel).sendFileCommand(command);
        }
    }


    private void toggleClock() {
        // Hiding calls setLoading with the user's colour; showing calls hideBoard.
        saveAction("toggle");
        if (clockVisible) {
            clockVisible = false;
            this.view.setLoading(isWhiteTurn());
        } else {
            clockVisible = true;
            this.view.hideBoard();
        }
    }

    @Override
    public void onReconnect() {
        sendDebugLog("onReconnect");
        // Sends the current position to the board again.
        resumeGameOnBoard(boardHelper.mGame.getPosition().getFEN());
    }


    /**
     * While minimised, board move hints are enabled and the clock times are set again, which holds
     * both clocks. Expanding resumes the clock of an online game with 1, of another game where it
     * stopped. getTimes must hold two entries when the first is non-null.
     */
    private void toggleParkingMode() {

        if (boardMinimized) {
            if (ClockController.getInstance() != null) {
                if (boardHelper instanceof OnlineGameHelper) {
                    ((OnlineGameHelper) boardHelper).resumeClock(1);
                } else {
                    ClockController.getInstance().restart();
                }
            }
            boardMinimized = false;
            this.view.setBoardSize(8);
        } else {
            if (ClockController.getInstance() != null) {
                List<Long> timeInMillis = ClockController.getInstance().getTimes();
                if (timeInMillis != null && timeInMillis.get(0) != null) {
                    ClockController.getInstance().setTimes(timeInMillis.get(0).longValue(), timeInMillis.get(1).longValue());
                }
            }
            boardMinimized = true;
            this.view.setBoardSize(0);
        }

        // Move hints on the board are on exactly while the view is minimised.
        BoardCommand.selectCommandForVersion(MainActivity.defaultLabel).setMoveHintsEnabled(boardMinimized);
    }

    /**
     * Text-command boards are resumed only after at least one getCurrentPly() move. The side string is "LIVE"
     * in mode 7, otherwise the user's colour. Other boards get the resumegame action.
     */
    private void resumeGameOnBoard(String fenString) {
        if (BoardCommand.selectCommandForVersion(MainActivity.defaultLabel) instanceof TextCommandSender) {
            if (boardHelper.mGame.getCurrentPly() > 0) {
                // Example: mode 7 sends LIVE, and a white user in any other mode sends GAMEWHITE.
                String playerSide = gamePlay.mode != 7 ? gamePlay.isUserWhite ? "GAMEWHITE" : "GAMEBLACK" : "LIVE";
                Intent intent = new Intent(context, ResumeJobIntent.class);
                intent.putExtra("fenstirng", fenString);
                intent.putExtra("playerside", playerSide);
                ResumeJobIntent.enqueueWork(context, intent);
                if (boardHelper.mGame.getLastMove() != null) {
                    String originalPiece = MoveHelper.getInstance().getOriginalPiece(boardHelper.mGame.getLastMove(), boardHelper.getLastMoveToSend(boardHelper.mGame));
                    BoardCommand.selectCommandForVersion(MainActivity.defaultLabel).sendFen(fenString, originalPiece);
                } else {
                    // With no last move, a fixed piece string goes with the FEN.
                    BoardCommand.selectCommandForVersion(MainActivity.defaultLabel).sendFen(fenString, "P2234");
                }
            }
        } else {
            BoardCommand.selectCommandForVersion(MainActivity.defaultLabel).sendBoardAction(BoardCommand.BoardAction.resumegame);
        }
    }

    @Override
    public void unConnected() {
        sendDebugLog("disconnected");
        // Logs the disconnect with game id, mode, ply, board flag, battery and invalid count, and
        // shows the view's draw dialog.
        String msg = String.format("game+ id = %s, game_type = %s, current_ply = %s, is_board_game = %s, battery = %s, invalid_count = %s",
                gamePlay.challengeId, gamePlay.mode, boardHelper.mGame.getCurrentPly(), dfuConnected, batteryLevel, invalidMoveCount);
        this.view.showDrawDialog();
        reportDisconnect(HomeEvent.duringGame.name(), ConnectionState.disconnected.name(), msg);
    }

    void reportDisconnect(String name, String name1, String msg) {
        // OS and version are fixed strings, and two fields are left empty.
        HomeScreenHelper.Companion.sendFailureCases(player.getPlayerId(), player.getEmail(), "Android", "1.0.12", "", "", name, name1, msg);
    }

    @Override
    public void onMoveCountChanged(int moveCount) {
        // Picture-mode boards are forced to mode 2; others take the reported count.
        boardMode = BoardUtil.isPictureModeBoard(BleDeviceManager.getInstance().connectedDevice) ? 2 : moveCount;
    }

    /**
     * suggest the first moves when pieces of the starting rows were lifted
     */
    void maybeSuggestMoves(String fen) {
        ScanResult result = BleDeviceManager.getInstance().connectedDevice;
        if (boardHelper.mGame.getTotalNumOfPlies() == 0 && allowSuggestions && (BoardUtil.isSelfParkingBoard(result) || BoardUtil.isSelfParkingLiteBoard(result))) {
            // The string is cut into two-character squares, so "e2e4" gives ["e2", "e4"]. They are
            // then tested like the pro-board suggestion in showToast, but for self-parking boards.
            Iterable<String> splits = Splitter.fixedLength(2).split(fen);
            ArrayList<String> squares = new ArrayList<>();
            for (String split : splits) {
                squares.add(split);
            }
            if (squares.size() > 1) {
                char[] first = squares.get(0).toCharArray();
                char[] second = squares.get(1).toCharArray();
                if (isWhiteTurn()) {
                    if (first[1] == '7' || first[1] == '8' || second[1] == '7' || second[1] == '8') {
                        allowSuggestions = false;
                        view.showHistory(squares);
                    }

                } else {
                    if (first[1] == '2' || first[1] == '1' || second[1] == '2' || second[1] == '1') {
                        allowSuggestions = false;
                        view.showHistory(squares);
                    }

                }
            }
        }
    }

    void handleExit() {
        // After cleanup the result is shown again with zero coins; a pending draw shows the offer;
        // otherwise the resign dialog gets the mode and the ply.
        if (gameCleaned) {
            GameOverPojo gameOverPojo = buildGameOverPojo(boardHelper.mGame.getResult(), subResult, 0);
            this.view.showGameOver(gameOverPojo);
        } else if (isDrawPending()) {
            this.view.showDrawOffer();
        } else this.view.showResignDialog(gamePlay.mode, boardHelper.mGame.getCurrentPly());
    }

    @Override
    public void hideProgress() {
        // Turns the LEDs off and drops the parking state. It restarts the clock when boardBusy was
        // set, and hands the last move back to MoveHelper when a move was pending, before clearing
        // the pending move and the hint.
        BoardCommand.selectCommandForVersion(MainActivity.defaultLabel).sendLedState(BoardCommand.LedCommand.playledoff);
        ParkingHelper.getInstance().reset();
        ParkingHelper.getInstance().pendingSquare = null;
        if (boardBusy) {
            boardBusy = false;
            ClockController.getInstance().restart();
        }
        if (pendingMoveText != null) {
            String last = boardHelper.getLastMoveToSend();
            int ply = boardHelper.mGame.getTotalNumOfPlies();
            chesspresso.move.Move move = boardHelper.mGame.getLastMove();
            MoveHelper.getInstance().restoreLastMove(last, ply, move, this);
        }
        pendingMoveText = null;
        hintMove = null;
        MoveHelper.getInstance().clearLeds();
        if (needsRefresh) {
            onTimeUpdated(pendingResultCode, subResult);
        }
    }

    @Override
    public void onScoreChanged(Integer scoreplay) {
        // Only a value of 1 acts: the slot of the side opposite the user's colour (setProgress and
        // animateMove for a white user) gets a board icon at 20 by 20 dp.
        if (scoreplay != null && scoreplay.intValue() == 1) {
            int size = (int) AppUtils.dpToPx(20, context);
            int boardIcon = isWhiteTurn() ? R.drawable.ic_profile_board_icon : R.drawable.ic_board_indicator_for_black_bg;
            if (isWhiteTurn()) {
                this.view.setProgress(boardIcon);
                this.view.animateMove(size, size);
            } else {
                this.view.setScore(boardIcon);
                this.view.highlightSquare(size, size);
            }
        }
    }

    /**
     * Receive move callback from board
     */
    @Override
    public void onPiecesUpdated(List<Integer> oldPos, List<Integer> newPos) {
        // newPos needs at least as many entries as oldPos.
        for (int i = 0; i < oldPos.size(); i++) {
            moveCodes.add(oldPos.get(i));
            moveValues.add(newPos.get(i));
        }
    }

    @Override
    public void onConnected() {
        // Acknowledgement 0 follows the view update.
        connected = true;
        this.view.onConnected();
        boardHelper.setAck(0);
    }

    @Override
    public void onConnectionLost() {
        connected = false;
        this.view.showSetup();
    }

    private void showOptionsForMove(String source, String[] possibleMoves, MoveHelper move) {

        // When MoveHelper finds missing-piece squares, they are lit; a named piece also stores
        // them in pendingMove for resolvePendingMove, and the prompt is shown. When nothing is
        // found, the prompt is cleared.
        MoveHelper.MoveResult result = move.findMissingPiece(possibleMoves, source, boardHelper.mGame.getPosition().getToPlay(), isUserTurn());
        if (result != null && result.squares.length() != 0) {
            BoardCommand.selectCommandForVersion(MainActivity.defaultLabel).sendHintOrThreat(result.squares, true);
            String playerName = result.piece;
            if (playerName != null) {
                pendingMove = result.squares;
            }
            view.setPlayers(playerName, "Please place above piece at highlighted location");
        } else {
            this.view.setPlayers(null, null);
        }
    }

    /**
     * A move made on the screen, from the BoardController squares, with the promotion piece or
     * NO_PIECE. It is taken like a move from the board.
     */
    public void onPromotionPiece(int piece) {
        // Example: from e7 to e8 with a queen gives "e7e8q". The controller squares reset to -1
        // before the move is applied like a board move.
        String move = chesspresso.Chess.sqiToStr(controller.fromSquare) + chesspresso.Chess.sqiToStr(controller.toSquare);
        if (piece != chesspresso.Chess.NO_PIECE) {
            move = move + chesspresso.Chess.pieceToChar(piece).toLowerCase();
        }
        controller.fromSquare = -1;
        controller.toSquare = -1;
        MoveVO moveVO = new MoveVO();
        moveVO.setMove(move);
        applyUserMove(moveVO, true);
    }

    /**
     * Input is off while the user picks a promotion piece.
     */
    public void setInputEnabled(boolean enabled) {
        promotionPending = !enabled;
    }

    public GameInfoBase getGameInfo() {
        // Only the game id is filled.
        GameInfoBase info = new GameInfoBase();
        info.gameId = gamePlay.challengeId;
        return info;
    }

    @Override
    public void refreshBoard() {
        this.view.setBoardEnabled(false);
    }

    protected void refreshBoardView() {
        refreshBoard();
    }

    @Override
    public void onClockPaused() {
    }

    @Override
    public void onGameAborted() {
        aborted = true;
    }

    /**
     * A take-back was sent to the board (true) or is left to the user.
     */
    protected void onMoveSent(boolean moveSentToDevice) {
    }

    /**
     * The board's mode (0, 1 or 2, see onMoveCountChanged).
     */
    int getBoardType() {
        return boardMode;
    }

    /**
     * The turn changed; reset when a new move starts.
     */
    public void onTurnChanged(boolean reset) {
    }
}
