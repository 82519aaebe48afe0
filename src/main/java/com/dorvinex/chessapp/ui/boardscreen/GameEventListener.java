/*
 * Declares the game events a listener receives. These are moves made locally or received,
 * connection changes, evaluation and score, clock and move counts, piece lists, control enabling,
 * offers and chat. The nested ClockListener groups clock and promotion events.
 */
package com.dorvinex.chessapp.ui.boardscreen;

import com.dorvinex.chessapp.pojo.MoveVO;

import chesspresso.move.Move;

import java.util.List;

public interface GameEventListener {
    // Move events
    void onMoveMade(Move move, int isMe);
    void onMoveReceived(MoveVO move, boolean isMe);

    // Connection events
    void onConnected();
    void  onConnectionLost();
    void onGameAborted();

    // Evaluation events
    void onEvaluationChanged(Double newEvaluation);
    void onScoreChanged(Integer score);

    //Clock
    void onMoveCountChanged(int count);
    void onTimeUpdated(int time1, int time2);

    // Game state
    boolean canFinishMove(Move move, int isMe);
    void onPiecesUpdated(List<Integer> whitePieces, List<Integer> blackPieces);


    // UI control
    void setControlsEnabled(boolean enabled, boolean isHintActive);
    void onDrawRejected();
    void onChatMessage(String message);

    //Draw or Resign
    void onOfferReceived(String status,boolean draw);

    interface ClockListener {
    void onTurnOver(boolean isWhite, int side);

    void onClockReset();

    void onClockRunning(boolean running);

    void onIncrementApplied(long increment);

    void onTimeoutSet(long whiteMs);

    void onPromotionChosen(int selectedIndex, String uci);

    void onClockResumed();

    void onClockPaused();

        void onClockSync(String move, long millis, int index);
    }
}
