/*
 * Runs a chess game screen that carries a video call beside the board, taking call events from
 * CallManager and game events from the parent presenter. Clicks on call controls go through
 * onViewClicked to CallManager and update the screen through the same view cast to BoardVideoView.
 * CallManager callbacks set inCall and reset the call panel. onBoardAttached stores the players
 * and starts a background head-to-head fetch, whose result fillGameOverStats later turns into
 * ratings and counts at game over. onApplicationReady needs boardHost from onBoardAttached and
 * creates the callManager that onAttachFragment, onShowScreen and the click handlers use.
 */
package com.dorvinex.chessapp.ui.boardscreen;

import android.content.Intent;
import android.media.Ringtone;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.valledor.chess.R;
import com.opentok.android.Publisher;
import com.opentok.android.Subscriber;
import com.dorvinex.analysis.AnalysisResult;
import com.dorvinex.chessapp.MyApplication;
import com.dorvinex.chessapp.ble.dfu.BleDeviceManager;
import com.dorvinex.chessapp.ble.dfu.BoardUtil;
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
import com.selmetec.ble.commands.BoardCommand;
import com.selmetec.ble.message.ErrorLogger;
import com.selmetec.chat.ChatFragment;
import com.selmetec.java.MoveDelayCalculator;
import com.selmetec.stats.HeadToHeadStats;
import com.squareoffnow.wallet.model.Wallet;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import chesspresso.move.Move;
import chesspresso.position.Position;

public class VideoCallGameFragment extends BoardGamePresenter implements CallManager.CallListener {

    private static final String TAG2 = VideoCallGameFragment2.class.getSimpleName();
    /**
     * Toggle flags flipped on each click or call and starting false, so the first mute click mutes
     * and the first stop-video click stops video.
     */
    private boolean cameraEnabled, muted, videoStopped;
    private VideoCallObj videoCall;
    private GamePlay currentGame;
    private BaseBoardFragment boardHost;
    private LocalPlayer opponent;
    private HeadToHeadStats headToHeadStats;
    /**
     * Stays 0 until onPublisherReady records the start time, and is read by reportCallEnded to
     * compute the call length.
     */
    private long callStartTime;
    private Ringtone ringtone;
    private  CallManager callManager;
    private CallTimer callTimer;
    /**
     * Destination square of the previous timed move, passed as the first argument to
     * MoveDelayCalculator; starts at 0 before any timed move.
     */
    private int lastMoveIndex = 0;
    /**
     * True once streams, publisher or subscriber are ready; decline, cancel, close, endVideoCall
     * and rejection set it false. It skips connect in onApplicationReady and decides whether call
     * views are hidden at game over.
     */
    public boolean inCall;
    private boolean callStarted;
    /**
     * Holds the same object as the constructor's view, cast once, so construction throws
     * ClassCastException unless the view is a BoardVideoView.
     */
    private final BoardVideoView screenCallback;

    public VideoCallGameFragment(BoardView view, GamePlay game) {
        super(view, game);
        screenCallback = (BoardVideoView) view;
    }

    /**
     * Only flips the flag and logs "videocamera" with 1 when turning off and 2 when turning on; it
     * does not publish video itself. onPublisherReady calls it once, so the first call sets the
     * flag true and logs 2.
     */
    private void toggleCamera(){
        if (cameraEnabled) {
            cameraEnabled = false;
            sendVideoEvent("videocamera", String.valueOf(1));

        } else {
            cameraEnabled = true;

            sendVideoEvent("videocamera", String.valueOf(2));

        }
    }

    /**
     * Logs the event twice, once with its value and once with source "1", then hands the value to
     * sendCallStateToDevice. For example, sendVideoEvent("videochat", "accept") also writes
     * "BRDPRES accept" to ErrorLogger under type "A" and source "UI".
     */
    private void sendVideoEvent(String event, String value){
        AppUtils.logEvent(context, event, value);
        HashMap<String, Object> properties = new HashMap<>();
        properties.put("source", "1");
        AppUtils.logEventWithProperties(context, event, properties);
        sendCallStateToDevice("A", "UI", value);
    }

