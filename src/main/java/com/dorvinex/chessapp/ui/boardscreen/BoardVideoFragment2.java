/*
 * Adapts the board screen for a game played alongside a video call, switching between incoming and
 * outgoing call panels, a camera preview, and layouts that place the local and remote video views
 * either in the board-side containers or in the overlay containers. The fields localView,
 * remoteView and videoCallActive are filled by setStreams, showCameraPreview and
 * showSubscriberView and cleared by resetCallState. hideBoard and setLoading read those fields to
 * pick a layout, and they only attach video when both views are set. Call actions go to the
 * presenter only after call permissions are confirmed, either directly or from the permission
 * result. presenter is assigned in onCreate, so the methods that use it need onCreate to have run
 * first.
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
import com.dorvinex.common.util.PermissionUtils;
import com.dorvinex.chessmoves.model.Player;
import com.squareup.picasso.Picasso;

import java.util.List;

public class BoardVideoFragment2 extends BaseBoardFragment implements BoardVideoView {

    /**
     * Controller, cast once in onCreate
     */
    public VideoCallGameFragment2 presenter;
    /**
     * Each video view can be attached to only one container at a time, so every layout change
     * empties all four containers before adding these views again.
     */
    private View localView, remoteView;
    /**
     * Set to true only in setStreams and back to false only in resetCallState.
     */
    private boolean videoCallActive;

    /**
     * Looks up the flag drawable by the lowercased country code. For example, "FR" becomes a
     * lookup of "fr".
     */
    private void showCountryFlag(String playerCountry) {
        int drawableId;
        if (!TextUtils.isEmpty(playerCountry)) {
            // For example, "DO" matches, becomes "DOm", and is then lowercased so the lookup uses
            // the name "dom".
            if ("do".equalsIgnoreCase(playerCountry)) {
                playerCountry += "m";
            }
            String finalCountry = playerCountry.toLowerCase();
            // getIdentifier returns 0 when no drawable has that name, and setBackgroundResource(0)
            // then clears the flag background.
            drawableId = getResources().getIdentifier(finalCountry, "drawable", getContext().getPackageName());
            views.countryFlag.setBackgroundResource(drawableId);
        } else {
            // A null or empty country always uses the drawable named "xyz".
            drawableId = getResources().getIdentifier("xyz", "drawable", getContext().getPackageName());
            views.countryFlag.setBackgroundResource(drawableId);
        }
    }

    /**
     * Returns the layout to the calling card with empty video containers and no preview frames,
     * then switches from the call panel to the call controls.
     */
    private void resetCallViews() {
        views.playerOverlay.setVisibility(View.GONE);
        views.playerLayout.setVisibility(View.GONE);
        views.incomingOrCallingView.setVisibility(View.VISIBLE);
        views.blackCard.setVisibility(View.GONE);
        views.videoLayout.setVisibility(View.VISIBLE);
        views.previewFrameTop.setVisibility(View.GONE);
        views.previewFrameBottom.setVisibility(View.GONE);
        views.previewFrameStart.setVisibility(View.GONE);
        views.previewFrameEnd.setVisibility(View.GONE);
        views.blackContainer.removeAllViews();
        views.whiteContainer.removeAllViews();
        views.overlayUserContainer.removeAllViews();
        views.overlayOpponentContainer.removeAllViews();
        showOptionsPanel();
    }

    @Override
    public void hideBoard() {
        // When a call is active, this restores the call controls. When both streams exist, it
        // moves the remote view to blackContainer and the local view to whiteContainer. The
        // containers are emptied first because the views may still be attached to the overlay
        // containers.
        super.hideBoard();
        if (videoCallActive) {
            resetCallViews();
            views.muteIcon.setVisibility(View.VISIBLE);
            views.stopVideo.setVisibility(View.VISIBLE);
        }
        if (localView != null && remoteView != null) {
            views.clockButton.setImageResource(R.drawable.wrap_video_icon);
            views.videoLayout.setVisibility(View.VISIBLE);
            views.overlayOpponentContainer.removeAllViews();
            views.overlayUserContainer.removeAllViews();
            views.blackContainer.removeAllViews();
            views.whiteContainer.removeAllViews();
            views.blackContainer.addView(remoteView);
            views.whiteContainer.addView(localView);
            views.videoOverlay.setVisibility(View.GONE);
            views.playerOverlay.setVisibility(View.GONE);
        } else {
            views.playerOverlay.setVisibility(View.VISIBLE);
            views.clockButton.setImageResource(R.drawable.ic_bottom_bar_board_icon);
        }
    }

    @Override
    public void showOptionsPanel() {
        views.callPanel.setVisibility(View.GONE);
        views.callControls.setVisibility(View.VISIBLE);
    }

    @Override
    protected short getMoveCode(byte player, int row, int col) {
        // Returns 0 unless it is the user's turn and no BLE device is connected, so moves are only
        // built from taps in that case.
        short value = 0;
        if (controller.isUserTurn() && !BleDeviceManager.getInstance().isConnected()) {
            return super.getMoveCode(player, row, col);
        }
        return value;
    }

    @Override
    public void setSecondaryIcon(int res) {
        views.stopVideo.setImageResource(res);
    }

    @Override
    public void showIncomingCall(VideoCallObj event) {
        // Accept and Decline are shown and Cancel is hidden, which is the reverse of
        // showOutgoingCall.
        Player player = event.getPlayer();
        views.playerOverlay.setVisibility(View.GONE);
        views.playerLayout.setVisibility(View.GONE);
        views.incomingOrCallingView.setVisibility(View.VISIBLE);
        views.blackCard.setVisibility(View.GONE);
        views.videoLayout.setVisibility(View.VISIBLE);
        views.callPanel.setVisibility(View.VISIBLE);
        views.videoCallingText.setText(getString(R.string.incoming_call_from, AppUtils.formatDisplayName(player.getDisplayName(), false)));
        // With no photo URL, the profile image keeps whatever it showed before.
        if (!TextUtils.isEmpty(player.getPhotoUrl())) {
            Picasso.with(getContext())
                    .load(player.getPhotoUrl())
                    .placeholder(R.drawable.avatar_photo_missing_large)
                    .error(R.drawable.avatar_photo_missing_large)
                    .into(views.videoCallProfileImage);
        }
        views.videoAcceptButton.setVisibility(View.VISIBLE);
        views.videoDeclineButton.setVisibility(View.VISIBLE);
        views.videoCancelButton.setVisibility(View.GONE);
        showCountryFlag(player.getCountry());
        views.callControls.setVisibility(View.GONE);
    }

    @Override
    public void setStreams(Publisher localStream, Subscriber remoteStream, boolean remoteSideIsUp) {
        // Only stores the views and marks the call active. The views are attached later, by
        // hideBoard, setLoading or showSubscriberView.
        localView = localStream.getView();
        remoteView = remoteStream.getView();
        videoCallActive = true;
    }

    @Override
    public void showCameraPreview(View view) {
        // Stores the camera view as the local view without adding it to any container. Only the
        // four preview frames are shown here.
        localView = view;
        views.previewFrameTop.setVisibility(View.VISIBLE);
        views.previewFrameBottom.setVisibility(View.VISIBLE);
        views.previewFrameStart.setVisibility(View.VISIBLE);
        views.previewFrameEnd.setVisibility(View.VISIBLE);
    }

    @Override
    public void returnToBoard() {
        // Detaches every video view before handing control back to the activity's calling layout.
        // The activity is null once the fragment is detached, and then the activity call is
        // skipped.
        views.blackContainer.removeAllViews();
        views.whiteContainer.removeAllViews();
        views.overlayUserContainer.removeAllViews();
        views.overlayOpponentContainer.removeAllViews();
        MainActivity activity = (MainActivity) getActivity();
        if (activity != null) {
            activity.setCallingLayoutVisible(true);
        }
    }

    @Override
    public void hideCallPanel() {
        views.callPanel.setVisibility(View.GONE);
    }

    @Override
    public void checkPermissionAndRun(int requestId) {
        // With permissions already granted, the action runs at once. Otherwise the same requestId
        // comes back through onRequestPermissionsResult.
        if (PermissionUtils.hasCallPermissions(getContext())) {
            presenter.handleCallAction(requestId);
        } else {
            PermissionUtils.requestCallPermissions(this, requestId);
        }
    }

    @Override
    public void resetCallState() {
        // Clearing these makes later hideBoard and setLoading calls take their non-video branches.
        localView = null;
        remoteView = null;
        videoCallActive = false;

        views.overlayUserContainer.removeAllViews();
        views.whiteContainer.removeAllViews();
        views.overlayOpponentContainer.removeAllViews();
        views.blackContainer.removeAllViews();

        views.incomingOrCallingView.setVisibility(View.GONE);
        views.blackCard.setVisibility(View.VISIBLE);
        views.playerLayout.setVisibility(View.VISIBLE);
        views.videoLayout.setVisibility(View.GONE);
        views.videoOverlay.setVisibility(View.GONE);
        views.playerOverlay.setVisibility(View.VISIBLE);

        views.muteIcon.setVisibility(View.GONE);
        views.stopVideo.setVisibility(View.GONE);

        // The clock button icon depends on whether the base screen's overlay is currently shown.
        if (isOverlayShown) {
            views.clockButton.setImageResource(R.drawable.ic_bottom_bar_board_icon);
        } else {
            views.clockButton.setImageResource(R.drawable.ic_new_clock_icon);
        }
    }

    @Override
    protected List<Character> getSquareMoves(int pos, int position) {
        // Returns null instead of a list, so this screen never computes square moves.
        return null;
    }

    @Override
    public void showOutgoingCall(LocalPlayer friend) {
        views.playerOverlay.setVisibility(View.GONE);
        views.playerLayout.setVisibility(View.GONE);
        views.incomingOrCallingView.setVisibility(View.VISIBLE);
        views.callPanel.setVisibility(View.VISIBLE);
        views.videoCallingText.setText(getString(R.string.outgoing_video_call, AppUtils.formatDisplayName(friend.displayName, false)));
        if (!TextUtils.isEmpty(friend.photoUrl)) {
            Picasso.with(getContext())
                    .load(friend.photoUrl)
                    .placeholder(R.drawable.avatar_photo_missing_large)
                    .error(R.drawable.avatar_photo_missing_large)
                    .into(views.videoCallProfileImage);
        }
        showCountryFlag(friend.country);
        views.videoAcceptButton.setVisibility(View.GONE);
        views.videoDeclineButton.setVisibility(View.GONE);
        views.videoCancelButton.setVisibility(View.VISIBLE);
    }

    @Override
    public boolean isBoardInteractive() {
        // Reads presenter, so it depends on onCreate having assigned it.
        return !presenter.inCall;
    }//在通话中棋盘不可移动

    @Override
    protected void showSquareMoves(List<Character> moves) {

    }

    public void requestMicPermission() {
        // 124 is passed through as the request id to checkPermissionAndRun and then to
        // handleCallAction.
        checkPermissionAndRun(124);
    }

    @Override
    public void setPrimaryIcon(int res) {
        views.muteIcon.setImageResource(res);
    }

    @Override
    public void showSubscriberView(View view, boolean remoteSideUp) {
        // Without a context, the whole call is ignored, including storing the remote view.
        if (getContext() != null) {
            remoteView = view;
            views.callPanel.setVisibility(View.GONE);
            views.playerOverlay.setVisibility(View.GONE);
            views.blackContainer.removeAllViews();
            views.whiteContainer.removeAllViews();
            views.overlayUserContainer.removeAllViews();
            views.overlayOpponentContainer.removeAllViews();
            views.muteIcon.setVisibility(View.VISIBLE);
            views.stopVideo.setVisibility(View.VISIBLE);
            // If true, the local view goes in the opponent overlay and the remote view in the user
            // overlay, and the black name and indicator are shown. If false, both placements and
            // visibilities are swapped.
            if (remoteSideUp) {
                views.overlayOpponentContainer.addView(localView);
                views.overlayUserContainer.addView(remoteView);
                views.videoWhiteName.setVisibility(View.GONE);
                views.videoBlackName.setVisibility(View.VISIBLE);
                views.videoWhitePlayingIndicator.setVisibility(View.GONE);
                views.videoBlackPlayingIndicator.setVisibility(View.VISIBLE);
            } else {
                views.overlayOpponentContainer.addView(remoteView);
                views.overlayUserContainer.addView(localView);
                views.videoWhiteName.setVisibility(View.VISIBLE);
                views.videoBlackName.setVisibility(View.GONE);
                views.videoWhitePlayingIndicator.setVisibility(View.VISIBLE);
                views.videoBlackPlayingIndicator.setVisibility(View.GONE);
            }
            views.previewFrameTop.setVisibility(View.GONE);
            views.previewFrameBottom.setVisibility(View.GONE);
            views.previewFrameStart.setVisibility(View.GONE);
            views.previewFrameEnd.setVisibility(View.GONE);
        }
    }

    @Override
    public void resetBoard() {

    }

    @Override
    public void setTurn(int pos, boolean isMyTurn) {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Casts once here so the call-specific methods, such as handleCallAction and inCall, are
        // reachable without repeated casts.
        presenter = (VideoCallGameFragment2) controller;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // Hides the move list and the threat, hint and chat controls, which this video screen does
        // not offer.
        views.recyclerView.setVisibility(View.GONE);
        views.threatButton.setVisibility(View.GONE);
        views.hintButton.setVisibility(View.GONE);
        views.chatIndicator.setVisibility(View.GONE);

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onRequestPermissionsResult(int requestId, String[] perms,
                                           int[] results) {
        super.onRequestPermissionsResult(requestId, perms, results);
        // Rechecks the granted permissions instead of reading results. With permission, any
        // requestId is forwarded to handleCallAction, and without it only a toast is shown.
        if (PermissionUtils.hasCallPermissions(getContext())) {
            presenter.handleCallAction(requestId);
        } else {
            Toast.makeText(getContext(), R.string.msg_mic_permission,
                    Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void showResignDialog(int resignState, int opponentState) {
        // A dialog that is still added is dismissed before it is replaced, so only one resign
        // dialog is on screen at a time.
        if (currentDialog != null && currentDialog.isAdded()) {//不能重复弹框
            currentDialog.dismiss();
        }
        currentDialog = GameActionDialog.newInstance(resignState, opponentState, controller.boardMinimized);
        currentDialog.show(getChildFragmentManager(), "resign_game_dialog");
    }

    @Override
    public void setLoading(boolean isLoading) {
        super.setLoading(isLoading);
        // Mirrors hideBoard, but puts the video views into the overlay containers and uses the
        // scale icon.
        if (videoCallActive) {
            resetCallViews();
            views.muteIcon.setVisibility(View.VISIBLE);
            views.stopVideo.setVisibility(View.VISIBLE);
        }
        if (localView != null && remoteView != null) {
            views.clockButton.setImageResource(R.drawable.scale_video_icon);
            views.blackContainer.removeAllViews();
            views.whiteContainer.removeAllViews();
            views.overlayOpponentContainer.removeAllViews();
            views.overlayUserContainer.removeAllViews();

            // When isLoading is true, the local view goes in the opponent overlay and the remote
            // view in the user overlay. When it is false, the two are swapped.
            if (isLoading) {
                View view = (View) views.overlayOpponentContainer.getParent();
                View view2 = (View) views.overlayUserContainer.getParent();
                views.overlayOpponentContainer.removeView(view);
                views.overlayUserContainer.removeView(view2);
                views.overlayOpponentContainer.addView(localView);
                views.overlayUserContainer.addView(remoteView);
            } else {
                View view = (View) views.overlayOpponentContainer.getParent();
                View view2 = (View) views.overlayUserContainer.getParent();
                views.overlayOpponentContainer.removeView(view);
                views.overlayUserContainer.removeView(view2);
                views.overlayOpponentContainer.addView(remoteView);
                views.overlayUserContainer.addView(localView);
            }
            views.videoOverlay.setVisibility(View.VISIBLE);
            views.playerOverlay.setVisibility(View.GONE);
        } else {
            // Without both streams, the clock icon and player overlay come back.
            views.clockButton.setImageResource(R.drawable.ic_new_clock_icon);
            views.playerOverlay.setVisibility(View.VISIBLE);
        }
    }
}
