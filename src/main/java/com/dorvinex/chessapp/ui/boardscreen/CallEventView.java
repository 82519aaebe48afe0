/*
 * Board view callbacks for a call that connects, disconnects or fails.
 */
package com.dorvinex.chessapp.ui.boardscreen;

public interface CallEventView extends BoardView {
    void onCallConnected();

    void onCallDisconnected();

    void onCallError();
}