    /**
     * Duration is whole seconds by integer division: a start of 10000 ms and a current time of
     * 75500 ms give 65.
     */
    private void reportCallEnded(LocalPlayer challenger){
        HashMap<String, Object> properties = new HashMap<>();
        Long time = System.currentTimeMillis();
        int duration = (int)((time - callStartTime) / 1000);
        properties.put("start_time", callStartTime);
        properties.put("with", challenger.playerId);
        properties.put("duration", duration);
        properties.put("source", "1");
        AppUtils.logEventWithProperties(context, "videoend",properties );
    }

    /**
     * The callee is whichever colour the user is not playing, converted to a Player before
     * CallManager places the call.
     */
    private void startCall(){
        LocalPlayer challenger = gamePlay.isUserWhite ? gamePlay.black : gamePlay.white;
        sendVideoEvent("videochat", "call");
        Player player = ChallengeNavigator.toPlayer(challenger);
        callManager.call(currentPlayer, player);
    }


    /**
     * Fills win, loss and draw counts and rating changes for the game-over screen. While
     * headToHeadStats is null, because the fetch has not finished or failed, every count, rating
     * and difference stays 0.
     */
    private void fillGameOverStats(int result, GameOverPojo gameOverPojo) {
        int won = 0, lost = 0, draw = 0, myCurrentElo = 0,  opCurrentElo = 0;
        int myNewElo = 0, opNewElo = 0, myElo = 0, opElo = 0;
        if (headToHeadStats != null) {
            won = headToHeadStats.getWon();
            lost = headToHeadStats.getLost();
            draw = headToHeadStats.getDraw();
            // The stats' user and opponent fields are used as-is when the user plays white and
            // swapped when black, so "my" always means the device user.
            if (isPlayingWhite()) {
                myCurrentElo = headToHeadStats.getUserRating();
                opCurrentElo = headToHeadStats.getOppoRating();

            } else {
                myCurrentElo = headToHeadStats.getOppoRating();
                opCurrentElo = headToHeadStats.getUserRating();
            }

            // 0 and 2 are decisive results, 1 is a draw, 3 and -1 keep the current ratings
            if(result == 0) {
                if(isPlayingWhite()) {
                    won++;
                    myElo = headToHeadStats.getUserRatingIfWin();
                    opElo = headToHeadStats.getOppoRatingIfWin();
                }else {
                    lost++;
                    myElo = headToHeadStats.getOppoRatingIfLost();
                    opElo = headToHeadStats.getUserRatingIfLost();
                }
            } else if(result == 2) {
                if(isPlayingWhite()) {
                    lost++;
                    myElo = headToHeadStats.getUserRatingIfLost();
                    opElo = headToHeadStats.getOppoRatingIfLost();
                }else {
                    won++;
                    myElo = headToHeadStats.getOppoRatingIfWin();
                    opElo = headToHeadStats.getUserRatingIfWin();
                }
            } else if(result == 1){
                draw++;
                if(isPlayingWhite()) {
                    myElo = headToHeadStats.getUserRatingIfDraw();
                    opElo = headToHeadStats.getOppoRatingIfDraw();
                }else {
                    myElo = headToHeadStats.getOppoRatingIfDraw();
                    opElo = headToHeadStats.getUserRatingIfDraw();
                }
            } else if(result == 3 || result == -1){
                myElo = myCurrentElo;
                opElo = opCurrentElo;
            }

        }
        int myRatingDiff = 0, opRatingDiff = 0;
        // A difference is computed only for a positive current rating. For example, current 1500
        // and a win rating of 1512 give +12.
        if(myCurrentElo > 0){
            myRatingDiff = myElo - myCurrentElo;
        }
        if(opCurrentElo > 0){
            opRatingDiff = opElo - opCurrentElo;
        }
        gameOverPojo.won = won;
        gameOverPojo.lost = lost;
        gameOverPojo.draw = draw;

        // Both lists keep the user first and the opponent second: current ratings in pieces,
        // changes in points.
        List<Integer> pieces = new ArrayList<>();
        pieces.add(myCurrentElo);
        pieces.add(opCurrentElo);
        List<Integer> points = new ArrayList<>();
        points.add(myRatingDiff);
        points.add(opRatingDiff);

        // The user's new rating goes to whitePlayer and the opponent's to blackPlayer, whichever
        // colour the user plays.
        gameOverPojo.whitePlayer.elo = myElo;
        gameOverPojo.blackPlayer.elo = opElo;

        onPiecesUpdated(pieces, points);

    }


