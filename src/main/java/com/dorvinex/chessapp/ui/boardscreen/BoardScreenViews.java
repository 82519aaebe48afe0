/*
 * Binds the board screen's widgets, attaches one shared click listener to its controls, and fills
 * in the two players' names, photos and colour cues. A caller builds it with a click and a
 * long-click listener and then calls bindViews once a root view exists. setBoardLongClickListener
 * and updatePlayers read view fields that stay null until bindViews assigns them, so they must
 * come after it. updatePlayers fills the fixed white and black rows, then uses the local player's
 * colour to decide who goes in the self and opponent slots. It hands photos to two private loaders
 * that apply the same fallback rule.
 */
package com.dorvinex.chessapp.ui.boardscreen;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.valledor.chess.R;
import com.dorvinex.chessapp.pojo.LocalPlayer;
import com.dorvinex.chessapp.util.AppUtils;
import com.dorvinex.chessapp.util.RoundedImageView;
import com.dorvinex.common.views.EvaluationBarView;
import com.dorvinex.common.views.PromotionPieceView;
import com.selmetec.views.CapturedPieceView;
import com.selmetec.views.SelmeTecBoardView;

public class BoardScreenViews {
    /**
     * One listener goes to every clickable control bound in bindViews, so it can only tell which
     * control fired from the View passed to onClick.
     */
    private final View.OnClickListener clickListener;
    /**
     * bindViews does not use this listener; it reaches the board only when
     * setBoardLongClickListener is called.
     */
    private final View.OnLongClickListener longClickListener;

    public RelativeLayout overlayScreen;
    public LinearLayout boardLayout;
    public SelmeTecBoardView boardView;
    public PromotionPieceView promotionPieceView;
    public CapturedPieceView capturedPieceView, capturedPieceViewBlack;
    public TextView blackTime, whiteTime, whitePlayerName, blackPlayerName;
    public RoundedImageView blackPlayerImage, whitePlayerImage, overlayOpponentImage, overlaySelfImage;
    public LinearLayout threatButton, hintButton, undoButton, drawButton;
    public TextView overlayOpponentName, overlaySelfName, blackThinking, whiteThinking, overlaySelfTime, overlayOpponentTime;
    public ImageView gameWithImageBlack, gameWithImageWhite, bbp, wbp, countryFlag;
    public ProgressBar progressBar1, progressBar2, overlayVideoProgressBar1, overlayVideoProgressBar2;
    public EvaluationBarView evalBar;
    public RecyclerView recyclerView;
    public ImageView chatIndicator, battery, iconToShow;
    public FrameLayout whiteContainer,blackContainer,overlayUserContainer,overlayOpponentContainer,playerOverlay,videoOverlay;

    public TextView iconCount;
    public ImageView videoBlackPlayingIndicator,videoWhitePlayingIndicator,closeVideoWhite,closeVideoBlack,switchCamWhite,switchCamBlack,videoCallProfileImage;
    public TextView videoBlackName,videoBlackTime,videoWhiteTime,videoWhiteName,videoOverlayOpponentName,videoOverlayOpponentTime,videoOverlaySelfName,videoOverlaySelfTime,videoCallingText,videoOpponentThinking,videoUserThinking;

    public Button videoCancelButton,videoDeclineButton,videoAcceptButton;

    public Button replyButton;
    public LinearLayout videoLayout,playerLayout,incomingOrCallingView;
    public View vsView,vsViewPlayer;

    /**
     * Only stores the listeners and looks up no views, so the object can be created before any
     * layout is inflated.
     */
    public BoardScreenViews(View.OnClickListener clickListener, View.OnLongClickListener longClickListener) {
        this.clickListener = clickListener;
        this.longClickListener = longClickListener;
    }
    public TextView resultBottomText;

