/*
 * Runs the in-game board screen for a chess game, shared by every game mode. The static
 * createForGame picks a concrete subclass from gamePlay.mode and parcels the GamePlay into the
 * arguments. onCreate reads it back, builds the BoardGamePresenter controller and the
 * BoardScreenViews holder, and sends the mode to the connected board. The controller then drives
 * the screen through the BoardView callbacks below, which update views (often posted to the UI
 * thread), open dialogs, play pooled sounds or send square highlights to the board. Clicks, long
 * clicks, dialog buttons and activity results go back to the controller. Lifecycle order matters:
 * onCreate must run before onCreateView binds the views, onStart and onStop gate dialogs through
 * isResumed and isActive, and onDestroy releases the controller and the sounds.
 */
package com.dorvinex.chessapp.ui.boardscreen;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.valledor.chess.R;
import com.dorvinex.chessapp.MyApplication;
import com.dorvinex.chessapp.ble.dfu.BleDeviceManager;
import com.dorvinex.chessapp.ble.dfu.BoardUtil;
import com.dorvinex.chessapp.helper.BatteryHelper;
import com.dorvinex.chessapp.helper.BoardHelper;
import com.dorvinex.chessapp.helper.OnlineGameHelper;
import com.dorvinex.chessapp.pojo.GameOverPojo;
import com.dorvinex.chessapp.pojo.GamePlay;
import com.dorvinex.chessapp.pojo.LocalPlayer;
import com.dorvinex.chessapp.ui.AppDialogFragment;
import com.dorvinex.chessapp.ui.GameActionDialog;
import com.dorvinex.chessapp.ui.MainActivity;
import com.dorvinex.chessapp.ui.WarningCustomDialog;
import com.dorvinex.chessapp.ui.aftergame.GameOverFragment;
import com.dorvinex.chessapp.util.AppConstants;
import com.dorvinex.chessapp.util.AppUtils;
import com.dorvinex.common.controller.PgnParser;
import com.dorvinex.common.ui.ChessBoardFragment;
import com.dorvinex.common.ui.DialogListener;
import com.dorvinex.common.views.BaseBoardView;
import com.dorvinex.common.views.PromotionPieceView;
import com.selmetec.ScreenName;
import com.selmetec.analysis.AnalysisObj;
import com.selmetec.analytics.AnalyticsParam;
import com.selmetec.ble.commands.BoardCommand;
import com.selmetec.ble.message.ErrorLogger;
import com.selmetec.dialogs.NoInternetDialog;
import com.selmetec.home.HomeFragment;
import com.selmetec.online.OnlineManager;
import com.selmetec.setting.ProductSkuStore;
import com.selmetec.squareoffpro.SelmeTecProDialog;
import com.selmetec.switchboardside.SwitchBoardChoicesDialog;
import com.selmetec.switchboardside.SwitchBoardHistoryDialog;
import com.selmetec.switchboardside.SwitchBoardSideCallback;
import com.selmetec.switchboardside.SwitchBoardSideDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * getSquareMoves is the only abstract method declared here; the rest is common to all modes. The
 * fragment itself is registered as the board's dimension listener and is passed as the listener to
 * the dialogs it opens.
 */
