package com.dorvinex.chessapp.ui.boardscreen;

/**
 * Operations the board screen offers to its callers: dialogs, input, player names, messages, board
 * redraws and progress.
 */
public interface BoardCallbacks {

    // Visibility
    void hideDialog();
    void dismissDialogs();

    // Controls
    void enableInput();
    void disableInput();

    // Player info
    void setPlayerName(String name);
    void setOpponentName(String name);

    // Messages
    void showStatus(String status);
    void showMessage(String message);
    void showToast(String message);
    void showError(String error);
    void showInfo(String info);

    // Game visuals
    void refreshBoard();
    void clearBoard();

    // Progress
    void hideProgress();
}
