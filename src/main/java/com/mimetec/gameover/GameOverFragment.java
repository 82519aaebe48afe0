/*
 * Shows the result screen after a game ends. It fills its views from the parcelable game summary
 * in its arguments and from calls made by a GameOverPresenter, which also receives every click.
 * The fragment implements the presenter's AfterGameView interface and several listener interfaces,
 * so rematch, challenge and position-choice events arrive here. Each event is routed either to a
 * dialog or to a new game screen. The state these paths share is the current challenge or engine
 * game, the resumed flag kept by onStart and onStop, and the presenter and OngoingGameHelper built
 * in onCreate. onCreate must run before onCreateView calls presenter.init, and the helper
 * registered in onStart is paused in onStop and unregistered in onDestroy.
 */
package com.mimetec.gameover;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.valledor.chess.R;
import com.dorvinex.chessapp.MyApplication;
import com.dorvinex.chessapp.pojo.EngineGamePlay;
import com.dorvinex.chessapp.pojo.GameOverPojo;
import com.dorvinex.chessapp.pojo.LocalChallenge;
import com.dorvinex.chessapp.pojo.LocalPlayer;
import com.dorvinex.chessapp.ble.dfu.BleDeviceManager;
import com.dorvinex.chessapp.ble.dfu.BoardUtil;
import com.dorvinex.chessapp.helper.ChallengeFactory;
import com.dorvinex.chessapp.helper.ChallengeHelper;
import com.dorvinex.chessapp.ui.BoardAnalysisFragment;
import com.dorvinex.chessapp.ui.GameSettingDialog;
import com.dorvinex.chessapp.ui.MainActivity;
import com.dorvinex.chessapp.ui.VideoCallFragment;
import com.dorvinex.chessapp.ui.aftergame.AfterGameView;
import com.dorvinex.chessapp.ui.aftergame.ChallengeReceivedDialog;
import com.dorvinex.chessapp.ui.aftergame.ChallengeSentDialog;
import com.dorvinex.chessapp.ui.conversation.CallManager;
import com.dorvinex.chessapp.ui.GameStartFragment;
import com.dorvinex.chessapp.ui.ongoing.OngoingGameHelper;
import com.dorvinex.chessapp.ui.ongoing.OngoingGameInfo;
import com.dorvinex.chessapp.util.AppUtils;
import com.dorvinex.chessapp.util.ChallengeCreateListener;
import com.dorvinex.chessapp.util.ChallengeNavigator;
import com.dorvinex.chessapp.util.F2FChallengeListener;
import com.dorvinex.chessapp.util.ResultMessages;
import com.dorvinex.chessapp.util.RoundedImageView;
import com.dorvinex.chessmoves.model.Challenge;
import com.dorvinex.chessmoves.model.Player;
import com.selmetec.ScreenName;
import com.selmetec.ViewThemer;
import com.selmetec.ble.commands.BoardCommand;
import com.selmetec.boardview.ActualBoardSetupScreen;
import com.selmetec.challenge.ChallengeManager;
import com.selmetec.chesscom.live.ChessComSession;
import com.selmetec.gamesetting.EngineGameSettingFragment;
import com.selmetec.gamesetting.GameSetupFragment;
import com.selmetec.home.HomeFragment;
import com.selmetec.home.PlayDefaults;
import com.selmetec.online.OnlineManager;
import com.selmetec.positionsetup.ChoosePositionViewPager;
import com.selmetec.positionsetup.PositionSetupFragment;
import com.selmetec.positionsetup.SetUpPositionOnBoard;
import com.selmetec.views.AnalysisGraphView;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class GameOverFragment extends Fragment implements View.OnClickListener, AfterGameView,
        OngoingGameHelper.OngoingGameListener, ChallengeCreateListener, EngineGameSettingFragment.PositionListener,
        F2FChallengeListener {
    private static final String TAG = "b";
    Button resetBoardButton, rematchButton;
    LinearLayout whiteEloInfo, blackEloInfo, wldLayout, buttonsLayout, gameInfoLayout, liveInfoLayout;
    RelativeLayout liveGameLayout, loserLayout, resultViewBack;
    ImageView winnerImage, loserPhoto, winnerPhoto, star1, star2, star3, star4, star5, favicon;
    EditText commentArea;
    TextView resultText, timeTaken, whiteUsername, blackUsername, aiLevel, messageText;
    private TextView liveTimeTaken, mistakeCount, wldTitle, whiteElo, blackElo, whiteEloChange, blackEloChange,
            whiteLiveRating, blackLiveRating, liveWhiteName, liveBlackName, wonCount, drawCount, lostCount;
    Button submitButton;
    private Button playNewGameButton;
    RoundedImageView whitePlayerImage, blackPlayerImage;
    private GameOverPojo gameOverPojo;
    private GameOverPresenter presenter;
    private LinearLayout analyseView, favoriteLayout, drawView, ratingLayout;
    private ImageView whiteEloImage, blackEloImage;
    private AnalysisGraphView graphView;
    private int rating;
    private Button continueButton;
    /**
     * OngoingGameHelper created in onCreate with this fragment as its listener; it is registered
     * and refreshed in onStart, paused in onStop and unregistered in onDestroy, and it performs
     * the accept, decline and create calls for challenges.
     */
    private OngoingGameHelper challengeManager;
    private TextView feedbackMessage;
    private Player player;
    private Challenge challenge;
    private EngineGamePlay engineGame;
    /**
     * True from onStart until onStop. processChallenges checks it to choose between showing a new
     * dialog and updating the existing one, and openChallenge checks it before popping the back
     * stack.
     */
    public boolean resumed;
    /**
     * Both lists are read from the argument keys "ratings" and "ratingchanges". onViewCreated uses
     * index 0 for white and index 1 for black, so each list needs at least two entries when
     * ratings is present.
     */
    private ArrayList<Integer> ratings, ratingChanges;
    /**
     * Set only by processChallenges when a non-empty list arrives; handleChallenges does nothing
     * until it is true.
     */
    private boolean hasChallenge;
    private ProgressBar progressBar;
    private boolean dialogShown;
    /**
     * Kept so that a challenge update arriving while the fragment is stopped can still call
     * setResult on the dialog that is already showing.
     */
    private ChallengeSentDialog resultDialog;
    private ChessComSession liveChallengeManager;
    /**
     * Called from submitFeedback, so after the first rating tap no star can be tapped again.
     */
    private void disableStars() {
        star1.setEnabled(false);
        star2.setEnabled(false);
        star3.setEnabled(false);
        star4.setEnabled(false);
        star5.setEnabled(false);

    }

    /**
     * Stores only the summary, under "gameoverpojo". onCreate also reads "ratings" and
     * "ratingchanges", which stay null unless the caller adds them to the bundle; with null
     * ratings onViewCreated skips the Elo block.
     */
    public static GameOverFragment newInstance(GameOverPojo gameOverPojo) {
        GameOverFragment gameOverFragment = new GameOverFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable("gameoverpojo", gameOverPojo);
        gameOverFragment.setArguments(bundle);
        return gameOverFragment;
    }

    /**
     * Only mode 7 gets a 300dp-tall graph with layout weight 2; every other mode keeps the graph's
     * size from the layout file.
     */
    private void setupGraphLayout() {
        if (gameOverPojo.mode == 7) {
            int viewHeight = (int) AppUtils.dpToPx(300, getContext());
            LinearLayout.LayoutParams graphParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, viewHeight, 2f);
            graphView.setLayoutParams(graphParams);
        }
    }
    /**
     * Pops the back stack and clears the stored current game only when the activity exists and the
     * fragment is resumed, but always hands the challenge to ChallengeNavigator. popBackStack is
     * asynchronous, so the entry count stays the same during the loop and one pop is queued per
     * entry; with 3 entries, 3 pops are queued.
     */
    private void openChallenge(Challenge challenge) {
        if(getActivity()!=null && resumed) {
            FragmentManager fm = GameOverFragment.this.getActivity().getSupportFragmentManager();
            for (int i = 0; i < fm.getBackStackEntryCount(); i++) {
                fm.popBackStack();
            }
            MyApplication app = (MyApplication) getActivity().getApplication();
            app.clearCurrentGame();
        }
        ChallengeNavigator.startGame(challenge,player, (AppCompatActivity) getActivity());
    }
    /**
     * Clears the back stack and the stored current game, then replaces the main content with a
     * GameStartFragment tagged "NewBoardFragment". That transaction is not added to the back
     * stack, so pressing back does not return to this screen.
     */
    private void openEngineGame(EngineGamePlay game) {
        if (getActivity() != null) {
            FragmentManager fm = getActivity().getSupportFragmentManager();
            for (int i = 0; i < fm.getBackStackEntryCount(); i++) {
                fm.popBackStack();
            }
            MyApplication app = (MyApplication) getActivity().getApplication();
            app.clearCurrentGame();
            if (getActivity() != null) {
                com.dorvinex.chessapp.ui.GameStartFragment gameStartFragment = GameStartFragment.newInstance(game, 0);
                getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.content_main, gameStartFragment, "NewBoardFragment").commit();
            }
        }
    }

    @Override
    public void startRematchComputer() {

    }



    @Override
    public void showBlunderCount(int count) {
        mistakeCount.setText(String.valueOf(count));
    }

    @Override
    public void setFavourite(boolean isFav) {
        if (isFav) {
            favicon.setImageResource(R.drawable.filled_yellow_star);
        } else {
            favicon.setImageResource(R.drawable.empty_yellow_star);
        }
    }


    @Override
    public void showCoins(int gamesLeft) {
        getActivity();
    }


    @Override
    public void hideFeedback() {

    }


    /**
     * Without Elo both Elo panels are hidden. In mode 1 the user's own side is then shown again
     * with its plain rating and no rating change. Each photo URL has three cases: empty gets the
     * missing-avatar image, the literal "aiimage" gets the AI image, and anything else loads
     * through Picasso, falling back to the missing-avatar image while loading or on error.
     */
    @Override
    public void showPlayerCards(LocalPlayer white, LocalPlayer black, boolean hasElo) {
        if (!hasElo) {
            whiteEloInfo.setVisibility(View.GONE);
            blackEloInfo.setVisibility(View.GONE);
            if (gameOverPojo.mode == 1) {
                if (gameOverPojo.isUserWhite) {
                    whiteEloInfo.setVisibility(View.VISIBLE);
                    whiteElo.setText(String.valueOf(white.elo));
                    whiteEloChange.setVisibility(View.GONE);
                } else {
                    blackEloInfo.setVisibility(View.VISIBLE);
                    blackElo.setText(String.valueOf(black.elo));
                    blackEloChange.setVisibility(View.GONE);
                }

            }
        }
        whiteUsername.setText(AppUtils.formatName(white.displayName, false));
        blackUsername.setText(AppUtils.formatName(black.displayName, false));
        if (TextUtils.isEmpty(white.photoUrl)) {
            whitePlayerImage.setImageResource(R.drawable.avatar_photo_missing_large);
        } else if (white.photoUrl.equals("aiimage")) {
            whitePlayerImage.setImageResource(R.drawable.ai_image);
        } else {
            Picasso.with(getContext()).load(white.photoUrl).placeholder(R.drawable.avatar_photo_missing_large).error(R.drawable.avatar_photo_missing_large).into(whitePlayerImage);
        }
        if (TextUtils.isEmpty(black.photoUrl)) {
            blackPlayerImage.setImageResource(R.drawable.avatar_photo_missing_large);
        } else if (black.photoUrl.equals("aiimage")) {
            blackPlayerImage.setImageResource(R.drawable.ai_image);
        } else {
            Picasso.with(getContext()).load(black.photoUrl).placeholder(R.drawable.avatar_photo_missing_large).error(R.drawable.avatar_photo_missing_large).into(blackPlayerImage);
        }
    }

    @Override
    public void showStatsTab() {
        rematchButton.setVisibility(View.GONE);
    }

    /**
     * Replaces the won/drawn/lost counts with the level name returned by the presenter and
     * retitles that section.
     */
    @Override
    public void showLevelBadge(int level) {
        String levelName = presenter.getLevelName(level);
        wldLayout.setVisibility(View.GONE);
        aiLevel.setVisibility(View.VISIBLE);
        aiLevel.setText(levelName);
        wldTitle.setText(R.string.level_played_against);
    }


    @Override
    public void onChallengeSent(final Challenge challenge, boolean remoteSent) {
        Log.d(TAG, "startChallenge: on challenge sent = " + challenge);
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                List<Challenge> list = new ArrayList<>();
                list.add(challenge);
                processChallenges(list);

            }
        });

    }


    @Override
    public void setStarRating(int rating) {
        this.rating = rating;
        if (rating <= 3) {
            commentArea.setVisibility(View.VISIBLE);
            submitButton.setVisibility(View.VISIBLE);
        } else {
            commentArea.setVisibility(View.GONE);
            submitButton.setVisibility(View.GONE);
        }
        submitFeedback();
        switch (rating) {
            case 1:
                star1.setImageResource(R.drawable.filled_yellow_star);
                star2.setImageResource(R.drawable.empty_yellow_star);
                star3.setImageResource(R.drawable.empty_yellow_star);
                star4.setImageResource(R.drawable.empty_yellow_star);
                star5.setImageResource(R.drawable.empty_yellow_star);
                feedbackMessage.setText("Thank you! We would love to know more");
                break;
            case 2:
                star1.setImageResource(R.drawable.filled_yellow_star);
                star2.setImageResource(R.drawable.filled_yellow_star);
                star3.setImageResource(R.drawable.empty_yellow_star);
                star4.setImageResource(R.drawable.empty_yellow_star);
                star5.setImageResource(R.drawable.empty_yellow_star);
                feedbackMessage.setText("Thank you! We would love to know more");
                break;
            case 3:
                star1.setImageResource(R.drawable.filled_yellow_star);
                star2.setImageResource(R.drawable.filled_yellow_star);
                star3.setImageResource(R.drawable.filled_yellow_star);
                star4.setImageResource(R.drawable.empty_yellow_star);
                star5.setImageResource(R.drawable.empty_yellow_star);
                feedbackMessage.setText("Thank you! We would love to know more");
                break;
            case 4:
                star1.setImageResource(R.drawable.filled_yellow_star);
                star2.setImageResource(R.drawable.filled_yellow_star);
                star3.setImageResource(R.drawable.filled_yellow_star);
                star4.setImageResource(R.drawable.filled_yellow_star);
                star5.setImageResource(R.drawable.empty_yellow_star);
                feedbackMessage.setText("Thank you! Your feedback is received.");
                break;
            case 5:
                star1.setImageResource(R.drawable.filled_yellow_star);
                star2.setImageResource(R.drawable.filled_yellow_star);
                star3.setImageResource(R.drawable.filled_yellow_star);
                star4.setImageResource(R.drawable.filled_yellow_star);
                star5.setImageResource(R.drawable.filled_yellow_star);
                feedbackMessage.setText("Thank you! Your feedback is received.");
                break;
        }
    }

    @Override
    public void continueWatching() {
        MyApplication app = (MyApplication) getActivity().getApplication();
        app.clearCurrentGame();
        getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.content_main, BoardAnalysisFragment.newInstance(true, gameOverPojo.fen)).addToBackStack(null).commit();
    }

    @Override
    public void onResultDismissed() {

    }


    @Override
    public void showLeaguePointsText(String pointsText) {
        messageText.setText(pointsText);
    }

    @Override
    public void startRematchLive() {

    }

    /**
     * A stored challenge takes priority over a stored engine game; if both are null, nothing
     * happens.
     */
    @Override
    public void restartGame() {
        if (challenge != null) {
            openChallenge(challenge);
        } else if (engineGame != null) {
            openEngineGame(engineGame);
        }
    }

    @Override
    public void showEndState(int result, boolean isComputer) {

        buttonsLayout.setVisibility(View.VISIBLE);
        gameInfoLayout.setVisibility(View.GONE);
        liveInfoLayout.setVisibility(View.VISIBLE);
        resultViewBack.setVisibility(View.GONE);
        drawView.setVisibility(View.GONE);
        liveGameLayout.setVisibility(View.VISIBLE);
        favoriteLayout.setVisibility(View.GONE);
        rematchButton.setVisibility(View.GONE);
        if (result == 1) {
            liveGameLayout.setBackgroundResource(R.drawable.green_rounded_bg);

        } else if (result == 0) {
            liveGameLayout.setBackgroundResource(R.drawable.grey_rounded_bg);

        } else if (result == 2) {
            liveGameLayout.setBackgroundResource(R.drawable.white_rounded_bg);

        } else {
            liveGameLayout.setBackgroundResource(R.drawable.grey_rounded_bg_dark);

        }
        if (isComputer) {
            continueButton.setVisibility(View.GONE);
        } else {
            continueButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void setResetBoard(boolean isResetBoard) {
        int marginDp = (int) AppUtils.dpToPx(16, getContext());
        int buttonHeightPx = (int) AppUtils.dpToPx(40, getContext());
            resetBoardButton.setVisibility(View.GONE);
            LinearLayout.LayoutParams playNewGamebtnParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    buttonHeightPx, 2);
            playNewGamebtnParams.setMargins(marginDp, marginDp / 4, marginDp, marginDp / 2);
            playNewGameButton.setLayoutParams(playNewGamebtnParams);


    }

    @Override
    public void onOngoingGamesLoaded(List<OngoingGameInfo> list) {

    }

    @Override
    public void submitFeedback() {
        CharSequence comment = commentArea.getText();
        String commentText;
        if (comment != null && comment.length() > 1) {
            commentText = comment.toString();
        }
        disableStars();
    }

    @Override
    public void handleChallenges(List<Challenge> list) {
        if (list != null && list.size() > 0 && hasChallenge) {
            for (int i = 0; i < list.size(); i++) {
                final Challenge challenge = list.get(i);
                if (getActivity() != null && (AppCompatActivity) getActivity() != null) {
                    AppUtils.log(new StringBuilder().append("startChallenge").toString());
                    startChallenge(challenge, null);
                }
            }
        }
    }

    @Override
    public void showResultText(boolean isColet, int result, int color, int idResFromColor) {
        resultText.setText(getString(idResFromColor));
        if (color == 1) {
            loserLayout.setVisibility(View.GONE);
            drawView.setVisibility(View.GONE);
            winnerImage.setVisibility(View.VISIBLE);
            resultViewBack.setBackgroundResource(R.drawable.won_mainback);
            if (result == 0) {
                winnerImage.setImageResource(R.drawable.green_close);
            } else {
                winnerImage.setImageResource(R.drawable.white_close);
            }
        } else if (result == 1) {
            loserLayout.setVisibility(View.GONE);
            winnerImage.setVisibility(View.GONE);
            drawView.setVisibility(View.VISIBLE);
            resultViewBack.setBackgroundResource(R.drawable.whiteresultback);

        } else if (color == -1) {
            loserLayout.setVisibility(View.VISIBLE);
            winnerImage.setVisibility(View.GONE);
            drawView.setVisibility(View.GONE);
            resultViewBack.setBackgroundResource(R.drawable.mainback);

            if (result == 0) {
                winnerPhoto.setImageResource(R.drawable.green_close);
                loserPhoto.setImageResource(R.drawable.white_close);
            } else {
                loserPhoto.setImageResource(R.drawable.green_close);
                winnerPhoto.setImageResource(R.drawable.white_close);
            }
        } else if (color == 99 || color == 3) {
            loserLayout.setVisibility(View.GONE);
            winnerImage.setVisibility(View.GONE);
            drawView.setVisibility(View.VISIBLE);
            resultViewBack.setBackgroundResource(R.drawable.mainback);

        }
    }

    @Override
    public void showNoPlayYet(LocalPlayer white, LocalPlayer black) {
        liveWhiteName.setText(AppUtils.formatName(white.displayName, false));
        liveBlackName.setText(AppUtils.formatName(black.displayName, false));
        if (white.elo > 0) {
            whiteEloImage.setVisibility(View.VISIBLE);
            whiteLiveRating.setText(String.valueOf(white.elo));
        } else {
            whiteEloImage.setVisibility(View.GONE);
            whiteLiveRating.setVisibility(View.GONE);
        }
        if (black.elo > 0) {
            blackEloImage.setVisibility(View.VISIBLE);
            blackLiveRating.setText(String.valueOf(black.elo));
        } else {
            blackEloImage.setVisibility(View.GONE);
            blackLiveRating.setVisibility(View.GONE);
        }
    }

    @Override
    public void showTimeText(String time) {
        timeTaken.setText(time);
        liveTimeTaken.setText(time);
    }


    @Override
    public void onStatusChanged(int status, String message) {

    }

    @Override
    public void openAnalysis() {
        Log.d(TAG, "showAnalyseFragment:");
    }

    @Override
    public void processChallenges(List<Challenge> challenges) {
        if(resumed) {
            if (challenges.size() > 0) {
                hasChallenge = true;
                Challenge challenge = challenges.get(0);
                this.challenge = challenge;
                LocalChallenge localChallenge = ChallengeHelper.createLocalChallenge(challenge);
                if (presenter.canRematch(localChallenge, player)) {
                    dialogShown = true;
                    resultDialog = ChallengeSentDialog.newInstance(localChallenge, false);
                    resultDialog.setCancelable(false);
                    resultDialog.show(getChildFragmentManager(), "dialog");
                    Log.d(TAG, "startChallenge: on challenge sent = " + challenge);
                } else {
                    DialogFragment dialog = ChallengeReceivedDialog.newInstance(localChallenge);
                    dialog.setCancelable(false);
                    dialog.show(getChildFragmentManager(),"dialog");
                    Log.d(TAG, "startChallenge: on challenge received = " + challenge);

                }

            }

        } else {
            if (getActivity() != null) {
                if (resultDialog != null && resultDialog.isAdded()) {
                    resultDialog.setResult(true);
                }
            }
        }
    }


    @Override
    public void rematchWith(Player opponent) {
        startRematchEngine();

    }

    @Override
    public void rematchWithPlayer(Player another) {
        another.setUserType(2);

        GameSettingDialog gameSettingDialog = GameSettingDialog.newInstance(another,
                getResources().getString(R.string.game_settings),
                getResources().getString(R.string.lets_play), true);
        gameSettingDialog.show(getChildFragmentManager(), "dialog");

    }


    @Override
    public void submitReview() {
        commentArea.setVisibility(View.GONE);
        submitButton.setVisibility(View.GONE);
    }

    @Override
    public void showProductStatus(String status) {

    }

    @Override
    public void onChallengeAccepted(Challenge challenge) {
        startChallenge(challenge, null);
    }

    @Override
    public void showPostGameDialog() {
        resetBoardButton.setText(R.string.exit);
        resetBoardButton.setEnabled(true);
        int marginDp = (int) AppUtils.dpToPx(16, getContext());
        int buttonHeightPx = (int) AppUtils.dpToPx(40, getContext());
        resetBoardButton.setVisibility(View.GONE);
        LinearLayout.LayoutParams playNewGamebtnParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                buttonHeightPx, 2);
        playNewGamebtnParams.setMargins(marginDp, marginDp / 4, marginDp, marginDp / 2);
        playNewGameButton.setLayoutParams(playNewGamebtnParams);
    }

    @Override
    public void startRematchEngine() {

        EngineGamePlay settings = PlayDefaults.getDefault();
        settings.name = gameOverPojo.posName;
        settings.title = gameOverPojo.posTitle;
        BoardCommand cmd = BoardCommand.selectCommandForVersion(MainActivity.defaultLabel);
        cmd.sendCommand("14#1*");
        GameSetupFragment gameSetupFragment = GameSetupFragment.newInstance(this, false, settings, false);
        getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.content_main,
                gameSetupFragment).addToBackStack(null).commit();

    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        AppUtils.log("GOV ACT created");
        ChallengeManager.getInstance().setActive(false);
        BoardCommand cmd=BoardCommand.selectCommandForVersion(MainActivity.defaultLabel);
        cmd.sendAction(BoardCommand.BoardAction.endgame);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 0 && resultCode == Activity.RESULT_OK) {
            AppUtils.trackEvent(getContext(), "gameover", "rematchreject");
            LocalChallenge localChallenge = data.getParcelableExtra("challengeobj");
            Challenge challenge = ChallengeNavigator.toChallenge(localChallenge);
            challengeManager.declineChallenge(challenge, (AppCompatActivity) getActivity(), 9);
        } else if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            LocalChallenge localChallenge = data.getParcelableExtra("challengeobj");
            Challenge challenge = ChallengeNavigator.toChallenge(localChallenge);
            this.challenge = challenge;
            // Like startChallenge, these boards must first be set up on the standard chess start
            // position. The accept call is delayed until the setup screen reports onStartGame.
            if (BoardUtil.isSwapNeoOrSelmeTecPro(BleDeviceManager.getInstance().connectedDevice)) {
                BoardCommand cmd = BoardCommand.selectCommandForVersion(MainActivity.defaultLabel);
                cmd.sendCommand("14#1*");
                ActualBoardSetupScreen.newInstance("rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1", new SetUpPositionOnBoard.IGamesettingDone() {
                    @Override
                    public void onStartGame(EngineGamePlay settings, String fen) {
                        AppUtils.trackEvent(getContext(), "gameover", "rematchaccept");
                        challengeManager.acceptChallenge(challenge, (AppCompatActivity) getActivity());
                    }
                }).show(getChildFragmentManager(), "dialog");
            } else {
                if(BoardUtil.isGksx(BleDeviceManager.getInstance().connectedDevice)) {
                    BoardCommand cmd = BoardCommand.selectCommandForVersion(MainActivity.defaultLabel);
                    cmd.sendLed(BoardCommand.LedCommand.startgame);
                }
                AppUtils.trackEvent(getContext(), "gameover", "rematchaccept");
                challengeManager.acceptChallenge(challenge, (AppCompatActivity) getActivity());
            }
        } else if (requestCode == 2 && resultCode == Activity.RESULT_OK) {
            playNewGame();
        }
    }


    @Override
    public void onChoosePosition(String type, String currFen) {
        if (type != null && type.equals(getString(R.string.custom))) {
            getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.content_main,
                    PositionSetupFragment.newInstance(gameOverPojo.fen, "custom", "custom", null)).addToBackStack(null).commit();
        } else {
            getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.content_main, ChoosePositionViewPager.newInstance(type, currFen)).addToBackStack(null).commit();
        }
    }


    @Override
    public void onClick(View v) {
        presenter.handleClick(v);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        player = AppUtils.getCurrentPlayer(getContext());
        this.gameOverPojo = getArguments().getParcelable("gameoverpojo");
        this.ratings = getArguments().getIntegerArrayList("ratings");
        this.ratingChanges = getArguments().getIntegerArrayList("ratingchanges");
        presenter = new GameOverPresenter(this, gameOverPojo);
        challengeManager = new OngoingGameHelper(getContext(), getActivity(), player, this);
        liveChallengeManager = ChessComSession.getSession(getActivity().getApplicationContext());
        AppUtils.trackScreen(getActivity(), ScreenName.checkers_game_result.name(), "CheckersGameOver");
        AppUtils.logDebug("game over pojo = "+gameOverPojo.toString());
        BoardCommand cmd=BoardCommand.selectCommandForVersion(MainActivity.defaultLabel);
        cmd.sendAction(BoardCommand.BoardAction.slowerstatus);
    }

    @Override
    public void onCreateChallenge(Player opponentPlayer, int mode, int winResult, int drawResult,
                                  boolean yesNo, boolean isRated, boolean printablePositionName,
                                  int gameType, Integer timeHour, Integer timeMinutes) {
        Player currentPlayer = presenter.getOpponent();
        challengeManager.createChallenge(currentPlayer, opponentPlayer, mode, winResult, drawResult, yesNo,
                isRated, printablePositionName, gameType, timeHour, timeMinutes, (AppCompatActivity) getActivity(), getContext());
    }


    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_after_game, container, false);
        graphView = view.findViewById(R.id.graphview);
        Button analyzeButton = view.findViewById(R.id.analyzebtn);
        resultViewBack = view.findViewById(R.id.resultviewback);
        winnerImage = view.findViewById(R.id.winner);
        loserLayout = view.findViewById(R.id.losser);
        loserPhoto = view.findViewById(R.id.losserimage);
        winnerPhoto = view.findViewById(R.id.winnerimage);
        resultText = view.findViewById(R.id.resulttext);
        whiteUsername = view.findViewById(R.id.whiteusername);
        blackUsername = view.findViewById(R.id.blackusername);
        whitePlayerImage = view.findViewById(R.id.whiteplayerimage);
        blackPlayerImage = view.findViewById(R.id.blackplayerimage);
        whiteEloInfo = view.findViewById(R.id.whiteeloinfo);
        blackEloInfo = view.findViewById(R.id.blackeloinfo);
        resetBoardButton = view.findViewById(R.id.resetboard);
        rematchButton = view.findViewById(R.id.rematch);
        timeTaken = view.findViewById(R.id.timetaken);
        wldLayout = view.findViewById(R.id.wldlayout);
        aiLevel = view.findViewById(R.id.ailevel);
        mistakeCount = view.findViewById(R.id.mistakecount);
        wldTitle = view.findViewById(R.id.wldtitle);
        buttonsLayout = view.findViewById(R.id.buttonslayout);
        liveInfoLayout = view.findViewById(R.id.liveinfolayout);
        gameInfoLayout = view.findViewById(R.id.gameinfolayout);
        liveTimeTaken = view.findViewById(R.id.livetimetaken);
        wonCount = view.findViewById(R.id.woncount);
        drawCount = view.findViewById(R.id.drawcount);
        lostCount = view.findViewById(R.id.lostcount);
        analyseView = view.findViewById(R.id.analyseview);
        playNewGameButton = view.findViewById(R.id.playnewgame);
        liveWhiteName = view.findViewById(R.id.livewhitename);
        liveBlackName = view.findViewById(R.id.liveblackname);
        whiteLiveRating = view.findViewById(R.id.whiteliverating);
        blackLiveRating = view.findViewById(R.id.blackliverating);
        liveGameLayout = view.findViewById(R.id.afterlivegame);
        TextView usergamecomment = view.findViewById(R.id.usergamecomment);
        TextView gamequalitysubtext = view.findViewById(R.id.gamequalitysubtext);
        continueButton = view.findViewById(R.id.continuebtn);
        drawView = view.findViewById(R.id.drawview);
        whiteElo = view.findViewById(R.id.whiteelo);
        blackElo = view.findViewById(R.id.blackelo);
        whiteEloChange = view.findViewById(R.id.whiteelochange);
        blackEloChange = view.findViewById(R.id.blackelochange);
        favicon = view.findViewById(R.id.favicon);
        favoriteLayout = view.findViewById(R.id.favoritelayout);
        whiteEloImage = view.findViewById(R.id.livewhiteeloimg);
        blackEloImage = view.findViewById(R.id.liveblackeloimg);
        LinearLayout gameCountLayout = view.findViewById(R.id.gamecountlayout);
        LinearLayout mistakeCoutLayout = view.findViewById(R.id.mistakecoutlayout);
        View seperator1 = view.findViewById(R.id.seperator1);
        View seperator2 = view.findViewById(R.id.seperator2);
        progressBar = view.findViewById(R.id.progressbar);
        progressBar.setVisibility(View.GONE);
        setupGraphLayout();
        analyseView.setOnClickListener(this);
        playNewGameButton.setOnClickListener(this);
        analyzeButton.setOnClickListener(this);
        rematchButton.setOnClickListener(this);
        favicon.setOnClickListener(this);
        continueButton.setOnClickListener(this);
        resetBoardButton.setOnClickListener(this);
        presenter.init(getContext(), (AppCompatActivity) getActivity());
        // The analysis row is hidden even though it has a click listener.
        analyseView.setVisibility(View.GONE);
        if (gameOverPojo.mode == 11) {
            seperator1.setVisibility(View.GONE);
            seperator2.setVisibility(View.GONE);
            gameCountLayout.setVisibility(View.GONE);
            mistakeCoutLayout.setVisibility(View.GONE);
        } else if (gameOverPojo.mode == 12) {
            gameCountLayout.setVisibility(View.GONE);
            seperator1.setVisibility(View.GONE);
        } else {
            gameCountLayout.setVisibility(View.VISIBLE);
            mistakeCoutLayout.setVisibility(View.VISIBLE);
            seperator1.setVisibility(View.VISIBLE);
            seperator2.setVisibility(View.VISIBLE);
        }

        String subtitle = presenter.getResultSubtitle(gameOverPojo.subResult, gameOverPojo.userResult);
        usergamecomment.setText(subtitle);
        int messageIndex = presenter.getResultIndex(gameOverPojo.userResult, gameOverPojo.isUserWhite);
        gamequalitysubtext.setText(ResultMessages.messages[messageIndex]);
        // Theming runs before initStarViews, so the star views are bound after the theme is
        // applied.
        new ViewThemer().apply(view, getContext(), (AppCompatActivity) getActivity());
        initStarViews(view);
        return view;

    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        presenter.release(getContext());
        challengeManager.unregister(getActivity());

    }

    @Override
    public void onStart() {
        super.onStart();
        resumed=true;
        BoardCommand cmd=BoardCommand.selectCommandForVersion(MainActivity.defaultLabel);
        cmd.sendLed(BoardCommand.LedCommand.stopstatus);
        presenter.attach(getActivity());
            challengeManager.register(getActivity());
            challengeManager.refresh();
        // Repeat the stop-status command once the board has settled
        Handler handler=new Handler();
        // The command is sent again after 500 ms on a Handler created on the thread running
        // onStart.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                BoardCommand.selectCommandForVersion(MainActivity.defaultLabel).sendLed(BoardCommand.LedCommand.stopstatus);
            }
        },500);
    }

    @Override
    public void onStop() {
        super.onStop();
        resumed=false;
        presenter.detach(getContext());
        challengeManager.pause();
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if ((gameOverPojo.mode == 2 || gameOverPojo.mode == 5 || gameOverPojo.mode == 10 ||
                gameOverPojo.mode == 16) && ratings != null) {
            if (gameOverPojo.mode == 5 ||
                    gameOverPojo.mode == 10 || gameOverPojo.mode == 16) {
                wonCount.setText("-");
                lostCount.setText("-");
                drawCount.setText("-");
            } else {
                wonCount.setText(String.valueOf(gameOverPojo.won));
                lostCount.setText(String.valueOf(gameOverPojo.lost));
                drawCount.setText(String.valueOf(gameOverPojo.draw));
            }

            whiteElo.setText(String.valueOf(ratings.get(0)));
            String ratingChangeString = String.valueOf(ratingChanges.get(0));
            if (ratingChanges.get(0) > 0) {
                ratingChangeString = "+" + ratingChangeString;
            }
            whiteEloChange.setText(ratingChangeString);
            String blackRatingChangeString = String.valueOf(ratingChanges.get(1));
            if (ratingChanges.get(1) > 0) {
                blackRatingChangeString = "+" + blackRatingChangeString;
            }
            blackElo.setText(String.valueOf(ratings.get(1)));
            blackEloChange.setText(blackRatingChangeString);
        }
    }

    @Override
    public void onChallengeUpdated(Challenge challenge) {

    }

    @Override
    public void showDefaultEnd() {
        liveGameLayout.setVisibility(View.GONE);
        liveInfoLayout.setVisibility(View.GONE);
        buttonsLayout.setVisibility(View.VISIBLE);
        gameInfoLayout.setVisibility(View.VISIBLE);
        resultViewBack.setVisibility(View.VISIBLE);
    }

    @Override
    public void showRematchFooter() {
        ratingLayout.setVisibility(View.GONE);
    }

    /**
     * Binds the rating views. The comment box and submit button stay hidden until setStarRating
     * gets a rating of 3 or lower.
     */
    public void initStarViews(View view) {
        star1 = view.findViewById(R.id.star1);
        star2 = view.findViewById(R.id.star2);
        star3 = view.findViewById(R.id.star3);
        star4 = view.findViewById(R.id.star4);
        star5 = view.findViewById(R.id.star5);
        feedbackMessage = view.findViewById(R.id.msgafterrating);
        submitButton = view.findViewById(R.id.submit);
        commentArea = view.findViewById(R.id.textArea_information);
        commentArea.setVisibility(View.GONE);
        submitButton.setVisibility(View.GONE);
        star1.setOnClickListener(this);
        star2.setOnClickListener(this);
        star3.setOnClickListener(this);
        star4.setOnClickListener(this);
        star5.setOnClickListener(this);
        submitButton.setOnClickListener(this);
    }


    @Override
    public void playNewGame() {
        BoardCommand cmd=BoardCommand.selectCommandForVersion(MainActivity.defaultLabel);
        cmd.sendAction(BoardCommand.BoardAction.gohomescreen);
        FragmentManager fm = GameOverFragment.this.getActivity().getSupportFragmentManager();
        for (int i = 0; i < fm.getBackStackEntryCount(); i++) {
            fm.popBackStack();
        }
        if (CallManager.getInstance().inCall) {
            Fragment frag = VideoCallFragment.newInstance(null, null);
            fm.beginTransaction().replace(R.id.content_main, frag, "videocall").addToBackStack(null).commitAllowingStateLoss();
        } else {
            OnlineManager.getInstance().updateStatus(player.getPlayerId(), 1);
            fm.beginTransaction().replace(R.id.content_main, HomeFragment.newInstance(false, null), "HomeScreen").commitAllowingStateLoss();
        }
    }

    @Override
    public void stopBoardAnimation() {
        AppUtils.logDebug("resetTheBoard");
        resetBoardButton.setEnabled(false);
        resetBoardButton.setText(R.string.resetting);
    }

    @Override
    public void createAndStartChallenge(Player opponentPlayer, int secOrHr, int extraTime, int timeUnit,
                                        boolean delayTime, boolean delayPerMove, boolean isRated, int gameType,
                                        Integer result1, Integer result2, boolean isPrivate, String password,
                                        List<String> destUsers) {
        Player currentPlayer = AppUtils.getCurrentPlayer(getContext());
        Integer challengeType = 11;
        Challenge challenge = ChallengeFactory.getFactory(challengeType, getContext())
                .createChallenge(currentPlayer, opponentPlayer, (AppCompatActivity) getActivity(), secOrHr,
                        extraTime, timeUnit, delayTime, delayPerMove, isRated, 0,
                        result1, result2);
        challenge.setChallengeType(challengeType);
        challenge.setChallengeId(password);
        startChallenge(challenge, null);
    }

    /**
     * Stores both arguments, so restartGame can reopen the same game later. The setup-screen
     * callback uses the captured parameters rather than the fields, and as everywhere else the
     * challenge takes priority over the engine game. On boards that need no setup the game opens
     * at once, after a start LED on some boards.
     */
    public void startChallenge(Challenge challenge, EngineGamePlay engineGamePlay) {
        this.challenge = challenge;
        this.engineGame = engineGamePlay;
        // Some boards are first brought to the start position through the setup screen
        if(BoardUtil.isSwapNeoOrSelmeTecPro(BleDeviceManager.getInstance().connectedDevice) ) {
            BoardCommand cmd = BoardCommand.selectCommandForVersion(MainActivity.defaultLabel);
            cmd.sendCommand("14#1*");
            // The standard chess start position in FEN; the game opens only when the setup screen
            // calls onStartGame.
            ActualBoardSetupScreen.newInstance("rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1", new SetUpPositionOnBoard.IGamesettingDone() {
                @Override
                public void onStartGame(EngineGamePlay settings, String fen) {
                    if (challenge != null) {
                        openChallenge(challenge);
                    } else {
                        openEngineGame(engineGamePlay);
                    }
                }
            }).show(getChildFragmentManager(), "dialog");
        } else {
            if(BoardUtil.isGksx(BleDeviceManager.getInstance().connectedDevice)) {
                BoardCommand cmd = BoardCommand.selectCommandForVersion(MainActivity.defaultLabel);
                cmd.sendLed(BoardCommand.LedCommand.startgame);
            }
            if (challenge != null) {
                openChallenge(challenge);
            } else {
                openEngineGame(engineGamePlay);
            }
        }
    }


}