    public LinearLayout titleBar;
    public FrameLayout pauseOverlay;
    public ImageView batteryIcon;
    public TextView moveText;
    public ImageView clockButton;
    public RelativeLayout userMessageLayout,blackCard,whiteCard;
    public TextView userMessage;
    public ImageView muteIcon,stopVideo;
    /**
     * Private with no getter; outside this class it is reached only through the shared click
     * listener registered in bindViews.
     */
    private ImageView overlaySwitchCamera;
    public ImageView overlayEndCallIcon;
    public LinearLayout assistControls, callPanel, callControls;
    public View previewFrameTop, previewFrameBottom, previewFrameStart, previewFrameEnd;
    /**
     * Assigns each field by looking up its id under root. Every view that is later given a
     * listener or a visibility change must exist in root's layout, or that call throws a
     * NullPointerException. Calling this again rebinds all fields to the new root and registers
     * the listeners again.
     */
    public void bindViews(View root,int gameDesign) {
        // The board and the promotion picker are taken by position, child 0 and child 1 of this
        // frame, not by id. Reordering that frame's children would give a ClassCastException or
        // the wrong view.
        FrameLayout boardFrame = root.findViewById(R.id.boardLayout);
        overlayScreen = root.findViewById(R.id.overlay_screen);
        boardLayout = root.findViewById(R.id.board_layout);
        boardView = (SelmeTecBoardView) boardFrame.getChildAt(0);
        promotionPieceView = (PromotionPieceView) boardFrame.getChildAt(1);

        // A local kept only long enough to register the shared click listener; no field holds it
        // afterwards.
        LinearLayout powerButton = root.findViewById(R.id.powerbtn);
        capturedPieceView = root.findViewById(R.id.capturePieceview);
        capturedPieceViewBlack = root.findViewById(R.id.capturePieceviewBlack);
        chatIndicator = root.findViewById(R.id.chat_indicator);
        battery = root.findViewById(R.id.battery);
        blackThinking = root.findViewById(R.id.blackthinking);
        whiteThinking = root.findViewById(R.id.whitethinking);
        undoButton = root.findViewById(R.id.undobtn);
        hintButton = root.findViewById(R.id.hintbtn);
        threatButton = root.findViewById(R.id.threatbtn);
        drawButton = root.findViewById(R.id.drawbtn);
        whitePlayerName = root.findViewById(R.id.white_player_name);
        blackPlayerName = root.findViewById(R.id.black_player_name);
        blackPlayerImage = root.findViewById(R.id.black_player_image);
        whitePlayerImage = root.findViewById(R.id.white_player_image);
        overlayOpponentImage = root.findViewById(R.id.overlay_opponent_image);
        overlaySelfImage = root.findViewById(R.id.overlay_self_image);
        overlayOpponentName = root.findViewById(R.id.overlay_opponent_name);
        overlaySelfName = root.findViewById(R.id.overlay_self_name);

        evalBar = root.findViewById(R.id.evalBarView);

        recyclerView = root.findViewById(R.id.recyclerview);

        overlaySelfTime = root.findViewById(R.id.overlay_self_time);
        overlayOpponentTime = root.findViewById(R.id.overlay_opponent_time);

        blackTime = root.findViewById(R.id.blackTime);
        whiteTime = root.findViewById(R.id.whiteTime);

        gameWithImageBlack = root.findViewById(R.id.gamewithimageblack);
        gameWithImageWhite = root.findViewById(R.id.gamewithimagewhite);

        videoBlackName = root.findViewById(R.id.vdo_brd_blackname);
        videoBlackTime = root.findViewById(R.id.vdo_brd_black_time);

        videoWhiteTime = root.findViewById(R.id.vdo_brd_white_time);
        videoWhiteName = root.findViewById(R.id.vdo_brd_whitename);

        videoOverlayOpponentName = root.findViewById(R.id.vdo_overlay_opponent_name);
        videoOverlayOpponentTime = root.findViewById(R.id.vdo_overlay_opponent_time);

        videoOverlaySelfName = root.findViewById(R.id.vdo_overlay_self_name);
        videoOverlaySelfTime = root.findViewById(R.id.vdo_overlay_self_time);

        videoCallingText = root.findViewById(R.id.vdo_callingtext);
        videoCallProfileImage = root.findViewById(R.id.vdo_call_profile_image);
        videoCancelButton = root.findViewById(R.id.vdo_cancel);
        videoDeclineButton = root.findViewById(R.id.vdo_decline);
        videoAcceptButton = root.findViewById(R.id.vdo_accept);

        blackContainer = root.findViewById(R.id.black_container);
        whiteContainer = root.findViewById(R.id.white_container);

        overlayUserContainer = root.findViewById(R.id.overlay_user_container);
        overlayOpponentContainer = root.findViewById(R.id.overlay_opponent_container);

        videoBlackPlayingIndicator = root.findViewById(R.id.vdo_brd_playing_with_indicator_black);
        videoWhitePlayingIndicator = root.findViewById(R.id.vdo_brd_playing_with_indicator);

        playerOverlay = root.findViewById(R.id.player_overlay);
        videoOverlay = root.findViewById(R.id.video_overlay);
        playerLayout = root.findViewById(R.id.player_layout);
        videoLayout = root.findViewById(R.id.video_layout);
        incomingOrCallingView = root.findViewById(R.id.incoming_or_calling_view);
        vsView = root.findViewById(R.id.vsview);
        closeVideoWhite = root.findViewById(R.id.closevideowhite);
        closeVideoBlack = root.findViewById(R.id.closevideoblack);
        switchCamWhite = root.findViewById(R.id.switchcamwhite);
        switchCamBlack = root.findViewById(R.id.switchcamblack);

        vsViewPlayer = root.findViewById(R.id.vsviewplayer);

        resultBottomText = root.findViewById(R.id.resultBottomText);

        videoOpponentThinking = root.findViewById(R.id.vdo_overlay_opponent_thinking);
        videoUserThinking = root.findViewById(R.id.vdo_overlay_user_thinking);

        whiteCard = root.findViewById(R.id.whitecard);
        blackCard = root.findViewById(R.id.blackcard);

        bbp =root.findViewById(R.id.blackboardpersentage);
        wbp =root.findViewById(R.id.whiteboardpersentage);


        titleBar =root.findViewById(R.id.titlebar);
        countryFlag =root.findViewById(R.id.countryFed);

        progressBar1 =root.findViewById(R.id.progressbar_1);
        progressBar2 =root.findViewById(R.id.progressbar_2);
        overlayVideoProgressBar1 =root.findViewById(R.id.overlay_videoprogressbar1);
        overlayVideoProgressBar2 =root.findViewById(R.id.overlay_videoprogressbar2);

        userMessage =root.findViewById(R.id.usermessage);
        iconToShow =root.findViewById(R.id.icontoshow);
        iconCount =root.findViewById(R.id.iconcount);
        replyButton =root.findViewById(R.id.replybtn);

        // Both views are hidden on every bind, whatever any earlier state set them to.
        bbp.setVisibility(View.GONE);
        wbp.setVisibility(View.GONE);

        userMessageLayout =root.findViewById(R.id.usermessagelayout);

        clockButton =root.findViewById(R.id.clockbtn);
        moveText =root.findViewById(R.id.movetext);
        batteryIcon =root.findViewById(R.id.batteryicon);
        pauseOverlay = root.findViewById(R.id.pauseoverlay);
        muteIcon = root.findViewById(R.id.muteicon);
        stopVideo = root.findViewById(R.id.stopvideo);

        overlaySwitchCamera = root.findViewById(R.id.overlay_switch_camera);
        overlayEndCallIcon = root.findViewById(R.id.overlayendcallicon);
        assistControls = root.findViewById(R.id.assist_controls);
        callPanel = root.findViewById(R.id.call_panel);
        callControls = root.findViewById(R.id.call_controls);
        previewFrameTop = root.findViewById(R.id.preview_frame_top);
        previewFrameBottom = root.findViewById(R.id.preview_frame_bottom);
        previewFrameStart = root.findViewById(R.id.preview_frame_start);
        previewFrameEnd = root.findViewById(R.id.preview_frame_end);
        // The mute, stop-video and end-call icons send their clicks to the same shared listener as
        // the game controls.
        muteIcon.setOnClickListener(clickListener);
        stopVideo.setOnClickListener(clickListener);
        overlayEndCallIcon.setOnClickListener(clickListener);

        // The screen starts in the player-overlay state with the video overlay hidden; other code
        // has to swap these to show video.
        playerOverlay.setVisibility(View.VISIBLE);
        videoOverlay.setVisibility(View.GONE);

        // drawButton is bound above but gets no listener here.
        undoButton.setOnClickListener(clickListener);
        powerButton.setOnClickListener(clickListener);
        hintButton.setOnClickListener(clickListener);
        threatButton.setOnClickListener(clickListener);
        battery.setOnClickListener(clickListener);
        chatIndicator.setOnClickListener(clickListener);
        videoCancelButton.setOnClickListener(clickListener);
        videoDeclineButton.setOnClickListener(clickListener);
        videoAcceptButton.setOnClickListener(clickListener);


        closeVideoWhite.setOnClickListener(clickListener);
        closeVideoBlack.setOnClickListener(clickListener);
        switchCamWhite.setOnClickListener(clickListener);
        switchCamBlack.setOnClickListener(clickListener);
        overlaySwitchCamera.setOnClickListener(clickListener);
        replyButton.setOnClickListener(clickListener);
        clockButton.setOnClickListener(clickListener);
        // Hint and threat already have the click listener but start hidden, so they only respond
        // if something later makes them visible.
        hintButton.setVisibility(View.GONE);
        threatButton.setVisibility(View.GONE);

        // Turns on coordinate labels on the board each time views are bound.
        boardView.setDrawCoordinates(true);
    }