    /**
     * Stops any ringtone before ending the call through CallManager; shared by decline, cancel and
     * close.
     */
    private void endCallUi(LocalPlayer challenger){
        stopRingtone();
        callManager.endCall();
    }

    private void sendCallStateToDevice(String type, String source, String value){
        String msg = "BRDPRES " + value;
        ErrorLogger.getInstance().log(type, source, msg);
        AppUtils.log(msg);
    }

    @Override
    public void setControlsEnabled(boolean enable, boolean focus){

    }

    @Override
    public void onMessageReceived(String message, long time, int type){

    }

    /**
     * callManager is first obtained and initialised here with this screen as its listener.
     * boardHost must already be set by onBoardAttached. connect runs only when no call is in
     * progress.
     */
    @Override
    public void onApplicationReady(MyApplication application){
        super.onApplicationReady(application);
        Player player = ChallengeNavigator.toPlayer(opponent);
        callManager = CallManager.getInstance();
        callManager.init(boardHost.getContext(), this);
        if(!inCall){
            callManager.connect(currentPlayer, player);
        }
    }

    @Override
    public void onPromotionChosen(int intVal, String value){
        super.onPromotionChosen(intVal, value);
    }

    /**
     * Code 124 shows the outgoing-call panel and places a call; 125, the value the accept click
     * passes to checkPermissionAndRun, shows the options panel and accepts the pending videoCall.
     * Any other value does nothing.
     */
    public void handleCallRequest(int touchedGroup){
        LocalPlayer challenger = gamePlay.isUserWhite ? gamePlay.black : gamePlay.white;
        Player player = ChallengeNavigator.toPlayer(challenger);
        if (touchedGroup == 124) {
            screenCallback.showOutgoingCall(challenger);
            startCall();
        } else if (touchedGroup == 125) {
            screenCallback.showOptionsPanel();
            callManager.acceptCall(videoCall, currentPlayer, player);

        }
    }

    /**
     * The opponent is computed up front for the decline, cancel and close branches. Accept does
     * not answer directly but goes through the screen's permission check with 125.
     */
    @Override
    public void onViewClicked(View v){
        LocalPlayer challenger = gamePlay.isUserWhite ? gamePlay.black : gamePlay.white;
        switch (v.getId()) {
            case R.id.vdo_decline: {
                inCall = false;
                screenCallback.resetCallState();
                sendVideoEvent("videochat", "decline");
                endCallUi(challenger);
                // Decline ends the local call UI first, then tells CallManager with both player
                // ids.
                callManager.declineCall(videoCall, currentPlayer.getPlayerId(), challenger.playerId);
                break;
            }
            case R.id.vdo_accept: {
                stopRingtone();
                screenCallback.checkPermissionAndRun(125);
                sendVideoEvent("videochat", "accept");
                break;
            }

            case R.id.vdo_cancel: {
                inCall = false;
                screenCallback.resetCallState();
                sendVideoEvent("videochat", "cancel");
                endCallUi(challenger);
                break;
            }
            // The icon set after each toggle shows the new state, and CallManager publishes or
            // withholds video or audio to match.
            case R.id.stopvideo:
                if (videoStopped) {
                    videoStopped = false;
                    callManager.publishVideo(true);
                    screenCallback.setSecondaryIcon(R.drawable.ic_video_white_icon);
                } else {
                    videoStopped = true;
                    callManager.publishVideo(false);
                    screenCallback.setSecondaryIcon(R.drawable.ic_stop_video_icon);
                }
                break;
            case R.id.muteicon:
                if(muted){
                    muted = false;
                    callManager.publishAudio(true);
                    screenCallback.setPrimaryIcon(R.drawable.ic_unmute_icon);
                }else{
                    muted = true;
                    callManager.publishAudio(false);
                    screenCallback.setPrimaryIcon(R.drawable.ic_mute_icon);
                }
                break;
            case R.id.closevideo:
            case R.id.overlayendcallicon:
                // Only closing an established call reports the call length; decline and cancel do
                // not.
                inCall = false;
                reportCallEnded(challenger);
                sendVideoEvent("videochat", "close");
                endCallUi(challenger);
                break;

            // Ids not handled here fall through to the parent's click handling.
            default:
                super.onViewClicked(v);
                break;
        }
    }

