/*
 * Declares callbacks a board screen implements so other code can change visibility, report
 * connection changes, set player names, show messages, refresh the board and hide progress; it
 * sets no call order.
 */
package com.dorvinex.chessapp.ui.boardscreen;

public interface BoardCallbacks {

    // Visibility
    void showPieceDetails();
    void clearResult();

    // Controls
    void unConnected();
    void onReconnect();

    // Player info
    void onBoardMessage(String name);
    void setOpponentName(String name);

    // Messages
    void showStatus(String status);
    void onBoardStatusUpdate(String message);
    void onBoardStatusReceived(String status);
    void showToast(String message);
    void showError(String error);
    void showInfo(String info);

    // Game visuals
    void refreshBoard();
    void onBoardReadyToResume();
    void sendNextCommand();

    // Progress
    void hideProgress();
}
