/*
 * Runs a chess board screen that also hosts a video call, moving the local and remote video views
 * between full-size and picture-in-picture containers. The presenter is the base controller cast
 * to VideoCallGameFragment, and it drives the screen through the BoardVideoView methods.
 * showIncomingCall and showOutgoingCall open the call panel, showCameraPreview and setStreams hand
 * over the video views, and showSubscriberView, hideBoard and setLoading place those views. The
 * fields publisherView, subscriberView and inCall carry call state between those calls until
 * resetCallState clears them and shows the board again. Call permissions are checked before any
 * call action, and both the granted path and the permission-result path end in the presenter's
 * handleCallRequest.
 */
package com.dorvinex.chessapp.ui.boardscreen;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.valledor.chess.R;
import com.opentok.android.Publisher;
import com.opentok.android.Subscriber;
import com.dorvinex.chessapp.ble.dfu.BleDeviceManager;
import com.dorvinex.chessapp.pojo.LocalPlayer;
import com.dorvinex.chessapp.pojo.VideoCallObj;
import com.dorvinex.chessapp.ui.GameActionDialog;
import com.dorvinex.chessapp.ui.MainActivity;
import com.dorvinex.chessapp.util.AppUtils;
import com.dorvinex.chessmoves.model.Player;
import com.dorvinex.common.util.PermissionUtils;
import com.squareup.picasso.Picasso;

import java.util.List;