    @Override
    public void onPauseScreen(){
        super.onPauseScreen();
    }

    /**
     * Sends the local "ongoingcall" broadcast with an empty message, and does nothing while
     * context is null.
     */
    public void sendOngoingCallBroadcast(){
        if(context != null){
            Intent intent = new Intent("ongoingcall");
            intent.putExtra("message", "");
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }

    }

    @Override
    public void onBoardNavigated(boolean images){
        Position temp = boardController.mGame.getPosition();
        // The clock is updated only when getPlyNumber() is at least 2 and the game is not over.
        if(temp.getPlyNumber() >= 2 && !isGameOver()){
            // The side to move is passed to the clock with 0 before the parent handles navigation.
            int move = temp.getToPlay();
            ClockController.getInstance().updateMove(move, 0);
        }
        super.onBoardNavigated(images);
    }

    public void stopRingtone(){
        if(ringtone != null) {
            ringtone.stop();
        }
    }

    @Override
    public void showStatus(String status){

    }

    @Override
    protected void cancelCallTimer(){
        super.cancelCallTimer();
        // The parent's timers are cancelled first; the local timer is cancelled but kept, so a
        // later call cancels it again.
        if(callTimer != null){
            callTimer.cancel();
        }
    }

    @Override
    public void onAttachFragment(Fragment f){
        super.onAttachFragment(f);
        // Views are set up before CallManager gets the activity. callManager must already exist
        // from onApplicationReady, and the cast throws unless the activity is an
        // AppCompatActivity.
        initViews();
        AppCompatActivity activity = (AppCompatActivity)f.getActivity();
        callManager.setActivity(activity);
    }

    @Override
    public void onShowScreen(){
        super.onShowScreen();
        // Marks the call as foreground once the parent has shown the screen; needs callManager to
        // be initialised.
        callManager.setInForeground(true);
    }

    @Override
    public void onAnalysisReady(AnalysisResult analysis){

    }

    @Override
    int getViewMode(){
        // An open chat forces view mode 1; otherwise the parent decides.
        if (ChatFragment.isChatOpen) {
            return 1;
        } else {
            return super.getViewMode();
        }
    }


    @Override
    public void hideDialog(){
        super.hideDialog();
    }

    @Override
    protected void onGameLoaded(){
        super.onGameLoaded();
        // The game listener hears of the game only after the parent finishes loading it.
        gameListener.onGameReady(gamePlay);
    }

    @Override
    public void endVideoCall(){
        // Shared end path for hang-up, rejection and video errors: clears the call state and
        // broadcasts "com.videocall.stop" with false.
        inCall = false;
        screenCallback.resetCallState();
        broadcastAction("com.videocall.stop", false);
    }

    @Override
    public void onBoardRefresh(){
        // hideProgress here also tells the board controller a move was played on the board.
        hideProgress();
    }

    @Override
    public void onCallStreamsReady(Publisher publisher, Subscriber subscriber, Player player, Player player2) {
        // Marks the call live and broadcasts it before attaching both streams. hideBoardOnCall
        // then picks between hiding the board and a loading state, the same choice as showCallUi.
        inCall = true;
        sendOngoingCallBroadcast();
        screenCallback.setStreams(publisher, subscriber, isPlayingWhite());
        if (hideBoardOnCall) {
            screenCallback.hideBoard();

        }else{
            screenCallback.setLoading(isPlayingWhite());
        }
    }