    /**
     * Needs bindViews to have run first, since boardView is null before then.
     */
    public void setBoardLongClickListener() {
        boardView.setOnLongClickListener(longClickListener);
    }

    /**
     * The fixed white and black rows always show the player of that colour. playerWhite decides
     * which player fills the self overlay slots and which fills the opponent slots. For example,
     * with playerWhite true, white's name goes to overlaySelfName and black's to
     * overlayOpponentName; with false they swap. Both players and context must be non-null.
     */
    public void updatePlayers(final LocalPlayer blackPlayer, final LocalPlayer whitePlayer, final boolean playerWhite, final Context context) {
        // The card names use formatName with true, while the overlay and video names below use
        // false, so the same display name can be formatted two different ways on one screen.
        whitePlayerName.setText(AppUtils.formatName(whitePlayer.displayName, true));
        blackPlayerName.setText(AppUtils.formatName(blackPlayer.displayName, true));

        // The card photos do not depend on playerWhite; only the overlay photos below do.
        loadPlayerPhotos(blackPlayer, whitePlayer, context);

        if (playerWhite) {
            // The two card backgrounds trade places between white and black depending on which
            // colour the local player has. The else branch uses the same pair in reverse.
            whiteCard.setBackgroundResource(2131232174);
            blackCard.setBackgroundResource(2131232175);
            // loadOverlayPhotos takes the opponent first, so black is passed as the opponent when
            // the local player is white.
            loadOverlayPhotos(blackPlayer, whitePlayer, context);
            String whiteName=  AppUtils.formatName(whitePlayer.displayName, false);
            String blackName = AppUtils.formatName(blackPlayer.displayName, false);

            overlaySelfName.setText(whiteName);
            overlayOpponentName.setText(blackName);

            // The video board names are set the same way in both branches; only the self/opponent
            // video overlay names swap.
            videoBlackName.setText(blackName);
            videoWhiteName.setText(whiteName);

            videoOverlaySelfName.setText(whiteName);
            videoOverlayOpponentName.setText(blackName);

            // The self slot's colours follow the local player's side. With playerWhite true, the
            // self name and time are black and the opponent's are white and gray. whiteThinking is
            // gray and blackThinking is black.
            overlaySelfName.setTextColor(context.getResources().getColor(R.color.black));
            overlayOpponentName.setTextColor(context.getResources().getColor(R.color.white));

            overlaySelfTime.setTextColor(Color.BLACK);
            overlayOpponentTime.setTextColor(Color.GRAY);

            whiteThinking.setTextColor(Color.GRAY);
            blackThinking.setTextColor(Color.BLACK);
        } else {
            // Mirror of the branch above: backgrounds, slot order and every colour pair are
            // swapped for a player on black.
            whiteCard.setBackgroundResource(2131232175);
            blackCard.setBackgroundResource(2131232174);

            loadOverlayPhotos(whitePlayer, blackPlayer, context);
            String whiteName=  AppUtils.formatName(whitePlayer.displayName, false);
            String blackName = AppUtils.formatName(blackPlayer.displayName, false);

            overlaySelfName.setText(blackName);
            overlayOpponentName.setText(whiteName);

            videoBlackName.setText(blackName);
            videoWhiteName.setText(whiteName);

            videoOverlaySelfName.setText(blackName);
            videoOverlayOpponentName.setText(whiteName);

            // The self name is white and the opponent's is black here, and the self time is gray.
            // The thinking labels flip as well, so whiteThinking becomes black and blackThinking
            // gray.
            overlaySelfName.setTextColor(context.getResources().getColor(R.color.white));
            overlayOpponentName.setTextColor(context.getResources().getColor(R.color.black));

            overlaySelfTime.setTextColor(Color.GRAY);
            overlayOpponentTime.setTextColor(Color.BLACK);

            whiteThinking.setTextColor(Color.BLACK);
            blackThinking.setTextColor(Color.GRAY);

        }
    }

