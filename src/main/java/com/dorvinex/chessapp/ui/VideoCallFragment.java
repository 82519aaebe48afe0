/*
 * Runs a one-to-one video call screen and lets the two players start a chess game from it. With no
 * call object in its arguments it places an outgoing call; with one it rings and waits for accept
 * or decline. The shared CallManager does the media work and calls back into this fragment, which
 * puts the publisher and subscriber views into two containers and switches between the caller
 * layout and the connected layout. While the fragment is started it also listens for challenges,
 * shows sent or received dialogs for ones involving the opponent, and prepares the board before
 * starting a game. Teardown pops the back stack only while the fragment is started, and is
 * otherwise put off until the next onStart.
 */
package com.dorvinex.chessapp.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.valledor.chess.R;
import com.opentok.android.Publisher;
import com.opentok.android.Subscriber;
import com.dorvinex.chessapp.helper.ChallengeFactory;
import com.dorvinex.chessapp.helper.ChallengeHelper;
import com.dorvinex.chessapp.helper.ChallengeStatusHelper;
import com.dorvinex.chessapp.pojo.LocalChallenge;
import com.dorvinex.chessapp.pojo.LocalPlayer;
import com.dorvinex.chessapp.pojo.VideoCallObj;
import com.dorvinex.chessapp.ble.dfu.BleDeviceManager;
import com.dorvinex.chessapp.ble.dfu.BoardUtil;
import com.dorvinex.chessapp.ui.aftergame.ChallengeReceivedDialog;
import com.dorvinex.chessapp.ui.aftergame.ChallengeSentDialog;
import com.dorvinex.chessapp.ui.conversation.CallManager;
import com.dorvinex.chessapp.ui.conversation.ChatConversation;
import com.dorvinex.chessapp.util.AppUtils;
import com.dorvinex.chessapp.util.ChallengeCreateListener;
import com.dorvinex.chessapp.util.ChallengeNavigator;
import com.dorvinex.common.util.PermissionUtils;
import com.dorvinex.chessmoves.model.Challenge;
import com.dorvinex.chessmoves.model.GameState;
import com.dorvinex.chessmoves.model.Player;
import com.selmetec.PendingChallengeDialog;
import com.selmetec.ScreenName;
import com.selmetec.ble.commands.BoardCommand;
import com.selmetec.ble.message.ErrorLogger;
import com.selmetec.boardview.ActualBoardSetupScreen;
import com.selmetec.challenge.ChallengeListener;
import com.selmetec.challenge.ChallengeManager;
import com.selmetec.chat.ChatFragment;
import com.selmetec.online.OnlineManager;
import com.selmetec.squareoffpro.FenCommandBuilder;
import com.squareup.picasso.Picasso;

import java.util.HashMap;
import java.util.List;

/**
 * Serves as the listener for button clicks, call events, challenge creation, challenge updates,
 * the pending-challenge dialog and the foreground check, so most behaviour arrives through these
 * callbacks.
 */
public class VideoCallFragment extends Fragment implements View.OnClickListener, CallManager.CallListener, ChallengeCreateListener, ChallengeListener, PendingChallengeDialog.Listener, MainActivityHelper.ForegroundCheck {
   private static final String TAG = "x";
   /**
    * Used as the default when a challenge's game state has no FEN. An equal match also picks the
    * fixed board command instead of one built from the FEN.
    */
   private static final String START_POSITION_FEN = "rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1";
   /**
    * Serves both as the permission request code and as the only action handleCallAction acts on.
    */
   private static final int ACCEPT_VIDEO_CALL_REQUEST = 124;
   private ImageView closeVideoButton;
   private LinearLayout bottomSheet;
   private LinearLayout videoView;
   private FrameLayout subscriberContainer;
   private FrameLayout publisherContainer;
   private Player localPlayer;
   private Player opponentPlayer;
   private VideoCallObj videoCallObj;
   private ImageView profileImage;
   private ImageView countryFlag;
   private ImageView muteIcon;
   private ImageView stopVideoIcon;
   private ImageView callerProfileImage;
   private TextView usernameText;
   private TextView callingText;
   private LinearLayout messageIcon;
   private LinearLayout muteButton;
   private Button acceptButton;
   private Button declineButton;
   private LinearLayout profileLayout;
   private LinearLayout stopVideoButton;
   private LinearLayout challengeButton;
   private Button cancelButton;
   /**
    * Shared singleton from CallManager.getInstance(). onCreateView initialises it with this
    * fragment as the listener before any call is started or connected.
    */
   private CallManager callController;
   /**
    * Kept across view recreation. onCreateView treats a non-null publisher or subscriber as a call
    * already in progress and attaches its view again instead of starting a new call.
    */
   private Publisher publisher;
   private Subscriber subscriber;
   /**
    * The muted and videoStopped flags mirror the controller's audio and video state, and the
    * toggle buttons flip them together with their icons.
    */
   private boolean muted;
   private boolean videoStopped;
   private LinearLayout switchCameraButton;
   private Ringtone ringtone;
   private ChallengeSentDialog afterGameDialog;