    @Override
    public void onMoveReceived(final MoveVO move, final boolean isHistory){
        // The parent handles the move first; the timer logic below only adds to it.
        super.onMoveReceived(move, isHistory);
        boolean moveAvailable = !TextUtils.isEmpty(move.getMove());
        BleDeviceManager bleDeviceManager = BleDeviceManager.getInstance();
        boolean connectedDevice = false;
        // connectedDevice becomes true only for a connected board that isSwapNeoOrSelmeTecPro does
        // not match.
        if (bleDeviceManager != null && bleDeviceManager.isConnected()) {
            if (!BoardUtil.isSwapNeoOrSelmeTecPro(bleDeviceManager.connectedDevice)) {
                connectedDevice = true;
            }
        }
        // Older board firmware: start a timer derived from the last move
        int mFirmwareBuild = BoardCommand.parseVersionNumber(MainActivity.defaultLabel);
        // A timer starts only when all three checks pass and the game mode is 2 or 14.
        if (mFirmwareBuild < 401
                && moveAvailable
                && connectedDevice) {
            if (gamePlay.mode == 2 ||
                    gamePlay.mode == 14) {
                // Both position snapshots and the move are read before the delay is calculated.
                // goBack() runs between the two snapshots, and goForward() runs after the second one.
                Position before = new Position(boardController.mGame.getPosition());
                Move currentMove = boardController.mGame.getLastMove();
                boardController.mGame.goBack();
                Position after = new Position(boardController.mGame.getPosition());
                boardController.mGame.goForward();

                // The delay depends on the previous destination square, this move's squares,
                // whether it captures, and both snapshots.
                int delaySecs = MoveDelayCalculator.calculateDelay(lastMoveIndex, currentMove.getFromSqi(), currentMove.getToSqi(), currentMove.isCapturing(), before, after);
                // Saved so the next timed move measures from this move's destination square.
                lastMoveIndex = currentMove.getToSqi();
                // Any earlier timer is cancelled before a new one replaces it.
                if (callTimer != null) {
                    callTimer.cancel();
                }
                // Created with the computed delay, an interval of 1000 and this screen as its
                // owner, then started at once.
                callTimer = new CallTimer(delaySecs, 1000, this);
                callTimer.start();
            }
        }
    }

    @Override
    public void onCallHangUp() {
        endVideoCall();
    }

    String getChallengePgn(){
        // Assumes an online game; any other GamePlay type throws ClassCastException here.
        OnlineGamePlay onlineGame = (OnlineGamePlay)gamePlay;
        return onlineGame.challenge.pgn;
    }

    @Override
    public String getDefaultLevelText(){
        return context.getString(R.string.game_without_level);
    }

    @Override
    public void onSubscriberReady(Subscriber subscriber) {
        // The subscriber's view is placed according to the colour the user plays.
        inCall = true;
        screenCallback.showSubscriberView(subscriber.getView(), isPlayingWhite());
    }

    @Override
    public void onCallRejected() {
        // Hides the call panel, then goes through endVideoCall to reset the state and broadcast
        // the stop.
        inCall = false;
        screenCallback.hideCallPanel();
        endVideoCall();
    }

    @Override
    public void onWallet(Wallet wallet){

    }

    @Override
    public void onClockPaused() {
        super.onClockPaused();
    }

    @Override
    public void onClockResumed(){

    }

    @Override
    public void onClockReset() {

    }

    @Override
    public void onVideoError(String message){
        // The error text is logged as "code" with source "1" before the call is torn down.
        HashMap<String, Object> hash = new HashMap<>();
        hash.put("code", message);
        hash.put("source", "1");
        AppUtils.logEventWithProperties(this.context, "videoerror", hash);
        endVideoCall();
    }