public class BoardVideoFragment extends BaseBoardFragment implements BoardVideoView {
    /**
     * This is the same object as controller, cast once in onCreate so that call-only members such
     * as handleCallRequest and inCall can be reached; it stays null until onCreate runs.
     */
    public VideoCallGameFragment presenter;
    /**
     * These are the local camera view and the remote stream view. hideBoard and setLoading
     * rearrange the video containers only when both are non-null.
     */
    private View publisherView, subscriberView;
    /**
     * setStreams sets this and resetCallState clears it. While it is true, hideBoard and
     * setLoading first reset the call layout and show both icons.
     */
    private boolean inCall;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast throws ClassCastException if the controller set up by the base class is of any
        // other type.
        this.presenter = ((VideoCallGameFragment) controller);
    }

    @Override
    protected List<Character> getSquareMoves(int row, int col) {
        return null;
    }

    @Override
    protected short getMoveCode(byte color, int rank, int file) {
        // The move code is 0 whenever it is not the user's turn or a BLE device is connected. Only
        // when it is the user's turn and no device is connected does the base class compute the
        // code.
        return (!controller.turnState.isUserTurn()
                || BleDeviceManager.getInstance().isConnected()) ? 0 : super.getMoveCode(color, rank, file);
    }

    @Override
    protected void sendMoveCommand(List<Character> moves) {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // The base layout's mute, camera, speaker and options toggles are hidden; during a call
        // this screen shows its own switch-camera, mute, end-call and speaker buttons.
        views.muteToggleButton.setVisibility(View.GONE);
        views.cameraToggleButton.setVisibility(View.GONE);
        views.speakerToggleButton.setVisibility(View.GONE);
        views.optionsButton.setVisibility(View.GONE);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Permissions are checked again rather than read from grantResults, so a partial grant
        // that still lacks a call permission ends in the toast. requestCode is passed on as the
        // call type because checkPermissionAndRun uses callType as the request code.
        if (PermissionUtils.hasCallPermissions(getContext())) {
            presenter.handleCallRequest(requestCode);
        } else {
            Toast.makeText(getContext(), R.string.msg_mic_permission, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public boolean isBoardInteractive() {
        // Board input is enabled only while the presenter reports no call in progress.
        return !presenter.inCall;
    }

    @Override
    public void hideBoard() {
        super.hideBoard();
        // When a call is active, the call views are reset before the streams are placed, so the
        // containers start empty.
        if (inCall) {
            resetCallViews();
            views.primaryIcon.setVisibility(View.VISIBLE);
            views.secondaryIcon.setVisibility(View.VISIBLE);
        }
        // With both stream views present, the board is hidden and each stream goes into its
        // full-size container. Every container is emptied first, because Android throws if a view
        // that already has a parent is added to another one.
        if (publisherView != null && subscriberView != null) {
            views.bottomBarIcon.setImageResource(R.drawable.wrap_video_icon);
            views.videoContainer.setVisibility(View.VISIBLE);

            views.publisherPipContainer.removeAllViews();
            views.subscriberPipContainer.removeAllViews();
            views.subscriberFullContainer.removeAllViews();
            views.publisherFullContainer.removeAllViews();

            views.subscriberFullContainer.addView(subscriberView);
            views.publisherFullContainer.addView(publisherView);

            views.scaleButton.setVisibility(View.GONE);
            views.boardContainer.setVisibility(View.GONE);

        } else {
            // Without both stream views, nothing is placed and the board stays visible.
            views.boardContainer.setVisibility(View.VISIBLE);
            views.bottomBarIcon.setImageResource(R.drawable.ic_bottom_bar_board_icon);
        }
    }

    @Override
    public void setLoading(boolean loading) {
        super.setLoading(loading);
        if (inCall) {
            resetCallViews();
            views.primaryIcon.setVisibility(View.VISIBLE);
            views.secondaryIcon.setVisibility(View.VISIBLE);
        }
        if (publisherView != null && subscriberView != null) {
            views.bottomBarIcon.setImageResource(R.drawable.scale_video_icon);
            views.subscriberFullContainer.removeAllViews();
            views.publisherFullContainer.removeAllViews();

            views.publisherPipContainer.removeAllViews();
            views.subscriberPipContainer.removeAllViews();

            // loading picks the layout. When it is true, each view goes into the container named
            // after it; when it is false, the two views swap containers. This is the same choice
            // showSubscriberView makes with isOverlayShown.
            if (loading) {
                views.publisherPipContainer.addView(publisherView);
                views.subscriberPipContainer.addView(subscriberView);
            } else {
                views.publisherPipContainer.addView(subscriberView);
                views.subscriberPipContainer.addView(publisherView);
            }

            views.scaleButton.setVisibility(View.VISIBLE);
            views.boardContainer.setVisibility(View.GONE);

        } else {
            views.bottomBarIcon.setImageResource(R.drawable.ic_new_clock_icon);
            views.boardContainer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Hides the board, switches to the incoming-call layout, hides the four in-call buttons and
     * empties all four video containers, so the stream views can be added again without a parent
     * clash.
     */
    private void resetCallViews() {
        views.boardContainer.setVisibility(View.GONE);
        views.subscriberContainer.setVisibility(View.GONE);
        views.incomingContainer.setVisibility(View.VISIBLE);
        views.defaultContainer.setVisibility(View.GONE);
        views.videoContainer.setVisibility(View.VISIBLE);

        views.switchCameraButton.setVisibility(View.GONE);
        views.muteButton.setVisibility(View.GONE);
        views.endCallButton.setVisibility(View.GONE);
        views.speakerButton.setVisibility(View.GONE);

        views.subscriberFullContainer.removeAllViews();
        views.publisherFullContainer.removeAllViews();

        views.subscriberPipContainer.removeAllViews();
        views.publisherPipContainer.removeAllViews();

    }

    @Override
    public void showIncomingCall(VideoCallObj videoCallObj) {
        Player opponent = videoCallObj.getPlayer();
        views.boardContainer.setVisibility(View.GONE);
        views.subscriberContainer.setVisibility(View.GONE);
        views.incomingContainer.setVisibility(View.VISIBLE);
        views.defaultContainer.setVisibility(View.GONE);
        views.videoContainer.setVisibility(View.VISIBLE);
        views.callPanel.setVisibility(View.VISIBLE);
        views.callTitle.setText(getString(R.string.incoming_call_from,
                AppUtils.formatDisplayName(opponent.getDisplayName(), false)));
        // The avatar loads only when a photo URL is set and not empty; otherwise avatarImage keeps
        // whatever it already shows.
        if (!TextUtils.isEmpty(opponent.getPhotoUrl())) {
            Picasso.with(getContext())
                    .load(opponent.getPhotoUrl())
                    .h(2131231736)
                    .b(2131231736)
                    .into(views.avatarImage);
        }
        // An incoming call offers accept and decline, and cancel is hidden; showOutgoingCall shows
        // the reverse set of buttons.
        views.acceptButton.setVisibility(View.VISIBLE);
        views.declineButton.setVisibility(View.VISIBLE);
        views.cancelButton.setVisibility(View.GONE);

        setCountryFlag(opponent.getCountry());

        // The options panel is hidden so that only the call panel shows while the call is ringing.
        views.optionsPanel.setVisibility(View.GONE);
    }

    @Override
    public void setStreams(Publisher publisher, Subscriber subscriber, boolean isIncoming) {
        // Only stores the two views and marks the call active. Nothing is attached here:
        // hideBoard, setLoading or showSubscriberView place the views later.
        this.publisherView = publisher.getView();
        this.subscriberView = subscriber.getView();
        inCall = true;
    }

    @Override
    public void showCameraPreview(View previewView) {
        // The preview becomes publisherView, so a later showSubscriberView or hideBoard can place
        // it beside the remote view.
        this.publisherView = previewView;
        views.switchCameraButton.setVisibility(View.VISIBLE);
        views.muteButton.setVisibility(View.VISIBLE);
        views.endCallButton.setVisibility(View.VISIBLE);
        views.speakerButton.setVisibility(View.VISIBLE);

        controller.gameState.clock.setMode(1);

    }

    @Override
    public void showSubscriberView(View view, boolean isOverlayShown) {
        // Does nothing while the fragment is detached, because getContext returns null then.
        if (getContext() != null) {
            this.subscriberView = view;
            views.callPanel.setVisibility(View.GONE);
            views.boardContainer.setVisibility(View.GONE);
            views.subscriberFullContainer.removeAllViews();
            views.publisherFullContainer.removeAllViews();
            views.subscriberPipContainer.removeAllViews();
            views.publisherPipContainer.removeAllViews();
            views.primaryIcon.setVisibility(View.VISIBLE);
            views.secondaryIcon.setVisibility(View.VISIBLE);
            // When isOverlayShown is true, the publisher view goes in the publisher PiP slot and
            // the subscriber view in the subscriber slot; when it is false, the two views are
            // swapped.
            if (isOverlayShown) {
                views.publisherPipContainer.addView(publisherView);
                views.subscriberPipContainer.addView(subscriberView);
            } else {
                views.publisherPipContainer.addView(subscriberView);
                views.subscriberPipContainer.addView(publisherView);
            }
            views.switchCameraButton.setVisibility(View.GONE);
            views.muteButton.setVisibility(View.GONE);
            views.endCallButton.setVisibility(View.GONE);
            views.speakerButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void returnToBoard() {
        // All video containers are emptied before the activity shows the board. If the fragment is
        // detached, getActivity is null and only the containers are cleared; any activity type
        // other than MainActivity makes the cast throw.
        views.subscriberFullContainer.removeAllViews();
        views.publisherFullContainer.removeAllViews();

        views.subscriberPipContainer.removeAllViews();
        views.publisherPipContainer.removeAllViews();
        MainActivity activity = (MainActivity) getActivity();
        if (activity != null) {
            activity.setBoardVisible(true);
        }
    }

    @Override
    public void hideCallPanel() {
        views.callPanel.setVisibility(View.GONE);
    }

    @Override
    public void setPrimaryIcon(int resId) {
        views.primaryIcon.setImageResource(resId);
    }

    @Override
    public void setSecondaryIcon(int resId) {
        views.secondaryIcon.setImageResource(resId);
    }

    @Override
    public void showOptionsPanel() {
        views.callPanel.setVisibility(View.GONE);
        views.optionsPanel.setVisibility(View.VISIBLE);
    }

    @Override
    public void checkPermissionAndRun(int callType) {
        // If call permissions are already granted, the call action runs at once. Otherwise the
        // system request is sent with callType as its request code, and onRequestPermissionsResult
        // hands that code back to handleCallRequest.
        if (PermissionUtils.hasCallPermissions(getContext())) {
            presenter.handleCallRequest(callType);
        } else {
            PermissionUtils.requestCallPermissions(BoardVideoFragment.this, callType);
        }
    }

    @Override
    public void resetCallState() {
        // Clearing both views and inCall makes later hideBoard and setLoading calls take their
        // board-visible branch.
        publisherView = null;
        subscriberView = null;
        inCall = false;

        views.subscriberPipContainer.removeAllViews();
        views.publisherFullContainer.removeAllViews();
        views.publisherPipContainer.removeAllViews();

        views.subscriberFullContainer.removeAllViews();

        views.incomingContainer.setVisibility(View.GONE);
        views.defaultContainer.setVisibility(View.VISIBLE);
        views.subscriberContainer.setVisibility(View.VISIBLE);
        views.videoContainer.setVisibility(View.GONE);
        views.boardContainer.setVisibility(View.VISIBLE);

        views.primaryIcon.setVisibility(View.GONE);
        views.secondaryIcon.setVisibility(View.GONE);

        // The bottom-bar icon follows isOverlayShown: the board icon when it is true, the clock
        // icon otherwise.
        if(isOverlayShown) {
            views.bottomBarIcon.setImageResource(R.drawable.ic_bottom_bar_board_icon);
        }else {
            views.bottomBarIcon.setImageResource(R.drawable.ic_new_clock_icon);
        }
    }

    @Override
    public void showOutgoingCall(LocalPlayer opponent) {
        // Unlike showIncomingCall, this leaves defaultContainer, videoContainer and optionsPanel
        // as they are.
        views.boardContainer.setVisibility(View.GONE);
        views.subscriberContainer.setVisibility(View.GONE);
        views.incomingContainer.setVisibility(View.VISIBLE);
        views.callPanel.setVisibility(View.VISIBLE);
        views.callTitle.setText(getString(R.string.outgoing_video_call, AppUtils.formatDisplayName(opponent.displayName, false)));
        if(!TextUtils.isEmpty(opponent.photoUrl)) {
            Picasso.with(getContext())
                    .load(opponent.photoUrl)
                    .h(2131231736)
                    .b(2131231736)
                    .into(views.avatarImage);
        }
        setCountryFlag(opponent.country);
        // An outgoing call offers only cancel.
        views.acceptButton.setVisibility(View.GONE);
        views.declineButton.setVisibility(View.GONE);
        views.cancelButton.setVisibility(View.VISIBLE);
    }

    @Override
    public void setTurn(int sideToMove, boolean animate) {

    }

    // Flag drawables are named after lower-case country codes; "do" is a reserved word, so it is stored as "dom".
    private void setCountryFlag(String country) {
        if (!TextUtils.isEmpty(country)) {
            String flag = "do".equalsIgnoreCase(country) ? country + "m" : country;
            // getIdentifier returns 0 when no drawable has that name, and setBackgroundResource(0)
            // then clears the flag background.
            int resId = getResources().getIdentifier(flag.toLowerCase(), "drawable", getContext().getPackageName());
            views.flagView.setBackgroundResource(resId);

        } else {
            // A null or empty country uses the drawable named xyz.
            int resId = getResources().getIdentifier("xyz", "drawable", getContext().getPackageName());
            views.flagView.setBackgroundResource(resId);
        }
    }

    @Override
    public void resetBoard() {

    }

    @Override
    public void showResignDialog(int fromSide, int lmRes) {
        // A dialog that is still attached is dismissed first, so only one game-action dialog shows
        // at a time; currentDialog then holds the new dialog.
        if (currentDialog != null && currentDialog.isAdded()) {
            currentDialog.dismiss();
        }
        (currentDialog = GameActionDialog.newInstance(fromSide, lmRes, controller.isLocalGame)).show(getChildFragmentManager(), "resign_game_dialog");
    }
}