    /**
     * Each player is handled on its own. A null or empty photoUrl shows profile_image. The
     * sentinel "aiimage" shows the assistant drawable. Any other value is loaded as a URL. So a
     * white player with "aiimage" and a black player with a null URL get the assistant drawable
     * and profile_image.
     */
    private void loadPlayerPhotos(final LocalPlayer blackPlayer, final LocalPlayer whitePlayer, Context context) {
        // The sentinel is checked only after the emptiness test, so equals is never called on a
        // null URL.
        String AI_IMAGE = "aiimage";
        int AI_IMAGE_DRAWABLE = R.drawable.assistantimage;
        if (!TextUtils.isEmpty(whitePlayer.photoUrl)) {
            if(whitePlayer.photoUrl.equals(AI_IMAGE)){
               whitePlayerImage.setImageResource(AI_IMAGE_DRAWABLE);
            } else {
                // Picasso loads the image asynchronously. profile_image shows while the request
                // runs and again if it fails, so the view can change after this method returns.
                com.squareup.picasso.Picasso.with(context).load(whitePlayer.photoUrl).placeholder(R.drawable.profile_image).error(R.drawable.profile_image).into(whitePlayerImage);
            }
        } else {
            whitePlayerImage.setImageResource(R.drawable.profile_image);
        }

        if (!TextUtils.isEmpty(blackPlayer.photoUrl)) {
            if(blackPlayer.photoUrl.equals(AI_IMAGE)){

                blackPlayerImage.setImageResource(AI_IMAGE_DRAWABLE);
            } else {
                com.squareup.picasso.Picasso.with(context).load(blackPlayer.photoUrl).placeholder(R.drawable.profile_image).error(R.drawable.profile_image).into(blackPlayerImage);
            }
        } else {
            blackPlayerImage.setImageResource(R.drawable.profile_image);
        }
    }

