/*
 * Declares the calls a presenter makes on a board screen that also hosts a video call. These cover
 * showing incoming or outgoing call panels, handing over camera and stream views, switching
 * between board and video, resetting call state, and running a call action once permissions allow.
 */
package com.dorvinex.chessapp.ui.boardscreen;

import android.view.View;

import com.opentok.android.Publisher;
import com.opentok.android.Subscriber;
import com.dorvinex.chessapp.pojo.LocalPlayer;
import com.dorvinex.chessapp.pojo.VideoCallObj;

public interface BoardVideoView extends BoardView {

    void showIncomingCall(VideoCallObj opponent);
    void setStreams( Publisher publisher, Subscriber subscriber, boolean isIncoming);
    void showCameraPreview(View view);
    void setPrimaryIcon(int resourceId);

    void setSecondaryIcon(int resourceId);

    void showSubscriberView(View view, boolean isOverlayShown);

    void returnToBoard();

    void hideCallPanel();

    void showOptionsPanel();

    void checkPermissionAndRun(int callableType);

    void resetCallState();

    void showOutgoingCall(LocalPlayer opponent);


}
