/*
 * Runs an online board game alongside a video call. attachGamePlay records the game, the opponent
 * and the fragment and starts a background head-to-head lookup. onAttachApplication then sets up
 * the CallManager singleton and connects unless a call is running, and onAttachFragment attaches
 * it to the activity, so these three have to run in that order. Button clicks, CallManager
 * callbacks and incoming call data flip the inCall, muted and videoStopped flags and drive the
 * host's call panels. Clock events update ClockController, moves on older boards start a
 * CallTimer, and game over fills the result with head-to-head ratings.
 */
package com.dorvinex.chessapp.ui.boardscreen;

import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.valledor.chess.R;
import com.opentok.android.Publisher;
import com.opentok.android.Subscriber;
import com.dorvinex.analysis.MoveAnalysis;
import com.dorvinex.chessapp.MyApplication;
import com.dorvinex.chessapp.ble.dfu.BleDeviceManager;
import com.dorvinex.chessapp.ble.dfu.BoardUtil;
import com.dorvinex.chessapp.helper.BoardHelper;
import com.dorvinex.chessapp.helper.OnlineGameHelper;
import com.dorvinex.chessapp.helper.UrlHelper;
import com.dorvinex.chessapp.pojo.GameOverPojo;
import com.dorvinex.chessapp.pojo.GamePlay;
import com.dorvinex.chessapp.pojo.LocalPlayer;
import com.dorvinex.chessapp.pojo.MoveVO;
import com.dorvinex.chessapp.pojo.OnlineGamePlay;
import com.dorvinex.chessapp.pojo.VideoCallObj;
import com.dorvinex.chessapp.ui.MainActivity;
import com.dorvinex.chessapp.ui.conversation.CallManager;
import com.dorvinex.chessapp.util.AppUtils;
import com.dorvinex.chessapp.util.ChallengeNavigator;
import com.dorvinex.chessmoves.model.Player;
import com.selmetec.async.FileCopyAsync;
import com.selmetec.ble.commands.BoardCommand;
import com.selmetec.ble.message.ErrorLogger;
import com.selmetec.chat.ChatFragment;
import com.selmetec.home.HomeEvent;
import com.selmetec.home.OpponentStatus;
import com.selmetec.home.ResignReason;
import com.selmetec.java.MoveTimeCalculator;
import com.selmetec.stats.HeadToHeadStats;
import com.squareoffnow.wallet.model.Wallet;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class VideoCallGameFragment2 extends BoardGamePresenter implements CallManager.CallListener {

    /**
     * Public. It is set true by setCallParticipants, addSubscriberView and
     * onPublisherStreamCreated, and false by the end, cancel, decline, reset and stop paths. While
     * it is true, neither onAttachApplication nor onIncomingCall connects a new session.
     */
    public boolean inCall;
    /**
     * muted and videoStopped hold the current state of the two toggle buttons and decide which
     * icon and which enable call the next click makes.
     */
    private boolean muted;
    private boolean videoStopped;
    private final BoardVideoView host;
    private LocalPlayer opponent;
    private GamePlay gamePlay;
    /**
     * Destination square of the previous move timed by onMoveReceived, passed as the first
     * argument to MoveTimeCalculator; it is 0 before any move is timed.
     */
    private int lastMoveIndex = 0;
    /**
     * Null until HeadToHeadTask finishes, and null after a failed lookup; while null,
     * applyHeadToHeadStats fills the game-over result with zeros.
     */
    private HeadToHeadStats headToHead;
    private BaseBoardFragment fragment;

    private CallManager callManager;
    /**
     * Last data given to onIncomingCall, later used to accept or decline that call; it may be
     * null.
     */
    private VideoCallObj pendingCall;
    private CallTimer moveTimer;
    private Ringtone ringtone;
    private boolean callConnected;
    /**
     * Set when the publisher stream is created and read by logCallEnded to compute the call
     * duration.
     */
    private long callStartTime;
    /**
     * Flipped by toggleCamera, which only logs the new state.
     */
    private boolean cameraOff;

    public VideoCallGameFragment2(BoardView fragment, GamePlay gamePlay) {
        super(fragment, gamePlay);
        this.host = (BoardVideoView)fragment;
    }

    @Override
    public void setControlsEnabled(boolean enabled, boolean animate) {

    }

    @Override
    public void onClockSync(String message, long time, int type) {
        super.onClockSync(message, time, type);
    }


    @Override
    public void onAttachApplication(MyApplication app) {
        super.onAttachApplication(app);

        // opponent is set in attachGamePlay; converting it here gives the remote player for the
        // connect below.
        Player localPlayer = ChallengeNavigator.toPlayer(opponent);

        callManager = CallManager.getInstance();
        // Must happen before onAttachFragment, which calls callManager.attach;
        // fragment.getContext() also needs attachGamePlay to have run.
        callManager.init(fragment.getContext(), this);

        if (!inCall) {
            callManager.connect(this.player, localPlayer);
        }
    }

    @Override
    public void onPromotionChosen(int pos, String toPos) {
        super.onPromotionChosen(pos, toPos);

        // After the base applies the promotion, the ack is set to 2 and FileCopyAsync is run with
        // the challenge id, both player ids and the target square.
        boardHelper.setAck(2);
        new FileCopyAsync(gamePlay.challengeId, this.player.getPlayerId(), opponent.playerId,toPos, context).execute();
    }

    public void handleCallAction(int requestId) {

        // The opponent is whichever color the user is not playing; for a white user that is
        // gamePlay.black.
        LocalPlayer localPlayer = gamePlay.isUserWhite?gamePlay.black:gamePlay.white;
        Player opponent = ChallengeNavigator.toPlayer(localPlayer);

        // 124 shows the outgoing call panel and starts a call. 125, the code that vdo_accept
        // passes to checkPermissionAndRun, accepts pendingCall. Any other code does nothing.
        if (requestId == 124) {
            host.showOutgoingCall(localPlayer);
            startVideoCall();
        }
        else if (requestId == 125) {
            host.showOptionsPanel();
            callManager.acceptCall(pendingCall, this.player, opponent);
        }
    }

    @Override
    public void onViewClicked(View v) {


        LocalPlayer opponent = gamePlay.isUserWhite?gamePlay.black:gamePlay.white;

        switch (v.getId()) {
            case R.id.closevideowhite:
            case R.id.closevideoblack:
            case R.id.overlayendcallicon: {
                // Ending from a video close button also logs the call length; the cancel case
                // below skips that log.
                inCall = false;
                host.resetCallState();
                logCallEnded(opponent);
                logVideoEvent("videochat", "close");
                endCallUi(opponent);
                break;
            }
            case R.id.vdo_cancel: {
                inCall = false;
                host.resetCallState();
                logVideoEvent("videochat", "cancel");
                endCallUi(opponent);
                break;
            }
            case R.id.switchcamblack:
            case R.id.switchcamwhite:
            case R.id.overlay_switch_camera: {
                switchCamera();
                break;
            }
            case R.id.stopvideo: {


                int icon;
                // The icon shows the state after the click: the first click sets
                // ic_stop_video_icon and disables video, and the next click restores both.
                if (videoStopped) {
                    videoStopped = false;
                    icon = R.drawable.ic_video_white_icon;
                    callManager.setVideoEnabled(true);
                }
                else {
                    videoStopped = true;
                    icon = R.drawable.ic_stop_video_icon;
                    callManager.setVideoEnabled(false);
                }

                host.setSecondaryIcon(icon);
                break;
            }
            case R.id.muteicon: {


                int icon;
                // Same toggle pattern as stopvideo, applied to audio and the primary icon.
                if (muted) {
                    muted = false;
                    icon = R.drawable.ic_unmute_icon;

                    callManager.setAudioEnabled(true);
                }
                else {
                    muted = true;
                    icon = R.drawable.ic_mute_icon;
                    callManager.setAudioEnabled(false);
                }

                host.setPrimaryIcon(icon);
                break;
            }
            case R.id.vdo_decline: {
                inCall = false;
                host.resetCallState();
                logVideoEvent("videochat", "decline");
                endCallUi(opponent);

                // Decline additionally tells CallManager, with pendingCall and both player ids,
                // after the local call UI has been ended.
                callManager.declineCall(pendingCall, player.getPlayerId(), opponent.playerId);

                break;
            }
            case R.id.vdo_accept: {
                // Accept does not set inCall itself; it asks the host's permission check to run
                // action 125.
                stopRingtone();
                host.checkPermissionAndRun(125);
                logVideoEvent("videochat", "accept");

                break;
            }
            default: {
                super.onViewClicked(v);
                break;
            }
        }
    }

    @Override
    public void onVideoIdle() {

    }

    /**
     * Stops the ring, hides the panel and runs stopVideoCall, which clears inCall and broadcasts
     * com.videocall.stop.
     */
    public void cancelIncomingCall() {
        stopRingtone();
        host.hideCallPanel();
        stopVideoCall();
    }


    /**
     * Each video event is recorded three ways: a plain event with the value, an event map under
     * the same name carrying only source "1", and a BLE log entry with the value.
     */
    private void logVideoEvent(String event, String value) {
        AppUtils.logEvent(context, event, value);

        HashMap<String, Object> newMap = new HashMap<>();
        newMap.put("source", "1");

        AppUtils.logEventMap(context, event, newMap);

        sendBleLog("A", "UI", value);
    }

    public void onIncomingCall(VideoCallObj data) {

        // pendingCall is stored even during a call or when data is null. The ringtone, joining the
        // call session again (an ended or declined call closed it), the panel and the
        // com.videocall.start action follow only when not in a call and data is present.
        pendingCall = data;

        if (!inCall && data != null) {
            playRingtone();
            callManager.connect(this.player, data.getPlayer());
            host.showIncomingCall(data);
            sendLocalBroadcast("com.videocall.start", false);
        }
    }

    @Override
    public void updateBoardState(boolean sendClockSync) {

        chesspresso.position.Position position = boardHelper.mGame.getPosition();
        int ply = position.getPlyNumber();
        // From the second ply on, unless the game is over the board, the side to move is updated
        // with 0; for example, at ply 4 with black to move, black's side is updated.
        if (ply >= 2 && !boardHelper.isOverBoardGame()) {
            int side = position.getToPlay();
            ClockController.getInstance().update(side, 0);
        }
        // Before ply 2 with white to move, side 1 is updated with 3; both checks run before the
        // base updates the board.
        if (ply < 2 && isWhiteTurn()) {
            ClockController.getInstance().update(1, 3);
        }

        super.updateBoardState(sendClockSync);
    }

    public void playRingtone() {
        // Any earlier ringtone is stopped before it is replaced, and a null ringtone from
        // RingtoneManager is not played.
        Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
        stopRingtone();
        ringtone = RingtoneManager.getRingtone(context, sound);

        if (ringtone != null) {
            ringtone.play();
        }
    }

    public void broadcastOngoingCall() {

        // Sends the local broadcast "ongoingcall" with an empty message; nothing is sent when
        // context is null.
        if (context != null) {
            Intent intent = new Intent("ongoingcall");
            intent.putExtra("message", "");
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
    }

    @Override
    public void showStatus(String message) {

    }

    @Override
    protected void cleanupGame() {
        super.cleanupGame();

        // After the base cleanup, any move timer is cancelled; the timer stays null until a move
        // has been timed.
        if (moveTimer != null) {
            moveTimer.cancel();
        }
    }

    public void stopRingtone() {
        if (ringtone != null) {
            ringtone.stop();
        }
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);

        // Clears an OnlineGameHelper's state before the view is refreshed; other helper types are
        // left as they are.
        clearHelperState();
        refreshBoardView();

        // callManager comes from onAttachApplication, and the fragment's activity must be an
        // AppCompatActivity or the cast throws.
        callManager.attach((AppCompatActivity)fragment.getActivity());
    }

    @Override
    public void onBoardReadyToResume() {
        super.onBoardReadyToResume();

        // Marks the call manager active once the board can resume.
        callManager.setActive(true);
    }

    @Override
    public void onAnalysisUpdate(MoveAnalysis analysisEngine) {
    }

    @Override
    int getBoardType() {

        if (ChatFragment.isOpen) {
            return 1;
        }

        return super.getBoardType();
    }

    @Override
    public void showPieceDetails() {
        super.showPieceDetails();
    }

    @Override
    public void onStopScreen() {
        super.onStopScreen();

        // Trims the move list with 0 after the base stop handling.
        trimMoveList(0);
    }

    public void stopVideoCall() {

        // Clears inCall and the host's call state, then broadcasts com.videocall.stop locally.
        inCall = false;
        host.resetCallState();
        sendLocalBroadcast("com.videocall.stop", false);
    }

    @Override
    public void onTimerTick() {
        // Each timer tick hides progress, which through this class's hideProgress also reports a
        // move played on the board.
        hideProgress();
    }

    @Override
    public void setCallParticipants(Publisher publisher, Subscriber subscriber, Player localPlayer, Player remotePlayer) {

        // Both participants are known, so the call counts as running. The stream views are placed
        // by isWhiteTurn(), and the board is hidden or shown as loading, as in resetViews.
        inCall = true;
        broadcastOngoingCall();
        host.setStreams(publisher, subscriber, isWhiteTurn());

        if (dfuConnected) {
            host.hideBoard();
        }
        else {
            host.setLoading(isWhiteTurn());
        }
    }

    @Override
    public void onMoveReceived(MoveVO move, boolean duplicate) {

        super.onMoveReceived(move, duplicate);

        boolean isMoveProvided = !TextUtils.isEmpty(move.getMove());
        //verify board is connected
        boolean isConnected = BleDeviceManager.getInstance()!=null && BleDeviceManager.getInstance().isConnected();
        boolean isBoardReady = isConnected && !BoardUtil.isSwapNeoOrSelmeTecPro(BleDeviceManager.getInstance().connectedDevice);

        // A move timer starts only when the board's version label is below 4.0.1, the move
        // string is non-empty, a board is connected, and BoardUtil.isSwapNeoOrSelmeTecPro is
        // false for it.
        if (!BoardCommand.isAtLeast401(MainActivity.defaultLabel) && isMoveProvided && isBoardReady) {
            // Only modes 2 and 14 are timed; other modes start no timer.
            int type = gamePlay.mode;
            if (type == 2 || type == 14) {
                // positions before and after the last move
                chesspresso.move.Move played = boardHelper.mGame.getLastMove();
                chesspresso.position.Position after = new chesspresso.position.Position(boardHelper.mGame.getPosition());
                // Stepping back and then forward reads the earlier position and leaves the game at
                // its latest ply again.
                boardHelper.mGame.goBack();
                chesspresso.position.Position before = new chesspresso.position.Position(boardHelper.mGame.getPosition());
                boardHelper.mGame.goForward();

                // The previous destination square, this move's squares, the capture flag and both
                // positions give the timer length passed as the first CallTimer argument.
                int tm = MoveTimeCalculator.calculate(lastMoveIndex, played.getFromSqi(), played.getToSqi(), played.isCapturing(), before, after);
                lastMoveIndex = played.getToSqi();

                // Any earlier timer is cancelled before the new one is created and started.
                if (moveTimer != null) {
                    moveTimer.cancel();
                }
                moveTimer = new CallTimer(tm, 1000L, this);
                moveTimer.start();
            }
        }


    }

    @Override
    public void onCallDisconnected() {
        stopVideoCall();
    }

    @Override
    String getPgn() {
        // Assumes gamePlay is an OnlineGamePlay; any other GamePlay throws ClassCastException.
        OnlineGamePlay play = (OnlineGamePlay)gamePlay;
        return play.challenge.pgn;
    }

    @Override
    boolean isReplayMode() {
        return dfuConnected;
    }

    @Override
    public String getTitle() {
        return context.getString(R.string.game_without_level);
    }

    @Override
    public void addSubscriberView(Subscriber subscriber) {
        // Showing the remote view also marks the call as running; the view is placed on the side
        // chosen by isWhiteTurn().
        inCall = true;
        host.showSubscriberView(subscriber.getView(), isWhiteTurn());
    }

    @Override
    public void onCallReset() {
        // Besides the work done by stopVideoCall, the call panel is hidden.
        inCall = false;
        host.hideCallPanel();
        stopVideoCall();
    }

    @Override
    public void onWallet(Wallet balance) {
    }

    @Override
    public void onOfferReceived(String move, boolean playNow) {
        super.onOfferReceived(move, playNow);

        // Over-the-board games return right after the base handling, so no clock update happens.
        if (boardHelper.isOverBoardGame()) {
            return;
        }

        //White clock start
        int ply = boardHelper.mGame.getCurrentPly();
        // The update runs only before ply 2 and when isWhiteTurn() is false.
        if (ply < 2 && !isWhiteTurn()) {
            ClockController.getInstance().update(0, 3);
        }
    }

    @Override
    public void onClockPaused() {
        super.onClockPaused();

        // Pausing updates the side to move with 2, except in over-the-board games.
        if (!boardHelper.isOverBoardGame()) {
            int side = boardHelper.mGame.getPosition().getToPlay();
            ClockController.getInstance().update(side, 2);
        }
    }

    @Override
    public void onClockResumed() {

        // Nothing resumes unless connected is set. The ack is set to 2 first, then the side to
        // move is scheduled with state 0 after 5000 ms.
        if (connected) {
            boardHelper.setAck(2);
            int side = boardHelper.mGame.getPosition().getToPlay();
            ClockController.getInstance().schedule(side, 0, 5000L);
        }
    }

    @Override
    protected void attachGamePlay(GamePlay play, BaseBoardFragment fragment) {
        super.attachGamePlay(play, fragment);

        this.fragment = fragment;
        this.gamePlay = play;
        // opponent is the color the user does not play, and playerId is the one the user does.
        // Both ids go to the head-to-head lookup, whose result arrives later on the main thread.
        this.opponent = play.isUserWhite?play.black:play.white;

        String playerId = play.isUserWhite?play.white.playerId:play.black.playerId;

        new HeadToHeadTask(playerId, opponent.playerId).execute();
    }

    @Override
    public void hideProgress() {
        super.hideProgress();
        // After the base hides progress, boardHelper is told a move was played on the board.
        boardHelper.onMovePlayedOnBoard();
    }

    boolean isOnlineBoard() {
        return true;
    }

    @Override
    public void onClockRunning(boolean running) {
        // The running flag reaches only the base call; the log and the auto-resign report below
        // happen for either value.
        super.onClockRunning(running);

        // The message embeds challenge id, mode, ply, board flag, batteryLevel, invalid count and board
        // type, so the logged event and the disconnect report carry the same details.
        String message = "Auto resigned as no opponent move made till inactive time limit  " + String.format("game_    id = %s, game_type = %s, current_ply = %s, is_board_game = %s, battery = %s, " +
                        "invalid_count = %s, board = %s", gamePlay.challengeId, gamePlay.mode, boardHelper.mGame.getCurrentPly(), dfuConnected, batteryLevel, invalidMoveCount,
                BleDeviceManager.getInstance().connectedDevice);

        // The message itself is the event name, with value "1".
        AppUtils.logEvent(context, message, "1");
        // Reports with the duringGame event name and the auto_resign reason name.
        reportDisconnect(HomeEvent.duringGame.name(), ResignReason.auto_resign.name(), message);
    }

    @Override
    public void onPublisherStreamCreated(Publisher publisher) {

        // The local camera stream marks the call as started: the preview is shown, the camera flag
        // is toggled and logged, and the start time is recorded for logCallEnded.
        inCall = true;
        host.showCameraPreview(publisher.getView());
        toggleCamera();

        callConnected = true;

        callStartTime = System.currentTimeMillis();

        HashMap<String, Object> newMap = new HashMap<>();
        newMap.put("start_time", callStartTime);

        AppUtils.logEventMap(context, "videostart", newMap);
    }

    private void toggleCamera() {

        int action;
        // Turning the flag off logs action 1 and turning it on logs 2; starting from false, the
        // first call sets it and logs "2".
        if (cameraOff) {
            cameraOff = false;
            action = 1;
        }
        else {
            cameraOff = true;
            action = 2;
        }

        logVideoEvent("videocamera", String.valueOf(action));
    }

    @Override
    public void resetViews() {
        // With dfuConnected the board is hidden; otherwise the host shows loading for the side
        // given by isWhiteTurn().
        if (dfuConnected) {
            host.hideBoard();
        }
        else {
            host.setLoading(isWhiteTurn());
        }
    }

    @Override
    protected void onGameOverHandled(int color, int reason, GameOverPojo gameOver) {

        // Runs before the base handler, so gameOver already carries win, loss, draw and rating
        // values when it is handled.
        applyHeadToHeadStats(color, gameOver);

        // During a call the host first returns to the board view.
        if (inCall) {
            host.returnToBoard();
        }
        super.onGameOverHandled(color, reason, gameOver);
    }

    @Override
    public void onClockReset() {

        // Built with the same fields as the auto-resign message, but reported under
        // opponentNotResponding and logged after the report.
        String error = "Opponent didn't make first move in 30 seconds "+String.format("game_id = %s, game_type = %s, current_ply = %s, is_board_game = %s, battery = %s, " +
                        "invalid_count = %s, board = %s", gamePlay.challengeId, gamePlay.mode, boardHelper.mGame.getCurrentPly(), dfuConnected, batteryLevel, invalidMoveCount,
                BleDeviceManager.getInstance().connectedDevice);

        reportDisconnect(HomeEvent.opponentNotResponding.name(), OpponentStatus.opponentNotResponding.name(), error);

        AppUtils.logEvent(context, error, "1");

    }

    @Override
    public void onVideoError(String errorCode) {

        // Logs the error code with source "1", then ends the call the same way a disconnect does.
        HashMap<String, Object> newMap = new HashMap<>();
        newMap.put("code", errorCode);
        newMap.put("source", "1");
        AppUtils.logEventMap(context, "videoerror", newMap);

        stopVideoCall();
    }

    /**
     * isWhiteTurn() decides which side takes the user's ratings: when it is true the user's
     * figures go to white, otherwise to black.
     */
    private void applyHeadToHeadStats(int color, GameOverPojo gameOver) {
        int won = 0;
        int lost = 0;
        int draw = 0;

        int oldWhite = 0;
        int oldBlack = 0;
        int newWhite = 0;
        int newBlack = 0;
        int winDelta = 0;
        int lossDelta = 0;

        if (headToHead != null) {
            won = headToHead.getWon();
            lost = headToHead.getLost();
            draw = headToHead.getDraw();

            if (isWhiteTurn()) {
                oldWhite = headToHead.getUserRating();
                oldBlack = headToHead.getOppoRating();
            }
            else {
                oldWhite = headToHead.getOppoRating();
                oldBlack = headToHead.getUserRating();
            }

            // color 0 counts a win when isWhiteTurn() is true and a loss otherwise, and color 2
            // the reverse. Color 1 is a draw, and 3 or -1 keep the old ratings. Any other value
            // leaves both new ratings at 0.
            if (color == 0) {
                if (isWhiteTurn()) {
                    won++;
                    newWhite = headToHead.getUserRatingIfWin();
                    newBlack = headToHead.getOppoRatingIfWin();
                }
                else {
                    lost++;
                    newBlack = headToHead.getUserRatingIfLost();
                    newWhite = headToHead.getOppoRatingIfLost();
                }
            }
            else if (color == 2) {
                if (isWhiteTurn()) {
                    lost++;
                    newWhite = headToHead.getUserRatingIfLost();
                    newBlack = headToHead.getOppoRatingIfLost();
                }
                else {
                    won++;
                    newBlack = headToHead.getUserRatingIfWin();
                    newWhite = headToHead.getOppoRatingIfWin();
                }
            }
            else if (color == 1) {
                draw++;

                if (isWhiteTurn()) {
                    newWhite = headToHead.getUserRatingIfDraw();
                    newBlack = headToHead.getOppoRatingIfDraw();
                }
                else {
                    newBlack = headToHead.getUserRatingIfDraw();
                    newWhite = headToHead.getOppoRatingIfDraw();
                }
            }
            else if (color == 3 || color == -1) {
                newWhite = oldWhite;
                newBlack = oldBlack;
            }

            // A delta is computed only when the old rating is positive. Example: color 0,
            // isWhiteTurn() true, user 1500, opponent 1400, with win ratings 1512 and 1388, gives
            // new ratings 1512/1388 and deltas 12 and -12.
            if (oldWhite > 0) {
                winDelta = newWhite - oldWhite;
            }

            if (oldBlack > 0) {
                lossDelta = newBlack - oldBlack;
            }
        }

        gameOver.won = won;
        gameOver.lost = lost;
        gameOver.draw = draw;

        // Both lists are ordered white then black; winDelta is the white change and lossDelta the
        // black change, whatever the result.
        List<Integer> ratings = new ArrayList<>();
        ratings.add(oldWhite);
        ratings.add(oldBlack);

        List<Integer> deltas = new ArrayList<>();
        deltas.add(winDelta);
        deltas.add(lossDelta);

        gameOver.whitePlayer.elo = newWhite;
        gameOver.blackPlayer.elo = newBlack;

        // With no head-to-head data, every value passed here and both elo fields are 0.
        onPiecesUpdated(ratings, deltas);
    }

    private void clearHelperState() {
        BoardHelper helper = boardHelper;
        if (helper instanceof OnlineGameHelper) {
            ((OnlineGameHelper)helper).clear();
        }
    }

    private void endCallUi(LocalPlayer opponent) {
        stopRingtone();
        // Ends the call through CallManager after the ring stops; inCall and host state are reset
        // by the callers.
        callManager.endCall();
    }

    private void switchCamera() {
        // The camera flag is toggled and logged before CallManager swaps the camera.
        toggleCamera();
        callManager.swapCamera();
    }

    private void logCallEnded(LocalPlayer player) {

        HashMap<String, Object> newMap = new HashMap<>();

        Long endTime = System.currentTimeMillis();
        // Whole seconds since callStartTime, truncated; for example, a start of 10000 ms and an
        // end of 75500 ms give 65.
        int duration = (int)((endTime - callStartTime)/1000);

        newMap.put("start_time", callStartTime);
        newMap.put("with", player.playerId);
        newMap.put("duration", duration);
        newMap.put("source", "1");

        AppUtils.logEventMap(context, "videoend", newMap);
    }

    private void startVideoCall() {
        LocalPlayer remotePlayer = gamePlay.isUserWhite?gamePlay.black:gamePlay.white;
        // Logs a "call" video event, then asks CallManager to call the opponent, the color the
        // user is not playing.
        logVideoEvent("videochat", "call");
        Player player = ChallengeNavigator.toPlayer(remotePlayer);
        CallManager.getInstance().startCall(this.player, player);
    }

    /**
     * Fetches head-to-head stats for the two ids off the main thread, and onPostExecute stores
     * them in headToHead.
     */
    class HeadToHeadTask extends AsyncTask<Void, Void, HeadToHeadStats> {

            private final String playerId;
            private final String opponentId;
            private HeadToHeadStats result;

            public HeadToHeadTask(String playerId, String opponentId) {

                result = null;
                this.playerId = playerId;
                this.opponentId = opponentId;
            }

            @Override
            protected HeadToHeadStats doInBackground(Void... voids) {


                String baseUrl = UrlHelper.getBaseUrl();
                String apiUrl = baseUrl+ "api/headtohead";

                // The stream is closed in the finally block whatever happens while reading.
                InputStream stream = UrlHelper.openUrlStream(apiUrl+"?playerid="+playerId+"&oppplayerid="+opponentId);

                try {
                    byte[] response = UrlHelper.readBytes(stream);

                    // Only a non-empty body is parsed; a null or empty body, or an IOException,
                    // leaves result null.
                    if (response != null && response.length>0) {
                        result = HeadToHeadStats.parseFrom(response);
                    }
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
                finally {
                    if (stream != null) {
                        try {
                            stream.close();
                        }
                        catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }

                return result;
            }

            @Override
            protected void onPostExecute(HeadToHeadStats headToHeadStats) {
                super.onPostExecute(headToHeadStats);

                // Stored even when null, so a failed lookup clears earlier stats; non-null stats
                // are also written to the debug log.
                headToHead = headToHeadStats;

                if (headToHeadStats != null) {
                    StringBuilder builder = new StringBuilder();
                    builder.append("headtohead data = ");

                    builder.append("oppo rating if draw ");
                    builder.append(headToHeadStats.getOppoRatingIfDraw());
                    builder.append("\n");

                    builder.append("oppo rating if win = ");
                    builder.append(headToHeadStats.getOppoRatingIfWin());
                    builder.append("\n");

                    builder.append("oppo rating if lost ");
                    builder.append(headToHeadStats.getOppoRatingIfLost());
                    builder.append("\n");

                    builder.append("user rating if draw ");
                    builder.append(headToHeadStats.getUserRatingIfDraw());
                    builder.append("\n");

                    builder.append("user rating if win = ");
                    builder.append(headToHeadStats.getUserRatingIfWin());
                    builder.append("\n");

                    builder.append("user rating if lost ");
                    builder.append(headToHeadStats.getUserRatingIfLost());
                    builder.append(" ");

                    builder.append("\n");
                    builder.append("user actual rating = ");
                    builder.append(headToHeadStats.getUserRating());
                    builder.append(" ");
                    builder.append("oppo rating = ");
                    builder.append(headToHeadStats.getOppoRating());

                    AppUtils.logDebug(builder.toString());
                }

            }
    }

    private void sendBleLog(String type, String category, String message) {
        // Every entry is prefixed with "BRDPRES " and goes both to ErrorLogger and to the app log.
        String msg = "BRDPRES "+message;
        ErrorLogger.getInstance().logEntry(type, category, msg);
        AppUtils.log(msg);
    }
}