    @Override
    protected void onBoardAttached(GamePlay game, BaseBoardFragment fragment){
        // Stores the host fragment, the game and the opponent, then fetches head-to-head stats for
        // the user id and the opponent id in that order. The stats arrive later, so a game ending
        // before then gets zero stats.
        super.onBoardAttached(game, fragment);
        boardHost = fragment;
        currentGame = game;
        opponent = game.isUserWhite ? game.black : game.white;
        LocalPlayer player = game.isUserWhite ? game.white : game.black;
        String player1Id = player.playerId;
        String player2Id = opponent.playerId;
        new HeadToHeadTask(player1Id, player2Id).execute();
    }

    @Override
    public void onPublisherReady(Publisher publisher) {
        // The camera flag is toggled on and the start time recorded before logging "videostart",
        // which makes later duration reports measure from this moment.
        inCall = true;
        screenCallback.showPublisherView(publisher.getView());
        toggleCamera();
        callStarted = true;
        callStartTime = System.currentTimeMillis();
        HashMap<String, Object> properties = new HashMap<>();
        properties.put("start_time", callStartTime);
        AppUtils.logEventWithProperties(context, "videostart", properties);
    }

    @Override
    public void showCallUi(){
        if (hideBoardOnCall) {
            screenCallback.hideBoard();

        }else{
            screenCallback.setLoading(isPlayingWhite());
        }
    }

    @Override
    protected void onGameOver(int result, int reason, GameOverPojo gameOverPojo) {
        // Stats go into the pojo before the parent handles game over, and call views are hidden
        // only while a call is live.
        fillGameOverStats(result, gameOverPojo);
        if (inCall) {
            screenCallback.hideCallViews();
        }
        super.onGameOver(result, reason, gameOverPojo);
    }

    @Override
    public void hideProgress() {
        super.hideProgress();
        boardController.onMovePlayedOnBoard();
    }

    @Override
    boolean isVideoAllowed() {
        // Always allows video for this screen.
        return true;
    }


    /**
     * Fetches head-to-head stats off the main thread in doInBackground, then stores them in the
     * outer field on the main thread in onPostExecute.
     */
    class HeadToHeadTask extends AsyncTask<Void, Void, HeadToHeadStats> {

        private HeadToHeadStats stats = null;
        private final String playerId, opponentId ;

        public HeadToHeadTask(String playerId, String opponentId){
            this.playerId = playerId;
            this.opponentId = opponentId;
        }

        @Override
        protected HeadToHeadStats doInBackground(Void... voids){
            String endPoint = "api/headtohead";
            String url = UrlHelper.getBaseUrl() + endPoint;
            // The query has the form "?playerid=<id>&oppplayerid=<id>", joined without URL
            // encoding.
            String queryStr = "?playerid="+ playerId+ "&oppplayerid="+ opponentId;
            InputStream stream = UrlHelper.openUrlStream(url+queryStr);
            byte[] queryResult;
            try {
                queryResult = UrlHelper.readBytes(stream);
                // An empty or null body leaves stats null, as does an IOException, which is only
                // printed; the stream is closed in finally and close errors are ignored.
                if (queryResult != null && queryResult.length > 0) {
                    stats = HeadToHeadStats.parseFrom(queryResult);
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (stream != null) {
                    try {
                        stream.close();
                    } catch (IOException ignored) {
                    }
                }
            }
            return stats;
        }

        @Override
        protected void onPostExecute(HeadToHeadStats head) {
            super.onPostExecute(head);
            // Assigned even when null, replacing any earlier stats; the values are logged only
            // when present.
            headToHeadStats = head;
            if(head != null) {

                AppUtils.log("headtohead data = oppo rating if draw "+head.getOppoRatingIfDraw()+
                        "\noppo rating if win = "+head.getOppoRatingIfWin()+"\noppo rating if lost "+
                        head.getOppoRatingIfLost()+"\nuser rating if draw "+head.getUserRatingIfDraw()+
                        "\nuser rating if win = "+head.getUserRatingIfWin()+"\nuser rating if lost "+
                        head.getUserRatingIfLost()+" \nuser actual rating = "+head.getUserRating()+
                        " oppo rating = "+head.getOppoRating());
            }

        }
    }
}