    /**
     * Uses the same three-way rule as loadPlayerPhotos, but for the overlay images. The first
     * argument fills the opponent slot and the second the self slot, so callers must pass them in
     * that order.
     */
    private void loadOverlayPhotos(final LocalPlayer opponentPlayer, final LocalPlayer selfPlayer, Context context) {
        String AI_IMAGE = "aiimage";
        int AI_IMAGE_DRAWABLE = R.drawable.assistantimage;
        if (!TextUtils.isEmpty(opponentPlayer.photoUrl)) {
            if(opponentPlayer.photoUrl.equals(AI_IMAGE)){
                overlayOpponentImage.setImageResource(AI_IMAGE_DRAWABLE);
            } else {
                com.squareup.picasso.Picasso.with(context).load(opponentPlayer.photoUrl).placeholder(R.drawable.profile_image).error(R.drawable.profile_image).into(overlayOpponentImage);
            }
        } else {
            overlayOpponentImage.setImageResource(R.drawable.profile_image);
        }

        if (!TextUtils.isEmpty(selfPlayer.photoUrl)) {
            if(selfPlayer.photoUrl.equals(AI_IMAGE)){
                overlaySelfImage.setImageResource(AI_IMAGE_DRAWABLE);
            } else {
                com.squareup.picasso.Picasso.with(context).load(selfPlayer.photoUrl).placeholder(R.drawable.profile_image).error(R.drawable.profile_image).into(overlaySelfImage);
            }
        } else {
            overlaySelfImage.setImageResource(R.drawable.profile_image);
        }
    }
}