   /**
    * Passed to callController.detach in onStop, so the controller knows the call screen is being
    * left for a game.
    */
   private boolean gameStarted;
   /**
    * True only between onStart and onStop. It gates back-stack pops, challenge handling and game
    * start, so none of these touch the fragment manager while the fragment is stopped.
    */
   private boolean fragmentActive;


   /**
    * Set on every release request. Each onStart calls releaseViews again while it is set, so a
    * teardown asked for while the fragment was stopped still happens when it comes back.
    */
   private boolean pendingRelease;
   private boolean acceptedCall;
   /**
    * Set when the local stream is created, and used as the base for the duration in logVideoEnd.
    */
   private long callStartTime;
   /**
    * Flipped on each camera switch, and used only to report camera 1 or 2.
    */
   private boolean usingSecondCamera;
   private AudioManager audioManager;
   private SoundPool soundPool;
   private boolean challengeSent;

   /**
    * Sample id returned by SoundPool.load in initSound, and passed to playDisconnectSound.
    */
   private int disconnectSoundId;

   /**
    * Plays only while the pool exists (from initSound until onDestroyView) and only in normal
    * ringer mode, so silent or vibrate mode mutes it. The arguments give full volume on both
    * channels, priority 0, no loop and normal rate.
    */
   private void playDisconnectSound(int soundID) {
      if (audioManager != null && soundPool != null) {
         if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
            soundPool.play(soundID, 1.0F, 1.0F, 0, 0, 1.0F);
         }
      }
   }

   /**
    * The keys stored here are read back in onCreate. A null call object leads onCreateView into
    * the outgoing-call path.
    */
   public static VideoCallFragment newInstance(VideoCallObj videoCallObj, LocalPlayer player) {
      VideoCallFragment fragment = new VideoCallFragment();
      Bundle args = new Bundle();
      args.putParcelable("videocall_object", videoCallObj);
      args.putParcelable("videoplayer", player);
      fragment.setArguments(args);
      return fragment;
   }

   @Override
   public void onActivityCreated(Bundle savedInstanceState) {
      super.onActivityCreated(savedInstanceState);
      initSound();
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // Assumes arguments exist, so the fragment must be built through newInstance. If the player
      // is null, opponentPlayer stays unset until an incoming call object or setCallParticipants
      // supplies it.
      LocalPlayer videoCallPlayer = getArguments().getParcelable("videoplayer");
      videoCallObj = getArguments().getParcelable("videocall_object");
      localPlayer = AppUtils.getPlayer(getContext());
      if (videoCallPlayer != null) {
         opponentPlayer = ChallengeNavigator.toPlayer(videoCallPlayer);
      }

      AppUtils.logScreen(requireActivity(), ScreenName.video_call.name(), "VideoCallFragment");
   }

   /**
    * Invoked from the game settings dialog. The opponent's user type selects the challenge type,
    * and that type selects the handler that creates the challenge from the local player to the
    * opponent.
    */
   @Override
   public void onCreateChallenge(Player player, int timeControl, int increment, int extraTime, boolean isRated, boolean isRanked, boolean isForceMove, int wagerAmount, Integer clocktime, Integer delay) {
      Integer challengeType = ChallengeHelper.getChallengeTypeFromUser(player.getUserType());
      Player p1 = ChallengeHelper.prepareP1Info(getContext());
      ChallengeFactory.getChallengeHandler(challengeType, getContext()).createChallenge(p1, player, (AppCompatActivity) getActivity(), timeControl, increment, extraTime, isRated, isRanked, isForceMove, 0, clocktime, delay);
   }

   @Override
   public void onActivityResult(int requestCode, int resultCode, Intent data) {
      // Cancelled results and missing data return here, before the challenge is converted. Request
      // code 0 sends the invitation with flag 9, code 1 prepares and hands over the settings, and
      // code 3 shows the rematch-timeout toast and sends with flag 11. Any other code does nothing
      // further.
      if (resultCode != Activity.RESULT_OK || data == null) return;
      Challenge challenge = ChallengeNavigator.toChallenge((LocalChallenge) data.getParcelableExtra("challengeobj"));
      if (getContext() != null) {

         if (requestCode == 0 && resultCode == Activity.RESULT_OK)
            sendChallengeInvitation(challenge, (AppCompatActivity) getActivity(), 9);
         else if (requestCode == 1 && resultCode == Activity.RESULT_OK)
            prepareChallengeSettings(challenge, (AppCompatActivity) getActivity());
         else if (requestCode == 3 && resultCode == Activity.RESULT_OK) {
            Toast.makeText(getContext(), R.string.rematch_time_out, Toast.LENGTH_LONG).show();
            sendChallengeInvitation(challenge, (AppCompatActivity) getActivity(), 11);
         }
      }
   }

   @Nullable
   @Override
   public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
      View view = inflater.inflate(R.layout.video_chat_layout, container, false);
      subscriberContainer = view.findViewById(R.id.subscriber_container);
      publisherContainer = view.findViewById(R.id.publisher_container);
      profileImage = view.findViewById(R.id.profile_image);
      countryFlag = view.findViewById(R.id.countryFed);
      usernameText = view.findViewById(R.id.username);
      callingText = view.findViewById(R.id.callingtext);
      acceptButton = view.findViewById(R.id.acceptbtn);
      declineButton = view.findViewById(R.id.decline);
      profileLayout = view.findViewById(R.id.profilelayout);
      bottomSheet = view.findViewById(R.id.bottomsheet);
      messageIcon = view.findViewById(R.id.messageicon);
      videoView = view.findViewById(R.id.videoview);
      stopVideoButton = view.findViewById(R.id.stopvideobtn);
      muteButton = view.findViewById(R.id.mutebtn);
      closeVideoButton = view.findViewById(R.id.closevideo);
      cancelButton = view.findViewById(R.id.cancel);
      callerProfileImage = view.findViewById(R.id.callerprofile);
      challengeButton = view.findViewById(R.id.challengebtn);
      muteIcon = view.findViewById(R.id.muteicon);
      stopVideoIcon = view.findViewById(R.id.stopvideo);
      switchCameraButton = view.findViewById(R.id.switch_camera);


      acceptButton.setOnClickListener(this);
      declineButton.setOnClickListener(this);
      messageIcon.setOnClickListener(this);
      closeVideoButton.setOnClickListener(this);
      cancelButton.setOnClickListener(this);
      challengeButton.setOnClickListener(this);
      muteButton.setOnClickListener(this);
      stopVideoButton.setOnClickListener(this);
      switchCameraButton.setOnClickListener(this);

      // The init call must come before startCall or connect so that the callbacks reach this
      // instance.
      callController = CallManager.getInstance();
      callController.init(getContext(), this);

      publisherContainer.removeAllViews();
      subscriberContainer.removeAllViews();
      // Both fields null means no call exists yet. An outgoing call starts at once, while an
      // incoming one plays the ringtone and connects; the accept click then completes it.
      if (publisher == null && subscriber == null) {
         if (videoCallObj == null) {
            logCallEvent("start outgoing call");
            startOutgoingCall();
         } else {
            opponentPlayer = videoCallObj.getPlayer();
            logCallEvent("start incoming call");
            playRingtone();
            callController.connect(localPlayer, null);
         }
      }
      // The same test then picks the layout. Before media exists the caller info is shown;
      // otherwise the connected layout is shown and the views that were kept are attached to the
      // new containers again.
      if (publisher == null && subscriber == null) {
         showCallerInfo();
      } else {
         showConnectedLayout();
         if (publisher != null) publisherContainer.addView(publisher.getView());
         if (subscriber != null) subscriberContainer.addView(subscriber.getView());
      }


      return view;
   }

   /**
    * Hides every ringing or calling control and the profile block, and shows the video area, the
    * close button and the bottom control sheet.
    */
   private void showConnectedLayout() {
      videoView.setVisibility(View.VISIBLE);
      closeVideoButton.setVisibility(View.VISIBLE);
      declineButton.setVisibility(View.GONE);
      acceptButton.setVisibility(View.GONE);
      cancelButton.setVisibility(View.GONE);
      bottomSheet.setVisibility(View.VISIBLE);
      profileLayout.setVisibility(View.GONE);
      callerProfileImage.setVisibility(View.GONE);
   }

   @Override
   public void setCallParticipants(Publisher localPublisher, Subscriber opponentSubscriber, Player opponentPlayer, Player localPlayer) {
      publisherContainer.removeAllViews();
      subscriberContainer.removeAllViews();
      this.opponentPlayer = opponentPlayer;
      this.localPlayer = localPlayer;
      this.publisher = localPublisher;
      this.subscriber = opponentSubscriber;
   }

   @Override
   public void addSubscriberView(Subscriber subscriber) {
      subscriberContainer.addView(subscriber.getView());
   }

   @Override
   public void onCallDisconnected() {
      publisherContainer.removeAllViews();
      subscriberContainer.removeAllViews();
      releaseViews();

   }

   @Override
   public void onCallReset() {
      publisherContainer.removeAllViews();
      subscriberContainer.removeAllViews();
      releaseViews();
   }

   @Override
   public void onVideoError(String errorMessage) {
      HashMap<String, Object> eventMap = new HashMap<>();
      eventMap.put("code", errorMessage);
      AppUtils.logEvent(getContext(), "videoerror", eventMap);
      resetViews();
   }

   @Override
   public void onVideoIdle() {
   }

   /**
    * Acts only for the accept code. It accepts the stored incoming call with both players and
    * swaps the ringing controls for the video area; the full connected layout appears once the
    * publisher stream is created.
    */
   private void handleCallAction(int requestCode) {
      if (requestCode == ACCEPT_VIDEO_CALL_REQUEST) {
         String opponentId = getOpponentId();

         callController.acceptCall(videoCallObj, localPlayer, opponentPlayer);
         logCallEvent("accept call");

         acceptButton.setVisibility(View.GONE);
         declineButton.setVisibility(View.GONE);
         cancelButton.setVisibility(View.GONE);
         profileLayout.setVisibility(View.GONE);
         callerProfileImage.setVisibility(View.GONE);
         videoView.setVisibility(View.VISIBLE);
         trackVideoEvent("videochat", "accept");
      }
   }

   /**
    * If permissions are already granted the action runs at once. Otherwise the request is made
    * with the same code, and onRequestPermissionsResult runs the action after a grant.
    */
   public void requestCallPermission(int requestId) {
      if (PermissionUtils.hasCallPermissions(getContext())) {
         handleCallAction(requestId);
      } else {
         PermissionUtils.requestCallPermissions(this, requestId);
      }
   }

   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      if (PermissionUtils.hasCallPermissions(getContext())) {
         handleCallAction(requestCode);
      }
   }

   /**
    * Uses the device's default ringtone. getRingtone can return null, in which case the call rings
    * silently and stopRingtone has nothing to stop.
    */
   public void playRingtone() {
      Uri ringtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
      ringtone = RingtoneManager.getRingtone(getContext(), ringtoneUri);
      if (ringtone != null) ringtone.play();
   }

   public void stopRingtone() {
      if (ringtone != null) ringtone.stop();
   }

   /**
    * Looks up a drawable by lowercased country name; for example "DO" becomes "DOm" and then
    * "dom". An empty name uses a fixed fallback name. If no drawable matches, getIdentifier
    * returns 0, which clears the background.
    */
   private void setCountryFlag(String countryName) {
      if (!TextUtils.isEmpty(countryName)) {
         String iconName;
         if ("do".equalsIgnoreCase(countryName)) {
            iconName = countryName + "m";
         } else {
            iconName = countryName;
         }

         int resourceId = getResources().getIdentifier(iconName.toLowerCase(), "drawable", getContext().getPackageName());
         countryFlag.setBackgroundResource(resourceId);
      } else {
         int resId = getResources().getIdentifier("xyz", "drawable", getContext().getPackageName());
         countryFlag.setBackgroundResource(resId);
      }
   }

   /**
    * For an outgoing call only Cancel is shown, and opponentPlayer must be set. For an incoming
    * call the details come from the call object's player and are shown only when it has one.
    * Photos fall back to the avatar drawable while loading and on error.
    */
   private void showCallerInfo() {
      if (videoCallObj == null) {
         acceptButton.setVisibility(View.GONE);
         declineButton.setVisibility(View.GONE);
         cancelButton.setVisibility(View.VISIBLE);


         usernameText.setText(AppUtils.formatDisplayName(opponentPlayer.getDisplayName(), false));
         callingText.setText(R.string.outgoing_call_description);

         if (!TextUtils.isEmpty(opponentPlayer.getPhotoUrl()))
            Picasso.with(getContext()).load(opponentPlayer.getPhotoUrl()).placeholder(R.drawable.avatar).error(R.drawable.avatar).into(profileImage);

         if (!TextUtils.isEmpty(localPlayer.getPhotoUrl()))
            Picasso.with(getContext()).load(localPlayer.getPhotoUrl()).placeholder(R.drawable.avatar).error(R.drawable.avatar).into(callerProfileImage);

         setCountryFlag(opponentPlayer.getCountry());
      } else {
         if (videoCallObj.getPlayer() != null) {
            acceptButton.setVisibility(View.VISIBLE);
            declineButton.setVisibility(View.VISIBLE);
            cancelButton.setVisibility(View.GONE);

            Player player = videoCallObj.getPlayer();
            callingText.setText(R.string.incoming_video_call);
            usernameText.setText(AppUtils.formatDisplayName(player.getDisplayName(), false));

            if (player.getPhotoUrl() != null && !TextUtils.isEmpty(player.getPhotoUrl())) {
               Picasso.with(getContext()).load(player.getPhotoUrl()).placeholder(R.drawable.avatar).error(R.drawable.avatar).into(profileImage);
            }

            if (!TextUtils.isEmpty(localPlayer.getPhotoUrl())) {
               Picasso.with(getContext()).load(localPlayer.getPhotoUrl()).placeholder(R.drawable.avatar).error(R.drawable.avatar).into(callerProfileImage);
            }

            setCountryFlag(player.getCountry());
         }
      }
   }

   public void startOutgoingCall() {
      trackVideoEvent("videochat", "call");
      callController.startCall(localPlayer, opponentPlayer);
   }

   /**
    * Records one action three ways: the tracker with its status, an event log tagged with source
    * "2", and a call log line.
    */
   public void trackVideoEvent(String eventType, String status) {
      AppUtils.trackEvent(getContext(), eventType, status);
      HashMap<String, Object> eventMap = new HashMap<>();
      eventMap.put("source", "2");
      AppUtils.logEvent(getContext(), eventType, eventMap);
      logCallEvent(status);
   }

   @Override
   public void onClick(View view) {
      switch (view.getId()) {
         case R.id.acceptbtn:
            // The ringtone stops before the permission prompt so it does not keep ringing over the
            // dialog.
            stopRingtone();
            acceptedCall = true;
            requestCallPermission(ACCEPT_VIDEO_CALL_REQUEST);
            break;

         case R.id.decline:
            stopRingtone();
            logCallEvent("decline call");
            trackVideoEvent("videochat", "decline");

            // Needs opponentPlayer to be set. The decline goes through the controller with the
            // incoming call object before the screen is torn down.
            String opponentId = getOpponentId();
            callController.declineCall(videoCallObj, localPlayer.getPlayerId(), opponentId);
            resetViews();
            break;

         case R.id.stopvideobtn:
            // Each press flips between enabled and disabled video, and the icon shows the new
            // state.
            if (videoStopped) {
               videoStopped = false;
               stopVideoIcon.setImageResource(R.drawable.ic_video_white_icon);
               callController.setVideoEnabled(true);
            } else {
               stopVideoIcon.setImageResource(R.drawable.ic_stop_video_icon);
               videoStopped = true;
               callController.setVideoEnabled(false);
            }
            break;

         case R.id.messageicon:
            // Clears the video views and pops this screen, then opens a chat with the opponent.
            // The call is not ended here.
            publisherContainer.removeAllViews();
            subscriberContainer.removeAllViews();
            getActivity().getSupportFragmentManager().popBackStack();

            LocalChallenge conversation = ChatConversation.createChallenge(localPlayer, opponentPlayer);

            getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.content_main, ChatFragment.newInstance(conversation, 65, true)).addToBackStack(null).commit();
            break;

         case R.id.switch_camera:
            // The controller switches the camera first; toggleCamera only records which camera is
            // now in use.
            callController.swapCamera();
            toggleCamera();
            break;

         case R.id.cancel:
            // Cancel on an outgoing call plays the disconnect sound, then ends and tears down like
            // a decline.
            playDisconnectSound(disconnectSoundId);
            declineCall();
            break;

         case R.id.mutebtn:
            if (muted) {
               muted = false;
               muteIcon.setImageResource(R.drawable.ic_unmute_icon);
               callController.setAudioEnabled(true);

            } else {
               muted = true;
               muteIcon.setImageResource(R.drawable.ic_mute_icon);
               callController.setAudioEnabled(false);
            }
            break;

         case R.id.challengebtn:

            // Falls back to the call object's player when opponentPlayer is unset. An existing
            // active challenge opens the pending dialog; otherwise the game settings dialog opens.
            Player opponent = opponentPlayer != null ? opponentPlayer : videoCallObj.getPlayer();

            if (ChallengeManager.getInstance().hasActiveChallenge()) {
               ChallengeManager.getInstance().getActiveChallenge(localPlayer, getContext(), challenge -> PendingChallengeDialog.newInstance(challenge, opponent, this, true).show(getChildFragmentManager(), "enddialog"));
            } else {
               GameSettingDialog.newInstance(opponent, getResources().getString(R.string.game_settings), getResources().getString(R.string.lets_play), false).show(getChildFragmentManager(), "dialog");
            }
            break;

         case R.id.closevideo:
            // Ends the call and tears down the screen, then logs the duration against whichever
            // opponent id is available.
            logCallEvent("close call");
            callController.endCall();
            resetViews();

            if (opponentPlayer != null) {
               logVideoEnd(opponentPlayer.getPlayerId());
            } else {
               logVideoEnd(videoCallObj.getPlayer().getPlayerId());
            }
            trackVideoEvent("videochat", "close");
            break;

      }
   }

   /**
    * True only when the given player is p1 and the type is 2 or 14. For example, p1 equal to the
    * local player with type 14 gives true, and with type 5 gives false.
    */
   private boolean isInvitationFromPlayer(LocalChallenge challenge, Player player) {
      if (challenge.p1.playerId.equals(player.getPlayerId())) {
         return challenge.challengeType == 2 || challenge.challengeType == 14;
      }
      return false;
   }

   /**
    * pendingRelease is set first, so if the activity is gone or the fragment is stopped the pop is
    * repeated at the next onStart. The pop removes the top back-stack entry, which is expected to
    * be this screen.
    */
   private void releaseViews() {
      pendingRelease = true;
      if (getActivity() != null && fragmentActive) {
         publisherContainer.removeAllViews();
         subscriberContainer.removeAllViews();
         getActivity().getSupportFragmentManager().getBackStackEntryCount();
         getActivity().getSupportFragmentManager().popBackStack();
      }
   }

   @Override
   public void resetViews() {
      publisherContainer.removeAllViews();
      subscriberContainer.removeAllViews();
      releaseViews();
   }

   /**
    * Releases the pool and nulls it so later disconnect sounds do nothing; a new pool is built in
    * onActivityCreated when the view is created again.
    */
   @Override
   public void onDestroyView() {
      super.onDestroyView();
      if (soundPool != null) {
         soundPool.release();
         soundPool = null;
      }
   }

   /**
    * Shared by the Cancel button. It ends the call for both sides and reports it as "cancel",
    * unlike the incoming-call decline.
    */
   public void declineCall() {
      stopRingtone();
      logCallEvent("decline call");
      callController.endCall();
      resetViews();
      trackVideoEvent("videochat", "cancel");
   }

   @Override
   public void onStart() {
      super.onStart();

      // fragmentActive is set before the deferred releaseViews call, because releaseViews pops
      // only while it is true. Challenge listening pairs with stopListening in onStop.
      fragmentActive = true;
      callController.attach((AppCompatActivity) getActivity());
      ChallengeManager.getInstance().startListening(localPlayer.getPlayerId(), getContext(), this);
      if (pendingRelease) {
         releaseViews();
      }
   }

   @Override
   public void onOnlineChallenges(List<Challenge> challenges) {
      OnlineManager.getInstance().updateChallengeStatus(localPlayer.getPlayerId(), challenges.size() > 0 ? 2 : 1);
      handleChallenges(challenges);
   }

   @Override
   public void onStop() {
      super.onStop();
      // Clears fragmentActive, so challenge callbacks and game start do nothing until the next
      // onStart.
      fragmentActive = false;
      stopRingtone();
      callController.detach(gameStarted);
      ChallengeManager.getInstance().stopListening();

   }

   /**
    * Only the first challenge is used. If the connected board supports position setup, it sends
    * the fixed command for the start position or a command built from the FEN, then opens the
    * setup screen, whose callback starts the game. Otherwise it may send the same fixed command
    * for boards that support an LED reset, and starts the game at once.
    */
   void handleChallenges(List<Challenge> challenges) {
      if (fragmentActive && challenges.size() > 0) {
         Challenge challenge = challenges.get(0);
         if (BoardUtil.supportsPositionSetup(BleDeviceManager.getInstance().connectedDevice)) {
            String fenFromGame = challenge.getGameState().getFen() != null ? challenge.getGameState().getFen() : START_POSITION_FEN;
            if (fenFromGame.equals(START_POSITION_FEN)) {
               BoardCommand.getInstance(MainActivity.defaultLabel).send("14#1*");
            } else {
               String positionCommand = FenCommandBuilder.getInstance().buildCommand(fenFromGame);
               BoardCommand.getInstance(MainActivity.defaultLabel).send(positionCommand);
            }
            // The game starts once the position has been set up on the board
            if (BoardUtil.isAutoSetupEnabled() && BoardUtil.supportsAutoSetup(BleDeviceManager.getInstance().connectedDevice)) {
               // With auto setup the dialog stays cancellable. In the manual branch it is not
               // cancellable, so back or outside touches cannot dismiss it.
               ActualBoardSetupScreen.newInstance(fenFromGame, (gamePlay, fen) -> startGame(challenge)).show(getChildFragmentManager(), "dialog");
            } else {
               DialogFragment setupDialog = ActualBoardSetupScreen.newInstance(fenFromGame, (gamePlay, fen) -> startGame(challenge));
               setupDialog.setCancelable(false);
               setupDialog.show(getChildFragmentManager(), "dialog");
            }
         } else {
            if (BoardUtil.supportsLedReset(BleDeviceManager.getInstance().connectedDevice))
               BoardCommand.getInstance(MainActivity.defaultLabel).send("14#1*");
            startGame(challenge);
         }
      }
   }

   /**
    * Does nothing while stopped. gameStarted is set so that onStop's detach knows a game is taking
    * over, and the calling strip is hidden before navigating to the game.
    */
   public void startGame(Challenge challenge) {
      if (fragmentActive) {
         publisherContainer.removeAllViews();
         subscriberContainer.removeAllViews();
         gameStarted = true;

         MainActivity mainActivity = (MainActivity) getActivity();
         if (mainActivity != null) mainActivity.setCallingLayoutVisible(false);
         ChallengeNavigator.startGame(challenge, localPlayer, (AppCompatActivity) getActivity());

      }
   }

   @Override
   public void showGameSettingsDialog(Challenge challenge, Player opponent) {
      ChallengeFactory.getChallengeHandler(challenge.getChallengeType(), getContext()).handleChallengeInvitation(challenge, 9, (AppCompatActivity) getActivity());
      if (challenge.getChallengeType().intValue() == 2 || challenge.getChallengeType().intValue() == 14) {
         ChallengeStatusHelper.updatePlayerChallenge(challenge.getChallengeId(), challenge.getP1().getPlayerId());
         if (challenge.getP2() != null && challenge.getP2().getPlayerId() != null)
            ChallengeStatusHelper.updatePlayerChallenge(challenge.getChallengeId(), challenge.getP2().getPlayerId());
      }
      GameSettingDialog.newInstance(opponent, getResources().getString(R.string.game_settings), getResources().getString(R.string.lets_play), false).show(getChildFragmentManager(), "dialog");

   }

   @Override
   public void onChallengeAccepted(Challenge challenge) {
      ChallengeManager.getInstance().acceptChallenge(challenge, getContext(), (AppCompatActivity) getActivity());
   }

   /**
    * The pool plays up to 3 streams on the music stream. load returns an id at once, while the
    * sample itself loads in the background.
    */
   private void initSound() {
      audioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
      soundPool = new SoundPool(3, AudioManager.STREAM_MUSIC, 0);
      disconnectSoundId = soundPool.load(getActivity(), R.raw.disconnected, 1);
   }

   @Override
   public void onChallengesReceived(List<Challenge> challenges) {
      if (fragmentActive && challenges.size() > 0) {
         for (Challenge invitation : challenges) {
            if (invitation.getP1().getPlayerId().equals(opponentPlayer.getPlayerId()) || invitation.getP2().getPlayerId().equals(opponentPlayer.getPlayerId())) {
               LocalChallenge challenge = ChallengeHelper.createLocalChallenge(invitation);

               if (isInvitationFromPlayer(challenge, localPlayer)) {
                  challengeSent = true;
                  afterGameDialog = ChallengeSentDialog.newInstance(challenge, false);
                  afterGameDialog.setCancelable(false);
                  afterGameDialog.show(getChildFragmentManager(), "dialog");
                  Log.d(TAG, "startChallenge: on challenge sent = " + invitation);
               } else {
                  DialogFragment challengeDialog = ChallengeReceivedDialog.newInstance(challenge);
                  challengeDialog.setCancelable(false);
                  challengeDialog.show(getChildFragmentManager(), "dialog");
                  Log.d(TAG, "startChallenge: on challenge received = " + invitation);
               }

            } else {
               if (getActivity() != null) if (afterGameDialog != null && afterGameDialog.isAdded())
                  afterGameDialog.setChallengeCancelled(true);
            }
         }
      }
   }

   /**
    * Same steps as showGameSettingsDialog's first part, but the caller chooses the flag: 9 for a
    * normal result and 11 after a rematch timeout.
    */
   public void sendChallengeInvitation(Challenge challenge, AppCompatActivity activity, int flag) {
      ChallengeFactory.getChallengeHandler(challenge.getChallengeType(), getContext()).handleChallengeInvitation(challenge, flag, activity);
      if (challenge.getChallengeType().intValue() == 2 || challenge.getChallengeType().intValue() == 14) {
         ChallengeStatusHelper.updatePlayerChallenge(challenge.getChallengeId(), challenge.getP1().getPlayerId());
         if (challenge.getP2() != null && challenge.getP2().getPlayerId() != null)
            ChallengeStatusHelper.updatePlayerChallenge(challenge.getChallengeId(), challenge.getP2().getPlayerId());
      }
   }

   /** Leaves the call running behind the calling strip, which opens the call screen again. */
   public void minimize() {
      ((MainActivity) getActivity()).setCallingLayoutVisible(true);
   }

   @Override
   public boolean shouldPopBackStack() {
      return true;
   }

   /**
    * Marks the game state as 2, sets p2's board flag to 1 when a board is connected and to 2
    * otherwise, marks any clock ready, and hands the challenge over with flag 1.
    */
   public void prepareChallengeSettings(Challenge challenge, AppCompatActivity activity) {
      GameState gameState = challenge.getGameState();
      gameState.setStatus(2);
      challenge.getP2().setIsWithSqf(BleDeviceManager.getInstance() != null && BleDeviceManager.getInstance().isConnected() ? 1 : 2);

      if (challenge.getClock() != null) {
         challenge.getClock().setClockReady(1);
      }

      ChallengeFactory.getChallengeHandler(challenge.getChallengeType(), getContext()).handleChallengeInvitation(challenge, 1, activity);
   }

   private void logCallEvent(String message) {
      // Prefixes each message so call lines stand out, then writes it to both the error logger and
      // the app log.
      String logMessage = "VdoCallF " + message;
      ErrorLogger.getInstance().log("A", "__", logMessage);
      AppUtils.log(logMessage);
   }

   private String getOpponentId() {
      // Needs opponentPlayer to be non-null; decline and accept call this without a fallback.
      return opponentPlayer.getPlayerId();
   }

   /**
    * Reports 2 on the first switch, then alternates between 1 and 2.
    */
   private void toggleCamera() {
      if (usingSecondCamera) {
         usingSecondCamera = false;
         trackVideoEvent("videocamera", String.valueOf(1));
      } else {
         usingSecondCamera = true;
         trackVideoEvent("videocamera", String.valueOf(2));
      }
   }

   private void logVideoEnd(String opponentId) {
      HashMap<String, Object> eventMap = new HashMap<>();
      Long endTime = System.currentTimeMillis();
      // Truncates to whole seconds; for example, a start of 1000 ms and an end of 126500 ms give
      // 125500 / 1000 = 125.
      int seconds = (int) ((endTime - callStartTime) / 1000);

      eventMap.put("start_time", callStartTime);
      eventMap.put("with", opponentId);
      eventMap.put("duration", seconds);
      eventMap.put("source", "2");

      AppUtils.logEvent(getContext(), "videoend", eventMap);
   }

   @Override
   public void onPublisherStreamCreated(Publisher publisher) {
      showConnectedLayout();

      this.publisher = publisher;
      publisherContainer.addView(publisher.getView());
      callStartTime = System.currentTimeMillis();
      HashMap<String, Object> eventMap = new HashMap<>();
      eventMap.put("start_time", callStartTime);
      eventMap.put("source", "2");
      AppUtils.logEvent(getContext(), "videostart", eventMap);
   }


}
