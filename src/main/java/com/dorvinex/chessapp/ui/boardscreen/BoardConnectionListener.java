/*
 * Adds board-loaded, game-ended and turn-changed events to GameEventListener and redeclares
 * onConnectionLost unchanged.
 */
package com.dorvinex.chessapp.ui.boardscreen;

public interface BoardConnectionListener extends GameEventListener {
    void onBoardLoaded();
    void onGameEnded();
    void onTurnChanged();
    @Override
    void onConnectionLost();
}