public abstract class BaseBoardFragment extends ChessBoardFragment
        implements BoardView, BaseBoardView.DimensionChangeListener, View.OnClickListener, View.OnLongClickListener, DialogListener, SwitchBoardSideCallback {
    /**
     * Static, so every instance shares it. onStart sets it and onStop clears it. showWarning,
     * showSettings and showPromotionDialog check it before opening a dialog.
     */
    public static boolean isActive = false;
    private static final String TAG = "d";

    /**
     * Only the first two characters of move are read, as file letter and rank digit; a string
     * shorter than two characters throws. With the library's 0-based indices, "e2e4" gives column
     * 4 and row 7 - 1 = 6.
     */
    @Override
    public void showOpponentMove(String move) {
        char cFrom = move.charAt(0);
        char rFrom = move.charAt(1);
        // rows are counted from the top of the physical board
        List<Character> moves = getSquareMoves(chesspresso.Chess.charToCol(cFrom), 7-chesspresso.Chess.charToRow(rFrom));

        sendMoveCommand(moves);
    }

    /**
     * Returns the moves, as Characters, that sendMoveCommand should light for the square at
     * col/row. Returning null or an empty list sends nothing.
     */
    protected abstract List<Character> getSquareMoves(int col, int row) ;


    /**
     * Sizes the white-side player image and the video indicator to the given pixels by editing
     * their layout params in place. The new size shows on the next layout pass.
     */
    @Override
    public void animateMove(final int width, final int height) {
        views.gameWithImageWhite.getLayoutParams().height = height;
        views.gameWithImageWhite.getLayoutParams().width = width;
        views.videoWhitePlayingIndicator.getLayoutParams().height = height;
        views.videoWhitePlayingIndicator.getLayoutParams().width = width;
    }


    /**
     * Created in onCreate and dereferenced by most callbacks. It stays null when onCreate returns
     * early for mode 0, which is why onDestroy checks it.
     */
    public BoardGamePresenter controller;
    /**
     * Like the ids below, this is a SoundPool sample id returned by load in loadSounds.
     * setSelection maps its selector numbers onto these ids.
     */
    private int moveSoundId;
    private AudioManager audioManager;
    private SoundPool soundPool;
    private int gameWonSoundId, gameLostSoundId, drawSoundId;
    private int captureSoundId, notificationSoundId;
    private int messageSoundId;

    /**
     * Read from the "gp" argument in onCreate. Its mode chooses the view layout variant and is
     * sent to the board and to the switch-board dialog.
     */
    private GamePlay gamePlay;
    /**
     * Set in onCreate. showGameOver subtracts it from the current time to fill timeTaken.
     */
    private long startTimeMillis;
    /**
     * Replaced with a new adapter on every showMoveList call.
     */
    private MoveListAdapter moveListAdapter;
    /**
     * Makes initEvaluationBar take effect once per instance; later calls are ignored.
     */
    private boolean evalHeightSet;
    /**
     * Follows onStart and onStop, not onResume. Dialogs and the game-over transition are shown
     * only while it is true.
     */
    private boolean isResumed;
    /**
     * Holds the last GameActionDialog so that showResignDialog and showGameOver can dismiss it
     * before showing something else.
     */
    DialogFragment currentDialog;
    /**
     * Set when setPlayers shows the dialog and cleared when setPlayers dismisses it.
     */
    private SelmeTecProDialog proDialog;
    private WebView notationWebView;
    /**
     * True while the overlay replaces the board: hideBoard sets it and setLoading clears it. It is
     * protected so subclasses can read it.
     */
    protected boolean isOverlayShown;

    /**
     * Created in onCreate and bound to the inflated layout in onCreateView, so no view field is
     * usable before onCreateView.
     */
    protected BoardScreenViews views;

    /**
     * The AudioManager is fetched again on every call, but the pool and its samples are created
     * only once, with at most 3 simultaneous streams on the music stream. SoundPool loads samples
     * asynchronously, so a sample played before it has finished loading is silent.
     */
    private void loadSounds() {
        Activity activity = getActivity();
        audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        if (soundPool == null) {
            soundPool = new SoundPool(3, AudioManager.STREAM_MUSIC, 0);
            moveSoundId = soundPool.load(activity, R.raw.good_move_made, 1);
            gameWonSoundId = soundPool.load(activity, R.raw.game_won, 1);
            gameLostSoundId = soundPool.load(activity, R.raw.game_lost, 1);
            drawSoundId = soundPool.load(activity, R.raw.game_draw, 1);
            messageSoundId = soundPool.load(activity, R.raw.message, 1);
            captureSoundId = soundPool.load(activity, R.raw.capture, 1);
            notificationSoundId = soundPool.load(activity, R.raw.notification_sound, 1);
        }
    }

    /**
     * The first array goes to the white captured-piece view and the second to the black one,
     * flagged true. setPieces(a, b) therefore puts b on the white view and a on the black view.
     */
    private void applyLedColors(int[] senseValues, int[] powerValues) {
        views.capturedPieceView.setCapturedPieces(senseValues, false);
        views.capturedPieceViewBlack.setCapturedPieces(powerValues, true);
    }

    /**
     * Several modes share a class: 1 and 9 give StandardBoardFragment; 2, 10, 14 and 16 give
     * BoardVideoFragment2; 6 and 8 give PlainBoardFragment. For any mode without a case, including
     * 0, fragment stays null and setArguments throws a NullPointerException. The GamePlay is
     * stored under "gp", the key that onCreate reads.
     */
    public static BaseBoardFragment createForGame(GamePlay gamePlay) {
        AppUtils.logDebug("BBF game is = " + gamePlay.challengeId + " mode = " + gamePlay.mode);
        BaseBoardFragment fragment = null;
        switch (gamePlay.mode) {
            case 1:
                fragment = new StandardBoardFragment();
                break;
            case 2:
                fragment = new BoardVideoFragment2();
                break;
            case 5:
                fragment = new ChessComBoardFragment();
                break;
            case 6:
                fragment = new PlainBoardFragment();
                break;
            case 7:
                fragment = new ResignFragment();
                break;
            case 8:
                fragment = new PlainBoardFragment();
                break;
            case 9:
                fragment = new StandardBoardFragment();
                break;
            case 10:
                fragment = new BoardVideoFragment2();
                break;
            case 11:
                fragment = new BoardFragment2();
                break;
            case 12:
                fragment = new BoardFragment();
                break;
            case 14:
                fragment = new BoardVideoFragment2();
                break;
            case 15:
                fragment = new LocalBoardFragment();
                break;
            case 16:
                fragment = new BoardVideoFragment2();
                break;
        }
        Bundle args = new Bundle();
        args.putParcelable("gp", gamePlay);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void hideBoard() {
        logBoardEvent("sw overlay");
        isOverlayShown = true;
        views.boardLayout.setVisibility(View.GONE);
        views.overlayScreen.setVisibility(View.VISIBLE);
        views.titleBar.setVisibility(View.VISIBLE);

        views.clockButton.setImageResource(R.drawable.ic_bottom_bar_board_icon);
    }

    @Override
    public void showBoard() {

    }

    @Override
    public void showPlayerInfo(String info, boolean isPlayerName) {
        Log.d(TAG, "showThreatMove: move = " + info);
    }

    @Override
    public void setHighlight(int position, boolean isWhiteSide) {
        Integer percentage = BleDeviceManager.getInstance().getBoardValue();
        if (percentage == 0) {
            percentage = BatteryHelper.getInstance().batteryPercent;
        }
        int resId = AppUtils.getBatteryIcon(percentage);

        if (isWhiteSide) {
            views.wbp.setVisibility(View.VISIBLE);
            views.wbp.setImageResource(resId);
        } else {
            views.bbp.setVisibility(View.VISIBLE);
            views.bbp.setImageResource(resId);
        }
        views.batteryIcon.setVisibility(View.GONE);
    }

    @Override
    public void setFlipped(boolean flipped) {
        setLoading(flipped);
        getGame().getPosition().getToPlay();

        String label = AppConstants.label;
        bindBoardViews(views.boardView, views.promotionPieceView);
    }

    @Override
    protected BaseBoardView getBoardView() {
        return views.boardView;
    }

    @Override
    protected chesspresso.game.Game getGame() {
        BoardHelper helper = controller.boardHelper;
        if (helper != null) {
            return helper.mGame;
        }
        return null;
    }

    @Override
    public void setDifficulty(int value) {
        views.undoButton.setVisibility(value);
    }

    @Override
    protected PromotionPieceView getPromotionView() {
        return views.promotionPieceView;
    }

    @Override
    public void setPlyCount(int plies) {

    }

    @Override
    public void clearMoves() {
    }

    @Override
    public void showMoveList(List<MoveObj> moveList) {
        int size = moveList.size() - 1;
        moveListAdapter = new MoveListAdapter(moveList, size, null);
        views.recyclerView.setAdapter(moveListAdapter);
        views.recyclerView.scrollToPosition(size);

    }

    @Override
    protected boolean onBoardTouch(View v, MotionEvent event) {

        return false;
    }

    @Override
    protected void setInputEnabled(boolean enabled) {
        controller.setInputEnabled(enabled);
    }

    @Override
    public void setClock(long time, long time1) {

    }

    @Override
    protected void onPromotionPieceSelected(int piece) {
        ErrorLogger.getInstance().appendLog("onPiecePromotion = " + piece);
        controller.onPromotionPiece(piece);
        setInputEnabled(true);
        setBoardEnabled(false);
    }

    @Override
    public void initEvaluationBar(int barHeight, int barWidth) {
        if (!evalHeightSet) {
            evalHeightSet = true;
            views.evalBar.setHeight(barHeight);
            views.evalBar.setDirection(controller.isWhiteTurn());
        }
    }

    @Override
    public void highlightSquare(final int width, final int height) {
        views.gameWithImageBlack.getLayoutParams().height = height;
        views.gameWithImageBlack.getLayoutParams().width = width;
        views.videoBlackPlayingIndicator.getLayoutParams().height = height;
        views.videoBlackPlayingIndicator.getLayoutParams().width = width;
    }

    @Override
    public void showNotice(final String message) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    views.overlayOpponentTime.setText(message);
                    views.videoOverlayOpponentTime.setText(message);
                }
            });
        }
    }


    @Override
    public void showHistory(ArrayList<String> histories) {
        if (getContext() != null) {
            SwitchBoardHistoryDialog.Companion.newInstance(histories).show(getChildFragmentManager(), "dialog");
        }
    }

    @Override
    public void setStatus(final String message) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    views.whiteTime.setText(message);
                    views.videoWhiteTime.setText(message);
                }
            });
        }
    }


    @Override
    public void setPlayers(String title, String subtitle) {
        if (getContext() != null && isResumed) {
            if (title != null) {
                proDialog = SelmeTecProDialog.newInstance(title, subtitle);
                proDialog.show(getChildFragmentManager(), "dialog");
            } else if (proDialog != null) {
                proDialog.dismiss();
                proDialog = null;
            }
        }
    }

    @Override
    public void startGame(LocalPlayer player1, LocalPlayer player2, boolean is_view_only) {
        views.updatePlayers(player2, player1, is_view_only, getContext());
    }

    @Override
    public void bindBoardViews(BaseBoardView view, PromotionPieceView piecesView) {
        super.bindBoardViews(view, piecesView);
    }

    @Override
    public void showSwitchboardDialog() {
        SwitchBoardSideDialog.Companion.newInstance(gamePlay.mode).show(getChildFragmentManager(), "dialog");
    }

    @Override
    public void showDrawOffer() {
        logBoardEvent("BF show Endgame dialog");
        ErrorLogger.getInstance().appendLog("Endgame dialog");
        AppDialogFragment dialog = AppDialogFragment.newInstance(this, getString(R.string.end_game), getString(R.string.do_you_want_to_end_game), R.string.btn_yes, R.string.btn_no, 4);
        dialog.show(getChildFragmentManager(), "enddialog");
    }

    @Override
    public void showGameTree(boolean show, chesspresso.game.Game game) {
        PgnParser.loadGameOnBoard(game, true, views.boardView, show);
        views.boardView.setHighlightSquare(-1);
    }


    @Override
    public void setProgress(int resId) {

        views.gameWithImageBlack.setBackgroundResource(resId);
        views.videoBlackPlayingIndicator.setBackgroundResource(resId);
    }

    /**
     * The low-battery dialog needs isResumed on this instance and the shared isActive flag to be
     * true.
     */
    @Override
    public void showWarning(String value) {
        if (isActive) {
            if (isResumed) {
                // value fills the battery_low_subtext format string.
                WarningCustomDialog dialog = WarningCustomDialog.newInstance(R.string.battery_low, 2, getString(R.string.battery_low_subtext, value));
                dialog.show(getChildFragmentManager(), "WarningCustomDialog");
            }
        }

    }

    @Override
    public void setScore(int resId) {
        views.gameWithImageWhite.setVisibility(View.VISIBLE);
        views.gameWithImageWhite.setBackgroundResource(resId);
        views.videoWhitePlayingIndicator.setBackgroundResource(resId);
    }

    /**
     * Sends the message to both the debug log and the general app log.
     */
    void logBoardEvent(String msg) {
        AppUtils.logDebug(msg);
        AppUtils.log(msg);
    }

    @Override
    public void confirmExit() {

    }

    @Override
    public void showSetup() {
        ErrorLogger.getInstance().appendLog("NoInternet");
        showResult(getString(R.string.no_internet), 0, null);
        if (isResumed) {
            NoInternetDialog dialog = NoInternetDialog.newInstance(getString(R.string.no_internet),
                    getString(R.string.there_is_no_internet_available_please_check_the_internet_connection),
                    getString(R.string.game_loss_expression));
            dialog.show(getChildFragmentManager(), "nointernet");

        }
    }

    @Override
    public void setSoundEnabled(boolean flipped) {
        BoardFlipState.isFlipped = flipped;
        views.boardView.setFlipped(flipped);
        View view = (View) views.boardView.getParent();
        view.setAlpha(0f);
        view.animate()
                .alpha(1f)
                .setDuration(1000)
                .setListener(null);
    }


    /**
     * Joins the destination square of every move into one string: moves landing on e4 and e5 give
     * "e4e5". It sends only when a board is connected and passes the compatibility check. The
     * command set is chosen from MainActivity.defaultLabel.
     */
    protected void sendMoveCommand(List<Character> moves) {
        if (moves != null && moves.size() > 0) {
            if (BleDeviceManager.getInstance().connectedDevice != null &&
                    BoardUtil.isCompatibleBoard(BleDeviceManager.getInstance().connectedDevice)) {
                StringBuilder moveBuffer = new StringBuilder();
                for (Character c : moves) {
                    moveBuffer.append(chesspresso.Chess.sqiToStr(chesspresso.move.Move.getToSqi(c.charValue())));
                }
                if (moveBuffer.length() > 0) {
                    //send data
                    BoardCommand boardCommand = BoardCommand.selectCommandForVersion(MainActivity.defaultLabel);
                    boardCommand.highlightSquares(moveBuffer.toString());
                }
            }
        }
    }


    protected void playSound(int sound) {
        // Sounds play only in normal ringer mode; silent and vibrate suppress them. soundPool is
        // null before loadSounds and after onDestroy has released it.
        if (soundPool != null && audioManager != null && audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
            // Plays at full volume on both channels, priority 0, no loop, normal rate.
            soundPool.play(sound, 1, 1, 0, 0, 1);
        }
    }

    public boolean isBoardInteractive() {

        return true;
    }

    @Override
    public void setMoveIndex(int index) {
    }
    @Override
    public void showResult(String message, final int iconRes, String countString) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    views.userMessage.setText(message);
                    if (iconRes == -2) {
                        views.iconToShow.setVisibility(View.GONE);
                        views.iconCount.setVisibility(View.GONE);
                        views.replyButton.setVisibility(View.VISIBLE);
                        return;
                    } else if (iconRes == -1) {
                        views.iconCount.setVisibility(View.GONE);
                        views.iconToShow.setVisibility(View.GONE);
                        views.replyButton.setVisibility(View.GONE);
                        return;
                    } else {
                        views.iconCount.setText(countString);
                        views.iconCount.setVisibility(View.VISIBLE);
                        views.iconToShow.setVisibility(View.VISIBLE);
                        views.iconToShow.setBackgroundResource(iconRes);
                        views.replyButton.setVisibility(View.GONE);
                    }

                }
            });
        }
    }

    public void resetBoardView() {
        // getActivity() is not checked here, so the fragment must still be attached. The board
        // loses its click and touch listeners, and the undo button and both thinking labels are
        // hidden.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                views.undoButton.setVisibility(View.INVISIBLE);
                views.boardView.setOnClickListener(null);
                views.boardView.setOnTouchListener(null);
                views.blackThinking.setVisibility(View.GONE);
                views.whiteThinking.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public void setBoardEnabled(boolean enable) {
        super.refreshBoard();
        chesspresso.game.Game game = controller.boardHelper.mGame;
        // whiteTime is drawn in the highlight colour when the game's getPosition().getToPlay() value is 0; otherwise
        // blackTime is.
        if (game.getPosition().getToPlay() == 0) {
            views.whiteTime.setTextColor(getResources().getColor(R.color.blue_text_color));
            views.blackTime.setTextColor(getResources().getColor(R.color.brd_time_text_color));
        } else {
            views.blackTime.setTextColor(getResources().getColor(R.color.blue_text_color));
            views.whiteTime.setTextColor(getResources().getColor(R.color.brd_time_text_color));
        }
        controller.clearDisplay(game);
        views.boardView.setSquareHighlightType(0);

    }

    @Override
    public void showTitle(final String message) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    views.overlaySelfTime.setText(message);
                    views.videoOverlaySelfTime.setText(message);
                }
            });

        }
    }

    @Override
    public void showGameOver(GameOverPojo pojo) {
        if (isResumed) {
            if (currentDialog != null && currentDialog.isAdded()) {
                currentDialog.dismiss();
            }
            resetBoardView();
            pojo.timeTaken = System.currentTimeMillis() - startTimeMillis;
            ArrayList<AnalysisObj> list = new ArrayList<>();
            FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
            ft.addToBackStack("HomeScreen");
            GameOverFragment fragment = GameOverFragment.newInstance(list, pojo, controller.moveCodes, controller.moveValues);
            ft.replace( R.id.content_main, fragment, "gameoverfragment").addToBackStack(null).commitAllowingStateLoss();
        }
    }

    @Override
    public void showPgn(String pgn) {

    }

    @Override
    public void showSwitchboardChoices(ArrayList<String> choices) {
        SwitchBoardChoicesDialog.Companion.newInstance(choices).show(getChildFragmentManager(), "dialog");
    }

    @Override
    public void undoMove() {
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        for (int i = 0; i < fragmentManager.getBackStackEntryCount(); i++) {
            fragmentManager.popBackStack();
        }
        fragmentManager.beginTransaction().replace( R.id.content_main, HomeFragment.newInstance( false, null), "HomeScreen").commitAllowingStateLoss();
    }

    @Override
    public void setMoveTime(final int moveTimer) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getContext(), moveTimer, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void setOffset(final float selfAlpha, final float opponentAlpha) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                views.whitePlayerImage.setAlpha(selfAlpha);
                views.whitePlayerName.setAlpha(selfAlpha);
                views.blackPlayerImage.setAlpha(opponentAlpha);
                views.blackPlayerName.setAlpha(opponentAlpha);
            }
        });
    }

    @Override
    public void setPieces(int[] powerValues, int[] senseValues) {
        if (getActivity() != null) {
            BaseBoardFragment fragment = this;
            getActivity().runOnUiThread(() -> fragment.applyLedColors(senseValues, powerValues));
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        controller.onAttachApplication((MyApplication) getActivity().getApplication());
        OnlineManager.getInstance().updateStatus(controller.player.getPlayerId(), 2);
        loadSounds();
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        int escapeCounter = 0;
        if (data != null) {
            escapeCounter = data.getIntExtra("action", 0);
        }


        if (controller.boardHelper instanceof OnlineGameHelper) {
            if (resultCode == 15) {
                controller.onMenuOptionSelected(resultCode);
            } else {
                controller.pendingMoveText = null;
                ((OnlineGameHelper) controller.boardHelper).handleActivityResult(resultCode, escapeCounter, requestCode);
            }
        } else {
            controller.onMenuOptionSelected(resultCode);
        }
    }

    @Override
    public void onClick(View view) {
        controller.onViewClicked(view);
    }

    @Override
    public void onConnected() {
        ErrorLogger.getInstance().appendLog("internet onConnected");
        showResult(getString(R.string.connected), 0, null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.gamePlay = getArguments().getParcelable("gp");
        AppUtils.trackScreen(getActivity(), ScreenName.gameplay.name(), "BaseBoardFragment");
        if (gamePlay.mode == 0) {
            undoMove();
            return;
        }
        controller = BoardScreenFactory.createScreen(this, gamePlay);
        views = new BoardScreenViews(this, this);
        startTimeMillis = System.currentTimeMillis();
        BoardCommand boardCommand = BoardCommand.selectCommandForVersion(MainActivity.defaultLabel);
        boardCommand.sendGameMode(gamePlay.mode);
        boolean connectionStatus = BleDeviceManager.getInstance().gattReady;
        Integer batValue = BleDeviceManager.getInstance().getBoardValue();
        if (batValue == 0) {
            batValue = BatteryHelper.getInstance().batteryPercent;
        }
        HashMap<String, Object> params = new HashMap<>();
        params.put(AnalyticsParam.game_id.name(), gamePlay.challengeId);
        params.put(AnalyticsParam.board.name(), BleDeviceManager.getInstance().connectedDevice);
        params.put(AnalyticsParam.game_type.name(), String.valueOf(gamePlay.mode));
        params.put(AnalyticsParam.board_fw.name(), BleDeviceManager.getInstance().firmwareVersion);
        params.put(AnalyticsParam.battery.name(), batValue);
        AppUtils.trackEvent(requireContext(), AnalyticsParam.game_start.name(), params);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceStated) {
        final View view = inflater.inflate(R.layout.layout_game_board, container, false);
        notationWebView = view.findViewById(R.id.notationWebView_ref);
        views.bindViews(view, gamePlay.mode);
        int[] colours = ProductSkuStore.getColors(getContext());
        views.promotionPieceView.setup(6, colours);
        controller.attachFragment(this);
        controller.boardHelper.setIsFlipped(getBoardView().isFlipped());
        views.boardView.setDimensionChangeListener(this);

        views.recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        return view;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        if (controller != null) {
            controller.onDestroy();
            ErrorLogger.getInstance().appendLog("onDestroy");
        }
        if (soundPool != null) {
            soundPool.release();
            soundPool = null;
        }
    }

    @Override
    public boolean onLongClick(View v) {
        return controller.onViewLongClicked(v);
    }

    @Override
    public void onNegativeClick(int type) {
        controller.onNegativeClick(type);
    }

    @Override
    public void onPositiveClick(int type) {
        logBoardEvent("BF possitive click =  " + type);
        controller.onPositiveClick(type);
    }

    @Override
    public void onResume() {
        // The board's long-click listener is installed again on every resume.
        super.onResume();
        views.setBoardLongClickListener();
    }

    @Override
    public void onStart() {
        super.onStart();
        ErrorLogger.getInstance().appendLog("onstart");
        isActive = true;
        isResumed = true;
        controller.onAttachFragment(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        ErrorLogger.getInstance().appendLog("onStop");
        controller.onStopScreen();
        isActive = false;
        isResumed = false;
    }

    @Override
    public void setBoardSize(final int boardTap) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                views.pauseOverlay.setVisibility(boardTap);
            }
        });


    }

    @Override
    public void showResignDialog(int msg, int baseResId) {
        if (currentDialog != null && currentDialog.isAdded()) {
            ErrorLogger.getInstance().appendLog("resign dialog");
            currentDialog.dismiss();
        }
        currentDialog = GameActionDialog.newInstance(msg, baseResId, controller.boardMinimized);
        currentDialog.show(getChildFragmentManager(), "resign_game_dialog");
    }

    @Override
    public void showAnalyzing() {
        setAnalysisVisibility(View.VISIBLE);
    }

    @Override
    public void setAnalysisVisibility(int visibility) {
        views.progressBar1.setVisibility(visibility);
        views.progressBar2.setVisibility(visibility);
    }

    @Override
    public void setEvaluation(final Double evaluation) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (evaluation != null)
                    views.evalBar.setEvaluation(evaluation);
            }
        });
    }

    @Override
    public void showDrawDialog() {
        ErrorLogger.getInstance().appendLog("board disconnected");
        views.batteryIcon.setVisibility(View.GONE);
        AppUtils.onBoardDisconnected(getContext(), controller.getGameInfo());
    }

    @Override
    public void setLoading(boolean show) {
        isOverlayShown = false;
        logBoardEvent("sw brd view");
        views.overlayScreen.setVisibility(View.GONE);
        views.boardLayout.setVisibility(View.VISIBLE);
        views.clockButton.setImageResource(R.drawable.ic_new_clock_icon);
        views.titleBar.setVisibility(View.VISIBLE);
    }


    @Override
    public void showSettings() {
        logBoardEvent("showdraw dlg");
        if (getActivity() != null && isActive) {
            ErrorLogger.getInstance().appendLog("draw offer received");
            AppDialogFragment valueDialog = AppDialogFragment.newInstance(this, getString(R.string.title_draw_offered), getString(R.string.msg_accept_draw), R.string.accept, R.string.reject, 3);
            valueDialog.show(getChildFragmentManager(), "draw_offered");
        }

    }

    @Override
    public void showFen(final String fenValue) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    views.blackTime.setText(fenValue);
                    views.videoBlackTime.setText(fenValue);
                }
            });

        }
    }

    @Override
    public void setSelection(int soundSelector) {
        int sound = -1;
        switch (soundSelector) {
            case 1:
                sound = drawSoundId;
                break;
            case 2:
                sound = gameWonSoundId;
                break;
            case 3:
                sound = gameLostSoundId;
                break;
            case 4:
                sound = notificationSoundId;
                break;
            case 5:
                sound = captureSoundId;
                break;
            case 6:
                sound = moveSoundId;
                break;
        }
        if (sound != -1)
            playSound(sound);
    }

    @Override
    public void showPromotionDialog() {
        logBoardEvent("sw drw reject");
        ErrorLogger.getInstance().appendLog("draw rejected");
        if (getActivity() != null && isActive) {
            AppDialogFragment.newInstance(this, getString(R.string.title_draw_rejected), getString(R.string.msg_offer_draw_rejected), R.string.btn_ok, -1, -1).show(getChildFragmentManager(), "draw_rejected");
        }

    }

    @Override
    public void showEvaluation(final float playerSelfAlpha, final float playerOpponentAlpha, final String selfRating, final String opponentRating) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                views.overlaySelfImage.setAlpha(playerSelfAlpha);
                views.overlaySelfName.setAlpha(playerSelfAlpha);
                views.overlayOpponentImage.setAlpha(playerOpponentAlpha);
                views.overlayOpponentName.setAlpha(playerOpponentAlpha);
                views.videoUserThinking.setText(selfRating);
                views.blackThinking.setText(selfRating);
                views.whiteThinking.setText(opponentRating);
                views.videoOpponentThinking.setText(opponentRating);
            }
        });
    }

}
