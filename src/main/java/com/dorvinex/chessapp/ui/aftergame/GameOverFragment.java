/*
 * Shows the after-game result screen and starts whatever the player chooses to do next. The game
 * summary, per-move analysis and rating lists come in through the argument bundle.
 * AfterGamePresenter drives the screen: it gets every click and calls back the AfterGameView
 * methods here to fill or hide views. Rematch challenges reach this fragment through
 * OngoingGameHelper. They turn into dialogs only while the fragment is started (between onStart
 * and onStop). Any new game goes through launchChallenge, which may first ask for the pieces to be
 * set up on a connected board. The screen also collects a star rating with optional text, offers
 * ChatGPT questions about the game and logs analytics.
 */
package com.dorvinex.chessapp.ui.aftergame;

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
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import chesspresso.pgn.PGNSyntaxError;

import com.valledor.chess.R;
import com.dorvinex.chessapp.MyApplication;
import com.dorvinex.chessapp.ble.dfu.BleDeviceManager;
import com.dorvinex.chessapp.ble.dfu.BoardUtil;
import com.dorvinex.chessapp.helper.ApiKeyProvider;
import com.dorvinex.chessapp.helper.ChallengeFactory;
import com.dorvinex.chessapp.helper.ChallengeHelper;
import com.dorvinex.chessapp.pojo.EngineGamePlay;
import com.dorvinex.chessapp.pojo.GameOverPojo;
import com.dorvinex.chessapp.pojo.LocalChallenge;
import com.dorvinex.chessapp.pojo.LocalPlayer;
import com.dorvinex.chessapp.ui.GameSettingDialog;
import com.dorvinex.chessapp.ui.GameStartFragment;
import com.dorvinex.chessapp.ui.MainActivity;
import com.dorvinex.chessapp.ui.VideoCallFragment;
import com.dorvinex.chessapp.ui.conversation.CallManager;
import com.dorvinex.chessapp.ui.facetoface.FacetoFaceGameSetting;
import com.dorvinex.chessapp.ui.ongoing.OngoingGameHelper;
import com.dorvinex.chessapp.ui.ongoing.OngoingGameInfo;
import com.dorvinex.chessapp.util.AppConstants;
import com.dorvinex.chessapp.util.AppUtils;
import com.dorvinex.chessapp.util.ChallengeCreateListener;
import com.dorvinex.chessapp.util.ChallengeNavigator;
import com.dorvinex.chessapp.util.F2FChallengeListener;
import com.dorvinex.chessapp.util.RoundedImageView;
import com.dorvinex.chessmoves.model.Challenge;
import com.dorvinex.chessmoves.model.Player;
import com.dorvinex.common.controller.PgnParser;
import com.selmetec.ScreenName;
import com.selmetec.analysis.AnalysisObj;
import com.selmetec.analysispro.ui.AnalysisFragment;
import com.selmetec.analytics.AnalyticsLogger;
import com.selmetec.analytics.AnalyticsParam;
import com.selmetec.ble.commands.BoardCommand;
import com.selmetec.ble.message.ErrorLogger;
import com.selmetec.boardview.ActualBoardSetupScreen;
import com.selmetec.challenge.ChallengeManager;
import com.selmetec.chatgpt.ChatGptQuestion;
import com.selmetec.chatgpt.ui.ChatGptQuestionFragments;
import com.selmetec.chesscom.live.ChessComSession;
import com.selmetec.gamesetting.EngineGameSettingFragment;
import com.selmetec.home.HomeFragment;
import com.selmetec.home.PlayDefaults;
import com.selmetec.lichess.lichessui.LichessBotListScreen;
import com.selmetec.online.OnlineManager;
import com.selmetec.positionsetup.ChoosePositionViewPager;
import com.selmetec.positionsetup.PositionSetupFragment;
import com.selmetec.positionsetup.SetUpPositionOnBoard;
import com.selmetec.stats.StatsTracker;
import com.selmetec.streamgame.StreamGameFragment;
import com.selmetec.views.AnalysisGraphView;
import com.selmetec.wifisetup.LiveGameListener;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class GameOverFragment extends Fragment implements View.OnClickListener, AfterGameView, OngoingGameHelper.OngoingGameListener, ChallengeCreateListener, EngineGameSettingFragment.PositionListener, F2FChallengeListener {
    private static final String LOG_TAG = "c";
    LinearLayout buttonsLayout, gameInfoLayout, liveInfoLayout;
    private TextView whiteElo, blackElo, whiteEloChange, blackEloChange, liveTimeTaken, liveWhiteName, liveBlackName, whiteLiveRating, blackLiveRating, wonCount, drawCount, lostCount;
    RelativeLayout resultViewBack;
    Button resetBoard;
    private Button playNewGameButton;
    RelativeLayout afterLiveGame, loserLayout;
    TextView resultText, whiteUsername, blackUsername, timeTaken;
    private TextView wldTitle, mistakeCount;
    Button rematchButton;
    TextView aiLevel;
    LinearLayout wldLayout, whiteEloInfo, blackEloInfo;
    private LinearLayout analyseView, drawView;
    private AnalysisGraphView analysisGraph;
    RoundedImageView whitePlayerImage, blackPlayerImage;
    ImageView winnerIcon, winnerImage, loserImage, favIcon;
    private ImageView whiteEloImage, blackEloImage;
    private Button continueButton;
    /**
     * Per-move analysis from the arguments; extractScores turns it into the graph's score series,
     * and it is passed unchanged to AnalysisFragment and the presenter.
     */
    private ArrayList<AnalysisObj> analysisList;
    private GameOverPojo gameOverPojo;
    private Player currentUser;
    private AfterGamePresenter presenter;
    private OngoingGameHelper challengeHandler;
    private LinearLayout favoriteLayout;
    private boolean challengeSent;
    private ChallengeSentDialog challengeDialog;
    /**
     * True from onStart to onStop. While false, handleChallenges opens no dialogs and
     * restartWithChallenge skips clearing the back stack and game data.
     */
    public boolean isStarted;
    /**
     * Both lists are read by index in onViewCreated: index 0 is white and index 1 is black, so
     * each needs at least two entries.
     */
    private ArrayList<Integer> ratings, ratingChanges;
    /**
     * Set when handleChallenges first receives a non-empty list and never cleared here. Until
     * then, onChallengesReceived ignores every list it is given.
     */
    private boolean hasChallenges;
    /**
     * Engine game to start if a board setup step has to be repeated; restartPendingGame uses it
     * only when pendingChallenge is null.
     */
    private EngineGamePlay pendingEngineGame;
    private ChessComSession liveChallengeManager;
    private MyApplication app;

    /**
     * Most recent challenge handled or launched. Each launchChallenge call and each
     * challenge-accept result overwrites it, and restartPendingGame prefers it over
     * pendingEngineGame.
     */
    private Challenge pendingChallenge;
    private ProgressBar progressBar;

    EditText feedbackText;
    Button submitButton;

    ImageView ratingStar1, ratingStar2, ratingStar3, ratingStar4, ratingStar5;

    private TextView msgAfterRating;

    /**
     * Last star value from setStarRating; submitFeedback sends it to the presenter along with the
     * feedback text.
     */
    private int feedbackRating;

    private RecyclerView questionList;
    private LinearLayout chatGptCard;

    public GameOverFragment() {
        // Required empty public constructor
    }

    /**
     * Fills the horizontal question list from prompts held by ApiKeyProvider, which the presenter
     * parses. Tapping a row opens the question screen for that prompt and this game.
     */
    private void setupQuestions() {

        // Null is the fallback when the key is missing, so parseChatPrompts must cope with null
        // input.
        String gptapi = ApiKeyProvider.getString("chatgpt.prompts", null);
        // Final so the tap listener below can index into the same list whose text the adapter
        // shows.
        final List<ChatGptQuestion> questions = presenter.parseChatPrompts(gptapi);

        QuestionAdapter questionAdapter = new QuestionAdapter(
                toQuestionStrings(questions),
                new LiveGameListener() {
                    @Override
                    public void onDataSelected(String value, String ID, int position) {
                        try {
                            // The question screen opens only for a PGN whose parsed getTotalNumOfPlies() is
                            // positive. Parse errors are only printed, so the tap then does
                            // nothing visible.
                            int totalmove = PgnParser.parseGame(gameOverPojo.pgn).getTotalNumOfPlies();
                            if (totalmove > 0) {

                                // The adapter position indexes straight into questions, which is
                                // correct only because toQuestionStrings keeps the order and count
                                // of that list. The transaction is added to the back stack, so
                                // Back returns to this result screen.
                                getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.content_main, ChatGptQuestionFragments.newInstance(gameOverPojo, questions.get(position).getQuestion())).addToBackStack(null).commit();

                            } else {
                                Toast.makeText(getContext(), R.string.error_pgn, Toast.LENGTH_LONG).show();
                            }

                        } catch (PGNSyntaxError e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                    }

                }
        );

        questionList.setAdapter(questionAdapter);

    }

    // Shows the ChatGPT card only for supported modes and games with enough moves
    private void updateChatGptCard() {
        // Modes 13, 7, 8 and 15 clear the flag, gamesubType 2 clears it, and gamesubType 1 sets it
        // again even for those modes. The card is made visible only when the flag is still set and
        // the PGN has strictly more plies than the configured minimum.
        boolean showCard = ApiKeyProvider.isChatGptEnabled();
        if (showCard) {
            int mode = gameOverPojo.mode;
            if (mode == 13 || mode == 7 || mode == 8 || mode == 15) {
                showCard = false;
            }
            int gamesubType = gameOverPojo.gamesubType;
            if (gamesubType == 2) {
                showCard = false;
            } else if (gamesubType == 1) {
                showCard = true;
            }
            int minMoves = ApiKeyProvider.getChatGptMinMoves();
            if (showCard) {
                try {
                    // Example: with a minimum of 10, a 10-ply game leaves the card gone and an
                    // 11-ply game shows it. Any exception while parsing hides the card.
                    if (PgnParser.parseGame(gameOverPojo.pgn).getTotalNumOfPlies() > minMoves) {
                        chatGptCard.setVisibility(View.VISIBLE);
                    } else {
                        chatGptCard.setVisibility(View.GONE);
                    }
                } catch (Exception e) {
                    chatGptCard.setVisibility(View.GONE);
                }
            }
        } else {
            chatGptCard.setVisibility(View.GONE);
        }
    }

    private void setupAnalysisGraph() {


        // For modes 7 and 15 only, the graph gets a fixed 300 dp height and a layout weight of 2.
        // Other modes keep the size from the layout.
        if (gameOverPojo.mode == 7 || gameOverPojo.mode == 15) {

            int topGraphWidthDp = 300;
            int topGraphWidth = (int) AppUtils.dpToPx(topGraphWidthDp, getContext());


            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, topGraphWidth, 2.0f);
            analysisGraph.setLayoutParams(layoutParams);
        }


        // The scores follow the order of analysisList. The second and third arguments are passed
        // as null and false, and the game result goes along with them.
        analysisGraph.setData(extractScores(analysisList), null, false, gameOverPojo.result);
    }


    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param analysisList  analaysis list
     * @param gameoverpojo  gameoverpojo
     * @param ratingList    ratings
     * @param changeinRating rating change
     * @return A new instance of fragment GameOverFragment.
     */
    public static GameOverFragment newInstance(ArrayList<AnalysisObj> analysisList, GameOverPojo gameoverpojo, ArrayList<Integer> ratingList, ArrayList<Integer> changeinRating) {
        GameOverFragment fragment = new GameOverFragment();
        Bundle args = new Bundle();
        args.putParcelableArrayList("analysisList", analysisList);
        args.putParcelable("gameoverpojo", gameoverpojo);
        args.putIntegerArrayList("ratings", ratingList);
        args.putIntegerArrayList("ratingchanges", changeinRating);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Extract scores for the graph
     */
    List<Float> extractScores(ArrayList<AnalysisObj> analysisObjects) {

        // Copies the score of each analysis entry in list order, so entry i of the result belongs
        // to analysis entry i. An empty list gives an empty series, and a null list throws when
        // size() is called.
        List<Float> scores = new ArrayList<>();

        for (int i = 0; i < analysisObjects.size(); i++) {

            scores.add(analysisObjects.get(i).score);
        }
        return scores;
    }
    private List<String> toQuestionStrings(List<ChatGptQuestion> questions) {
        // Prefixes each prompt with "Q. ", so a prompt "Was my opening good?" is shown as "Q. Was
        // my opening good?". One string is made per question, in the same order.
        List<String> list = new ArrayList<>();
        for (ChatGptQuestion question : questions) {
            list.add("Q. " + question.getQuestion());
        }
        return list;
    }
    @Override
    public void startRematchComputer() {
        // Opens the face-to-face settings dialog for the local player. Its result comes back
        // through onFaceToFaceGameSetup, because this fragment implements F2FChallengeListener.
        Player mainPlayer = AppUtils.getLocalPlayer();
        FacetoFaceGameSetting.Companion.newInstance(mainPlayer).show(getChildFragmentManager(), "dialog");
    }

    @Override
    public void showBlunderCount(int count) {
        // A count of zero is shown as "NA" rather than "0"; any other value, negative included, is
        // printed as is.
        if (count == 0) {
            mistakeCount.setText("NA");
        } else {
            mistakeCount.setText(String.valueOf(count));
        }
    }

    @Override
    public void setFavourite(boolean isFavorite) {
        if (isFavorite) {
            favIcon.setImageResource(R.drawable.filled_yellow_star);
        } else {
            favIcon.setImageResource(R.drawable.empty_yellow_star);
        }
    }

    @Override
    public void showLeaguePointsText(String message) {
        // Shows the league points message as a long toast rather than placing it in a view.
        Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
    }

    @Override
    public void showCoins(int coins) {
        getActivity();
    }

    @Override
    public void onIdle() {

    }

    @Override
    public void onDismissed() {

    }

    @Override
    public void showMessage(String message) {

    }

    @Override
    public void showPlayerCards(LocalPlayer whitePlayer, LocalPlayer blackPlayer, boolean isComputerGame) {


        // For games that are not against the computer, both Elo panels are hidden first. Only in
        // mode 1 is the user's own side shown again, with its rating change hidden.
        if (!isComputerGame) {
            whiteEloInfo.setVisibility(View.GONE);
            blackEloInfo.setVisibility(View.GONE);
            if (gameOverPojo.mode == 1) {
                if (gameOverPojo.isUserWhite) {
                    whiteEloInfo.setVisibility(View.VISIBLE);
                    whiteElo.setText(String.valueOf(whitePlayer.elo));
                    whiteEloChange.setVisibility(View.GONE);
                } else {
                    blackEloInfo.setVisibility(View.VISIBLE);
                    blackElo.setText(String.valueOf(blackPlayer.elo));
                    blackEloChange.setVisibility(View.GONE);
                }

            }
        }

        whiteUsername.setText(AppUtils.formatName(whitePlayer.displayName, false));
        blackUsername.setText(AppUtils.formatName(blackPlayer.displayName, false));

        // Picture choice: an empty or null URL gives the default icon, the literal "aiimage" gives
        // the AI picture, and anything else is loaded by Picasso with the default icon as
        // placeholder and on error. The same rules apply to black below.
        if (TextUtils.isEmpty(whitePlayer.photoUrl)) {
            whitePlayerImage.setImageResource(R.drawable.icon_white);
        } else if (whitePlayer.photoUrl.equals("aiimage")) {
            whitePlayerImage.setImageResource(R.drawable.ai_image);
        } else {
            Picasso.with(getContext()).load(whitePlayer.photoUrl).placeholder(R.drawable.icon_white).error(R.drawable.icon_white).into(whitePlayerImage);

        }

        if (TextUtils.isEmpty(blackPlayer.photoUrl)) {
            blackPlayerImage.setImageResource(R.drawable.icon_white);
        } else if (blackPlayer.photoUrl.equals("aiimage")) {
            blackPlayerImage.setImageResource(R.drawable.ai_image);
        } else {
            Picasso.with(getContext()).load(blackPlayer.photoUrl).placeholder(R.drawable.icon_white).error(R.drawable.icon_white).into(blackPlayerImage);

        }

    }

    @Override
    public void showStatsTab() {
        rematchButton.setVisibility(View.GONE);
    }

    @Override
    public void showLevelBadge(int level) {
        wldLayout.setVisibility(View.GONE);
        aiLevel.setVisibility(View.VISIBLE);
        // Levels below 1000 are printed, so 850 shows "850". A level of 1000 or more shows "-".
        // The win/loss/draw block is hidden and its title reused for the level.
        if (level < 1000) {
            aiLevel.setText(String.valueOf(level));
        } else {
            aiLevel.setText("-");
        }
        wldTitle.setText(R.string.level_played_against);
    }

    @Override
    public void onChallengeSent(final Challenge challenge, boolean error) {

        Log.d(LOG_TAG, "startChallenge: on challenge sent = " + challenge);
        // The challenge is wrapped in a one-element list and handled on the UI thread, where
        // handleChallenges shows its dialogs. The error flag is not looked at.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {

                List<Challenge> outChallengeList = new ArrayList<>();
                outChallengeList.add(challenge);

                handleChallenges(outChallengeList);

            }
        });

    }


    @Override
    public void setStarRating(int rating) {


        // Three stars or fewer show the free-text box and submit button; four or five hide them.
        feedbackRating = rating;

        if (rating <= 3) {
            feedbackText.setVisibility(View.VISIBLE);
            submitButton.setVisibility(View.VISIBLE);
        } else {
            feedbackText.setVisibility(View.GONE);
            submitButton.setVisibility(View.GONE);
        }

        // Feedback is submitted at once with whatever text is there, which disables the stars. The
        // user can therefore pick a rating only once per screen, and any later text goes through
        // the separate submit button.
        submitFeedback();
        logNewAnalytics(String.valueOf(rating));

        // Fills as many stars as the rating and empties the rest, so 2 gives two filled and three
        // empty. A value outside 1 to 5 leaves the stars and message unchanged.
        switch (rating) {
            case 5:
                ratingStar1.setImageResource(R.drawable.filled_yellow_star);
                ratingStar2.setImageResource(R.drawable.filled_yellow_star);
                ratingStar3.setImageResource(R.drawable.filled_yellow_star);
                ratingStar4.setImageResource(R.drawable.filled_yellow_star);
                ratingStar5.setImageResource(R.drawable.filled_yellow_star);
                msgAfterRating.setText("Thank you! Your feedback is received.");
                break;
            case 4:
                ratingStar1.setImageResource(R.drawable.filled_yellow_star);
                ratingStar2.setImageResource(R.drawable.filled_yellow_star);
                ratingStar3.setImageResource(R.drawable.filled_yellow_star);
                ratingStar4.setImageResource(R.drawable.filled_yellow_star);
                ratingStar5.setImageResource(R.drawable.empty_yellow_star);
                msgAfterRating.setText("Thank you! Your feedback is received.");
                break;

            case 3:
                ratingStar1.setImageResource(R.drawable.filled_yellow_star);
                ratingStar2.setImageResource(R.drawable.filled_yellow_star);
                ratingStar3.setImageResource(R.drawable.filled_yellow_star);
                ratingStar4.setImageResource(R.drawable.empty_yellow_star);
                ratingStar5.setImageResource(R.drawable.empty_yellow_star);
                msgAfterRating.setText("Thank you! We would love to know more");
                break;
            case 2:
                ratingStar1.setImageResource(R.drawable.filled_yellow_star);
                ratingStar2.setImageResource(R.drawable.filled_yellow_star);
                ratingStar3.setImageResource(R.drawable.empty_yellow_star);
                ratingStar4.setImageResource(R.drawable.empty_yellow_star);
                ratingStar5.setImageResource(R.drawable.empty_yellow_star);
                msgAfterRating.setText("Thank you! We would love to know more");
                break;
            case 1:
                ratingStar1.setImageResource(R.drawable.filled_yellow_star);
                ratingStar2.setImageResource(R.drawable.empty_yellow_star);
                ratingStar3.setImageResource(R.drawable.empty_yellow_star);
                ratingStar4.setImageResource(R.drawable.empty_yellow_star);
                ratingStar5.setImageResource(R.drawable.empty_yellow_star);
                msgAfterRating.setText("Thank you! We would love to know more");
                break;
        }

    }

    @Override
    public void continueWatching() {
        ((MyApplication) (getActivity().getApplication())).clearGameData();

        // Game data is cleared before the stream screen replaces this one; the transaction goes on
        // the back stack.
        StreamGameFragment streamGameFragment = new StreamGameFragment();
        getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.content_main, streamGameFragment).addToBackStack(null).commit();


    }

    @Override
    public void startRematchLive() {

        // The bot list dialog is not cancelable, so it can only be left through its own controls.
        LichessBotListScreen fragment = new LichessBotListScreen();
        fragment.setCancelable(false);
        fragment.show(getChildFragmentManager(), "dialog");

    }

    @Override
    public void restartPendingGame() {
        // Retries whichever start is pending, preferring a challenge over an engine game. With
        // neither set it does nothing.
        if (pendingChallenge != null) {
            restartWithChallenge(pendingChallenge);
        } else if (pendingEngineGame != null) {
            startEngineGame(pendingEngineGame);
        }

    }

    @Override
    public void showEndState(int result, boolean isScheduledMatch) {

        // Switches to the live-game layout: the buttons, live info and result panel are shown,
        // while game info, the result background, the draw view, favourites and rematch are
        // hidden.
        buttonsLayout.setVisibility(View.VISIBLE);
        gameInfoLayout.setVisibility(View.GONE);
        liveInfoLayout.setVisibility(View.VISIBLE);
        resultViewBack.setVisibility(View.GONE);
        drawView.setVisibility(View.GONE);
        afterLiveGame.setVisibility(View.VISIBLE);
        favoriteLayout.setVisibility(View.GONE);

        rematchButton.setVisibility(View.GONE);

        // Result 1 gives a green background, 0 grey, 2 white and any other value dark grey.
        if (result == 1) {
            afterLiveGame.setBackgroundResource(R.drawable.green_rounded_bg);
        } else if (result == 0) {
            afterLiveGame.setBackgroundResource(R.drawable.grey_rounded_bg);
        } else if (result == 2) {
            afterLiveGame.setBackgroundResource(R.drawable.white_rounded_bg);
        } else {
            afterLiveGame.setBackgroundResource(R.drawable.grey_rounded_bg_dark);
        }

        // Scheduled matches hide the continue button; all other games show it.
        if (isScheduledMatch) {
            continueButton.setVisibility(View.GONE);
        } else {
            continueButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void setResetBoard(boolean showResetBoard) {

        // The margins are dp values turned into pixels. space / 4 and space / 2 use integer
        // division, so a 16 dp value of 42 px gives 10 px and 21 px.
        int space = (int) AppUtils.dpToPx(16, getContext());
        int nexttapspace = (int) AppUtils.dpToPx(40, getContext());

        // With reset shown, the two buttons share the row at weight 1 each, and the inner margins
        // are halved so the gap between them matches the outer edges. Without it, reset is hidden
        // and the new-game button takes weight 2 with full side margins.
        if (showResetBoard) {
            LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, nexttapspace, 1.0f);
            LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, nexttapspace, 1.0f);
            params1.setMargins(space, space / 4, space / 2, space / 2);
            params2.setMargins(space / 2, space / 4, space, space);

            playNewGameButton.setLayoutParams(params1);
            resetBoard.setLayoutParams(params2);
        } else {

            resetBoard.setVisibility(View.GONE);
            LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, nexttapspace, 2.0f);
            params1.setMargins(space, space / 4, space, space / 2);
            playNewGameButton.setLayoutParams(params1);
        }

    }

    @Override
    public void onChallengesUpdated(List<OngoingGameInfo> ongoingGameInfos) {

    }

    @Override
    public void submitFeedback() {
        CharSequence txt = feedbackText.getText();
        // Text of zero or one character is sent as the literal string "null". Only two or more
        // characters are sent as typed, so "ok" is sent but "k" is not.
        String feeback = "null";
        if (txt != null) {
            if (txt.length() > 1) {
                feeback = txt.toString();
            }
        }

        // Stars are disabled before the request, so the rating cannot change while or after it is
        // sent.
        disableRatingStars();

        presenter.requestAuth(feeback, feedbackRating);


    }

    @Override
    public void onChallengesReceived(final List<Challenge> outChallengeList) {


        // Nothing happens until handleChallenges has seen a challenge. After that, every challenge
        // in the list is launched in turn, and since each launch overwrites pendingChallenge, the
        // last one stays pending.
        if (outChallengeList != null && outChallengeList.size() > 0 && hasChallenges) {

            for (int i = 0; i < outChallengeList.size(); i++) {
                final Challenge challenge = outChallengeList.get(i);
                if (getActivity() != null && (AppCompatActivity) getActivity() != null) {

                    AppUtils.logBreadcrumb("startChallenge");
                    launchChallenge(challenge, null);


                }
            }
        }

    }

    @Override
    public void showResultText(boolean islive, int myColor, int oppResult, int result) {

        // The result argument is a string resource id, not a code.
        resultText.setText(getString(result));

        // Branches are tested in order. oppResult 1 shows the single winner icon, coloured by
        // myColor. Otherwise myColor 1 shows the draw view with the white background before
        // oppResult is looked at. oppResult -1 shows the winner and loser pair, and 99 or 3 show
        // the draw view. Any other combination leaves the views as they were.
        if (oppResult == 1) {

            loserLayout.setVisibility(View.GONE);
            drawView.setVisibility(View.GONE);
            winnerIcon.setVisibility(View.VISIBLE);
            resultViewBack.setBackgroundResource(R.drawable.won_mainback);

            if (myColor == 0) {
                winnerIcon.setImageResource(R.drawable.green_close);
            } else {
                winnerIcon.setImageResource(R.drawable.white_close);
            }

        } else if (myColor == 1) {
            loserLayout.setVisibility(View.GONE);
            winnerIcon.setVisibility(View.GONE);
            drawView.setVisibility(View.VISIBLE);
            resultViewBack.setBackgroundResource(R.drawable.whiteresultback);
        } else if (oppResult == -1) {

            loserLayout.setVisibility(View.VISIBLE);
            winnerIcon.setVisibility(View.GONE);
            drawView.setVisibility(View.GONE);
            resultViewBack.setBackgroundResource(R.drawable.mainback);

            if (myColor == 0) {
                winnerImage.setImageResource(R.drawable.green_close);
                loserImage.setImageResource(R.drawable.white_close);
            } else {
                loserImage.setImageResource(R.drawable.green_close);
                winnerImage.setImageResource(R.drawable.white_close);
            }

        } else if (oppResult == 99 || oppResult == 3) {

            loserLayout.setVisibility(View.GONE);
            winnerIcon.setVisibility(View.GONE);
            drawView.setVisibility(View.VISIBLE);
            resultViewBack.setBackgroundResource(R.drawable.mainback);

        }


    }

    @Override
    public void showNoPlayYet(LocalPlayer whitePlayer, LocalPlayer blackPlayer) {

        liveWhiteName.setText(AppUtils.formatName(whitePlayer.displayName, false));
        liveBlackName.setText(AppUtils.formatName(blackPlayer.displayName, false));

        // A rating of zero or less hides both the Elo icon and the rating text for that side; a
        // positive one is printed next to the icon.
        if (whitePlayer.elo > 0) {
            whiteEloImage.setVisibility(View.VISIBLE);
            whiteLiveRating.setText(String.valueOf(whitePlayer.elo));
        } else {
            whiteEloImage.setVisibility(View.GONE);
            whiteLiveRating.setVisibility(View.GONE);
        }

        if (blackPlayer.elo > 0) {
            blackEloImage.setVisibility(View.VISIBLE);
            blackLiveRating.setText(String.valueOf(blackPlayer.elo));
        } else {
            blackEloImage.setVisibility(View.GONE);
            blackLiveRating.setVisibility(View.GONE);
        }


    }

    @Override
    public void showTimeText(String displayText) {
        // The same text is written to both the standard and the live layouts, so it is right
        // whichever one is visible.
        timeTaken.setText(displayText);
        liveTimeTaken.setText(displayText);
    }

    @Override
    public void onAnswered(int position, String title) {

    }

    @Override
    public void openAnalysis() {
        Log.d(LOG_TAG, "showAnalyseFragment:");


        try {
            // Analysis opens only when the parsed getTotalNumOfPlies() is positive. Parse errors are printed and
            // nothing is shown to the user.
            int totalmove = PgnParser.parseGame(gameOverPojo.pgn).getTotalNumOfPlies();
            if (totalmove > 0) {

                // Tagged "analysisfrag" and added to the back stack; the false flag is passed
                // through to AnalysisFragment.
                getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.content_main, AnalysisFragment.newInstance(analysisList, gameOverPojo, false), "analysisfrag").addToBackStack(null).commit();

            } else {
                Toast.makeText(getContext(), R.string.error_pgn, Toast.LENGTH_LONG).show();
            }

        } catch (PGNSyntaxError e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }


    }

    @Override
    public void handleChallenges(final List<Challenge> outChallengeList) {
        // Only the first challenge in the list is used, and it becomes pendingChallenge. When the
        // fragment is not started, nothing new is shown; an open sent-challenge dialog is marked
        // as cancelled instead.
        if (isStarted) {


            if (outChallengeList.size() > 0) {
                hasChallenges = true;
                final Challenge challenge = outChallengeList.get(0);
                pendingChallenge = challenge;

                LocalChallenge localChallenge = ChallengeHelper.createLocalChallenge(challenge);

                // The presenter decides whether this is our own rematch request, which gets the
                // waiting "sent" dialog kept in challengeDialog, or an opponent's request, which
                // gets a received dialog. Both dialogs are not cancelable.
                if (presenter.isRematchChallenge(localChallenge, currentUser)) {

                    challengeSent = true;

                    challengeDialog = ChallengeSentDialog.newInstance(localChallenge, false);
                    challengeDialog.setCancelable(false);
                    challengeDialog.show(getChildFragmentManager(), "dialog");
                    Log.d(LOG_TAG, "startChallenge: on challenge sent = " + challenge);

                } else {
                    DialogFragment dialog = ChallengeReceivedDialog.newInstance(localChallenge);
                    dialog.setCancelable(false);
                    dialog.show(getChildFragmentManager(), "dialog");
                    Log.d(LOG_TAG, "startChallenge: on challenge received = " + challenge);

                }
            }
        } else {
            if (getActivity() != null) {
                // isAdded guards against marking a dialog that was never shown or has already been
                // removed.
                if (challengeDialog != null && challengeDialog.isAdded()) {
                    challengeDialog.setChallengeCancelled(true);
                }
            }
        }
    }

    @Override
    public void rematchWith(Player player) {
        // Same dialog as rematchWithPlayer except that the last argument is false and the player's
        // user type is left unchanged.
        GameSettingDialog.newInstance(player, getResources().getString(R.string.game_settings), getResources().getString(R.string.lets_play), false).show(getChildFragmentManager(), "dialog");
    }

    public void launchChallenge(final Challenge challenge, final EngineGamePlay engineGamePlay) {
        // Both pending fields are overwritten on every call, so restartPendingGame always retries
        // the latest launch. A non-null challenge takes precedence over the engine game.
        this.pendingChallenge = challenge;
        this.pendingEngineGame = engineGamePlay;

        // On these boards the game does not start here: a board command is sent and the setup
        // dialog asks for the pieces to be placed in the standard start position first.
        if (BoardUtil.isSwapNeoOrSelmeTecPro(BleDeviceManager.getInstance().connectedDevice)) {
            BoardCommand boardCommand = BoardCommand.selectCommandForVersion(MainActivity.defaultLabel);
            boardCommand.sendCommand("14#1*");
            // Standard FEN of the initial chess position with white to move.
            final String fen = "rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1";

            if (BoardUtil.isDfuSupported() && BoardUtil.isSelmeTecPro(BleDeviceManager.getInstance().connectedDevice)) {


                // The callback ignores the play and FEN it receives and starts the challenge or
                // engine game captured from launchChallenge.
                ActualBoardSetupScreen dialog = ActualBoardSetupScreen.newInstance(fen, new SetUpPositionOnBoard.IGamesettingDone() {
                    @Override
                    public void onStartGame(EngineGamePlay play, String fen) {
                        if (challenge != null) {
                            restartWithChallenge(challenge);
                        } else {
                            startEngineGame(engineGamePlay);
                        }
                    }
                });

                dialog.show(getChildFragmentManager(), "dialog");

            } else {
                // display position dialog
                ActualBoardSetupScreen dialog = ActualBoardSetupScreen.newInstance(fen, new SetUpPositionOnBoard.IGamesettingDone() {
                    @Override
                    public void onStartGame(EngineGamePlay play, String fen) {
                        if (challenge != null) {
                            restartWithChallenge(challenge);
                        } else {
                            startEngineGame(engineGamePlay);
                        }
                    }
                });
                dialog.show(getChildFragmentManager(), "dialog");

            }

        } else {
            // On boards of this type the same board command is sent, but the game starts at once
            // without a setup dialog.
            if (BoardUtil.isGksx(BleDeviceManager.getInstance().connectedDevice)) {

                BoardCommand boardCommand = BoardCommand.selectCommandForVersion(MainActivity.defaultLabel);
                boardCommand.sendCommand("14#1*");

            }

            if (challenge != null) {
                restartWithChallenge(challenge);
            } else {
                startEngineGame(engineGamePlay);
            }
        }
    }

    // start playing with newly started challenge
    private void restartWithChallenge(Challenge challenge) {

        // The back stack is cleared and game data reset only while attached and started. The
        // navigator call below runs in every case, with getActivity() possibly null.
        if (getActivity() != null && isStarted) {
            FragmentManager fm = getActivity().getSupportFragmentManager();
            for (int i = 0; i < fm.getBackStackEntryCount(); i++) {
                fm.popBackStack();
            }
            MyApplication gameData = ((MyApplication) (getActivity().getApplication()));
            gameData.clearGameData();
        }
        ChallengeNavigator.startGame(challenge, currentUser, (AppCompatActivity) getActivity());

    }

    // start playing with newly started engine game
    private void startEngineGame(EngineGamePlay engineGamePlay) {

        // Clears the back stack and the shared game data, then puts GameStartFragment in the main
        // container. Nothing happens if the fragment is detached.
        if (getActivity() != null) {
            FragmentManager fm = getActivity().getSupportFragmentManager();
            for (int i = 0; i < fm.getBackStackEntryCount(); i++) {
                fm.popBackStack();
            }

            MyApplication gameData = ((MyApplication) (getActivity().getApplication()));
            gameData.clearGameData();

            if (getActivity() != null) {
                GameStartFragment gameStartFragment = GameStartFragment.newInstance(engineGamePlay, 0);
                // Committed without addToBackStack and tagged "NewBoardFragment", so Back from the
                // new game does not return to this screen.
                getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.content_main, gameStartFragment, "NewBoardFragment").commit();
            }

        }
    }

    @Override
    public void rematchWithPlayer(Player player) {

        // Sets the player's user type before the settings dialog opens; the last argument here is
        // true, unlike rematchWith.
        player.setUserType(2);
        GameSettingDialog.newInstance(player, getResources().getString(R.string.game_settings), getResources().getString(R.string.lets_play), true).show(getChildFragmentManager(), "dialog");
    }

    @Override
    public void submitReview() {

        // Hides the text box and submit button after a review is sent; the stars stay disabled
        // from submitFeedback.
        feedbackText.setVisibility(View.GONE);
        submitButton.setVisibility(View.GONE);

    }

    /**
     * Analytics
     */
    void logNewAnalytics(String rating) {
        // The game type and whether a board is connected pick the analytics variant. The event
        // carries that variant name and the star rating as a string.
        GameTypeMapper.GameVariant game_type = GameTypeMapper.mapGameType(gameOverPojo.gametype, BleDeviceManager.getInstance().isConnected());
        Bundle bundle = new Bundle();
        bundle.putString(AnalyticsParam.game_type.name(), game_type.name());
        bundle.putString(AnalyticsParam.rating.name(), rating);
        AnalyticsLogger.Companion.logEvent(AnalyticsParam.game_end_rating.name(), bundle, requireContext());
    }

    @Override
    public void showProductStatus(String status) {

    }

    @Override
    public void onChallengeAccepted(final Challenge challenge) {
        // An accepted challenge goes through the same board-setup path as any other launch.
        launchChallenge(challenge, null);

    }

    @Override
    public void showPostGameDialog() {

        // The reset button is relabelled and re-enabled, then hidden, and the new-game button is
        // given the full-width weight-2 layout used by setResetBoard(false).
        resetBoard.setText(R.string.exit);
        resetBoard.setEnabled(true);

        int space = (int) AppUtils.dpToPx(16, getContext());
        int nexttapspace = (int) AppUtils.dpToPx(40, getContext());
        resetBoard.setVisibility(View.GONE);
        LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, nexttapspace, 2.0f);
        params1.setMargins(space, space / 4, space, space / 2);
        playNewGameButton.setLayoutParams(params1);

    }

    @Override
    public void startRematchEngine() {
        // Starts from the default engine settings, copying only the position name and title from
        // the finished game.
        EngineGamePlay engineGamePlay = PlayDefaults.getDefaultGamePlay();
        engineGamePlay.name = gameOverPojo.posName;
        engineGamePlay.title = gameOverPojo.posTitle;

        // This fragment is passed as the PositionListener, so picking a position in the settings
        // screen calls onChoosePosition here.
        final EngineGameSettingFragment fragment = EngineGameSettingFragment.newInstance(this, false, engineGamePlay, true);
        getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.content_main, fragment).addToBackStack(null).commit();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        AppUtils.logBreadcrumb("GOV ACT created");
        // Challenge listening is turned off while this screen is up, the board gets the
        // end-of-game action, and the stats are updated.
        ChallengeManager.getInstance().setListening(false);

        BoardCommand boardCommand = BoardCommand.selectCommandForVersion(MainActivity.defaultLabel);
        boardCommand.sendAction(BoardCommand.BoardAction.endgame);

        MyApplication gameData = ((MyApplication) (getActivity().getApplication()));
        StatsTracker.update();


    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Request code 0 declines the returned challenge, 1 accepts it (after a board setup on
        // some boards) and 2 starts a new game. Only RESULT_OK is handled, and data must carry a
        // "challengeobj" extra for codes 0 and 1.
        if (requestCode == 0 && resultCode == Activity.RESULT_OK) {
            AppUtils.logEvent(getContext(), "gameover", "rematchreject");

            LocalChallenge localChallenge = data.getParcelableExtra("challengeobj");
            Challenge challenge = ChallengeNavigator.toChallenge(localChallenge);
            // The decline is sent with reason code 9 and logged as a rematch rejection.
            challengeHandler.declineChallenge(challenge, (AppCompatActivity) getActivity(), 9);


        } else if (requestCode == 1 && resultCode == Activity.RESULT_OK) {


            LocalChallenge localChallenge = data.getParcelableExtra("challengeobj");
            final Challenge challenge = ChallengeNavigator.toChallenge(localChallenge);
            // Kept as pending so restartPendingGame can retry it if the board setup is repeated.
            pendingChallenge = challenge;


            // Same board split as launchChallenge, but the final step is acceptChallenge rather
            // than starting the game directly. On these boards, acceptance and its analytics event
            // happen only once the setup dialog reports a start.
            if (BoardUtil.isSwapNeoOrSelmeTecPro(BleDeviceManager.getInstance().connectedDevice)) {


                BoardCommand boardCommand = BoardCommand.selectCommandForVersion(MainActivity.defaultLabel);
                boardCommand.sendCommand("14#1*");
                final String fen = "rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1";

                if (BoardUtil.isDfuSupported() && BoardUtil.isSelmeTecPro(BleDeviceManager.getInstance().connectedDevice)) {


                    ActualBoardSetupScreen dialog = ActualBoardSetupScreen.newInstance(fen, new SetUpPositionOnBoard.IGamesettingDone() {
                        @Override
                        public void onStartGame(EngineGamePlay engineGamePlay, String fen) {

                            AppUtils.logEvent(getContext(), "gameover", "rematchaccept");
                            challengeHandler.acceptChallenge(challenge, (AppCompatActivity) getActivity());

                        }
                    });

                    dialog.show(getChildFragmentManager(), "dialog");

                } else {
                    // display position dialog
                    ActualBoardSetupScreen dialog = ActualBoardSetupScreen.newInstance(fen, new SetUpPositionOnBoard.IGamesettingDone() {
                        @Override
                        public void onStartGame(EngineGamePlay engineGamePlay, String fen) {
                            AppUtils.logEvent(getContext(), "gameover", "rematchaccept");
                            challengeHandler.acceptChallenge(challenge, (AppCompatActivity) getActivity());

                        }
                    });
                    dialog.show(getChildFragmentManager(), "dialog");

                }

            } else {

                AppUtils.logEvent(getContext(), "gameover", "rematchaccept");
                challengeHandler.acceptChallenge(challenge, (AppCompatActivity) getActivity());


            }


        } else if (requestCode == 2 && resultCode == Activity.RESULT_OK) {
            // Same path as the new-game button.
            playNewGame();
        }


    }

    @Override
    public void onChoosePosition(String fen, String posTitle) {
        // When fen equals the localised "custom" string, the position editor opens with the
        // finished game's FEN rather than the one passed in. Any other value, null included, opens
        // the position picker with fen and posTitle.
        if (fen != null && fen.equals(getString(R.string.custom))) {
            getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.content_main, PositionSetupFragment.newInstance(gameOverPojo.fen, "custom", "custom", null)).addToBackStack(null).commit();

        } else {
            getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.content_main, ChoosePositionViewPager.newInstance(fen, posTitle)).addToBackStack(null).commit();
        }
    }


    @Override
    public void onClick(View view) {

        // Every click on this screen, star and submit taps included, is handled by the presenter,
        // which calls back the view methods above.
        presenter.onClick(view);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // These argument keys must match the ones written in newInstance, or the values come back
        // null.
        currentUser = AppUtils.getCurrentPlayer(getContext());
        analysisList = getArguments().getParcelableArrayList("analysisList");
        gameOverPojo = getArguments().getParcelable("gameoverpojo");
        ratings = getArguments().getIntegerArrayList("ratings");
        ratingChanges = getArguments().getIntegerArrayList("ratingchanges");
        app = ((MyApplication) (getActivity().getApplication()));

        // Built here, before onCreateView, because the view setup calls presenter methods. It gets
        // the same game, analysis and application objects as this fragment.
        presenter = new AfterGamePresenter(this, gameOverPojo, analysisList, app);
        challengeHandler = new OngoingGameHelper(getContext(), getActivity(), currentUser, this);
        liveChallengeManager = ChessComSession.getInstance(getActivity().getApplicationContext());

        AppUtils.logScreen(getActivity(), ScreenName.game_result.name(), "GameOverFragment");

        AppUtils.log("game over pojo = " + gameOverPojo.toString());

        // The board is told to switch to a slower status rate, and on some board types its speed
        // setting is set to "0".
        BoardCommand boardCommand = BoardCommand.selectCommandForVersion(MainActivity.defaultLabel);
        boardCommand.sendAction(BoardCommand.BoardAction.slowerstatus);
        if (BoardUtil.isSwapNeoOrGksx(BleDeviceManager.getInstance().connectedDevice)) {

            BoardCommand.selectCommandForVersion(MainActivity.defaultLabel).sendSetting("0", BoardCommand.SettingType.boardspeed);

        }


    }

    @Override
    public void onCreateChallenge(Player selectedPlayer, int color, int rating, int timecontrol, boolean mode, boolean isopen, boolean igonrecolor, int usertype, Integer minrating, Integer maxrating) {


        // The presenter builds the local player's info, and the helper creates and sends the
        // challenge with the chosen settings.
        Player player = presenter.buildPlayerInfo();

        challengeHandler.createChallenge(player, selectedPlayer, color, rating, timecontrol, mode, isopen, igonrecolor, usertype, minrating, maxrating, (AppCompatActivity) getActivity(), getContext());
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Every view must be looked up before the setup calls below, which write into these
        // fields.
        View rootView = inflater.inflate(R.layout.layout_after_game, container, false);

        analysisGraph = (AnalysisGraphView) rootView.findViewById(R.id.graphview);
        Button analyseButton = (Button) rootView.findViewById(R.id.analyzebtn);
        resultViewBack = (RelativeLayout) rootView.findViewById(R.id.resultviewback);
        winnerIcon = (ImageView) rootView.findViewById(R.id.winner);
        loserLayout = (RelativeLayout) rootView.findViewById(R.id.losser);
        loserImage = (ImageView) rootView.findViewById(R.id.losserimage);
        winnerImage = (ImageView) rootView.findViewById(R.id.winnerimage);
        resultText = (TextView) rootView.findViewById(R.id.resulttext);
        whiteUsername = (TextView) rootView.findViewById(R.id.whiteusername);
        blackUsername = (TextView) rootView.findViewById(R.id.blackusername);
        whitePlayerImage = (RoundedImageView) rootView.findViewById(R.id.whiteplayerimage);
        blackPlayerImage = (RoundedImageView) rootView.findViewById(R.id.blackplayerimage);
        whiteEloInfo = (LinearLayout) rootView.findViewById(R.id.whiteeloinfo);
        blackEloInfo = (LinearLayout) rootView.findViewById(R.id.blackeloinfo);
        resetBoard = (Button) rootView.findViewById(R.id.resetboard);
        rematchButton = (Button) rootView.findViewById(R.id.rematch);
        timeTaken = (TextView) rootView.findViewById(R.id.timetaken);
        wldLayout = (LinearLayout) rootView.findViewById(R.id.wldlayout);
        aiLevel = (TextView) rootView.findViewById(R.id.ailevel);
        mistakeCount = (TextView) rootView.findViewById(R.id.mistakecount);
        wldTitle = (TextView) rootView.findViewById(R.id.wldtitle);
        buttonsLayout = (LinearLayout) rootView.findViewById(R.id.buttonslayout);
        liveInfoLayout = (LinearLayout) rootView.findViewById(R.id.liveinfolayout);
        gameInfoLayout = (LinearLayout) rootView.findViewById(R.id.gameinfolayout);
        liveTimeTaken = (TextView) rootView.findViewById(R.id.livetimetaken);
        wonCount = (TextView) rootView.findViewById(R.id.woncount);
        drawCount = (TextView) rootView.findViewById(R.id.drawcount);
        lostCount = (TextView) rootView.findViewById(R.id.lostcount);
        analyseView = (LinearLayout) rootView.findViewById(R.id.analyseview);
        playNewGameButton = (Button) rootView.findViewById(R.id.playnewgame);
        liveWhiteName = (TextView) rootView.findViewById(R.id.livewhitename);
        liveBlackName = (TextView) rootView.findViewById(R.id.liveblackname);
        whiteLiveRating = (TextView) rootView.findViewById(R.id.whiteliverating);
        blackLiveRating = (TextView) rootView.findViewById(R.id.blackliverating);
        afterLiveGame = (RelativeLayout) rootView.findViewById(R.id.afterlivegame);
        TextView liveBlackUserComment = (TextView) rootView.findViewById(R.id.usergamecomment);
        TextView gamequalitysubtext = (TextView) rootView.findViewById(R.id.gamequalitysubtext);
        continueButton = (Button) rootView.findViewById(R.id.continuebtn);
        drawView = (LinearLayout) rootView.findViewById(R.id.drawview);
        whiteElo = (TextView) rootView.findViewById(R.id.whiteelo);
        blackElo = (TextView) rootView.findViewById(R.id.blackelo);
        whiteEloChange = (TextView) rootView.findViewById(R.id.whiteelochange);
        blackEloChange = (TextView) rootView.findViewById(R.id.blackelochange);
        favIcon = (ImageView) rootView.findViewById(R.id.favicon);
        favoriteLayout = (LinearLayout) rootView.findViewById(R.id.favoritelayout);
        whiteEloImage = (ImageView) rootView.findViewById(R.id.livewhiteeloimg);
        blackEloImage = (ImageView) rootView.findViewById(R.id.liveblackeloimg);
        LinearLayout gameCounts = (LinearLayout) rootView.findViewById(R.id.gamecountlayout);
        LinearLayout mistakeCounts = (LinearLayout) rootView.findViewById(R.id.mistakecoutlayout);
        View seperator1 = rootView.findViewById(R.id.seperator1);
        View seperator2 = rootView.findViewById(R.id.seperator2);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progressbar);
        questionList = (RecyclerView) rootView.findViewById(R.id.gptquetions);
        chatGptCard = (LinearLayout) rootView.findViewById(R.id.chatgptcard);
        // The progress bar starts hidden.
        progressBar.setVisibility(View.GONE);

        // The card visibility, question list and graph need the views found above and the
        // arguments read in onCreate.
        updateChatGptCard();
        questionList.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        setupAnalysisGraph();

        analyseView.setOnClickListener(this);
        playNewGameButton.setOnClickListener(this);
        analyseButton.setOnClickListener(this);
        rematchButton.setOnClickListener(this);
        favIcon.setOnClickListener(this);
        continueButton.setOnClickListener(this);
        resetBoard.setOnClickListener(this);

        presenter.bindActivity(getContext(), (AppCompatActivity) getActivity());
        setupQuestions();
        // Mode 11 hides the game counts, mistake counts and both separators. Mode 12 hides only
        // the game counts and the first separator. All other modes show all four.
        if (gameOverPojo.mode == 11) {
            seperator1.setVisibility(View.GONE);
            seperator2.setVisibility(View.GONE);
            gameCounts.setVisibility(View.GONE);
            mistakeCounts.setVisibility(View.GONE);
        } else if (gameOverPojo.mode == 12) {
            gameCounts.setVisibility(View.GONE);
            seperator1.setVisibility(View.GONE);
        } else {
            gameCounts.setVisibility(View.VISIBLE);
            mistakeCounts.setVisibility(View.VISIBLE);
            seperator1.setVisibility(View.VISIBLE);
            seperator2.setVisibility(View.VISIBLE);
        }

        // The comment line is a random message resource picked from the sub-result and user
        // result.
        liveBlackUserComment.setText(getString(presenter.pickRandomMessage(gameOverPojo.subResult, gameOverPojo.userResult)));
        // The category returned by the presenter is used as an index into GAME_QUALITY_TEXTS, so
        // it must lie within that array or the lookup throws.
        int qualityIndex = presenter.computeResultCategory(gameOverPojo.userResult, presenter.getGoodMoveRatio(), gameOverPojo.isUserWhite, presenter.hasDecisivePositions());

        gamequalitysubtext.setText(AppConstants.GAME_QUALITY_TEXTS[qualityIndex]);
        // Must run before any star click reaches setStarRating, which writes to these views.
        bindFeedbackViews(rootView);


        // Mode 1 logs the formatted engine level. Mode 16 logs the opponent's user name, so a user
        // playing white logs black's name.
        if (gameOverPojo.mode == 1) {
            logLevelEnd(String.format(AnalyticsParam.eventNameFormat, gameOverPojo.level));

        } else if (gameOverPojo.mode == 16) {

            if (gameOverPojo.isUserWhite) {
                logLevelEnd(gameOverPojo.blackPlayer.userName);
            } else {
                logLevelEnd(gameOverPojo.whitePlayer.userName);
            }
        }


        ErrorLogger.getInstance().appendLog("isAuto reset done = " + app.autoResetDone);

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The presenter finishes the game and the challenge helper is released when the fragment
        // is destroyed.
        presenter.finishGame(getContext());
        challengeHandler.onDestroy(getActivity());
    }

    @Override
    public void onStart() {
        super.onStart();
        // Set first so challenges arriving during the refresh below already open their dialogs.
        isStarted = true;

        presenter.registerReceiver(getActivity());

        challengeHandler.onStart(getActivity());

        challengeHandler.refreshChallenges();

        // Runs on the main thread after 500 ms to stop the board's status LEDs.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                BoardCommand boardCommand = BoardCommand.selectCommandForVersion(MainActivity.defaultLabel);
                boardCommand.sendLedCommand(BoardCommand.LedCommand.stopstatus);
            }
        }, 500);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Cleared before unregistering, so later challenge callbacks only mark an open dialog as
        // cancelled.
        isStarted = false;

        presenter.unregisterReceiver(getContext());
        challengeHandler.onStop();

    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Ratings are filled only for modes 2, 5, 10, 14 and 16 and only when a ratings list was
        // passed. Mode 2 shows the won, lost and draw counts; the other four show "-".
        if ((gameOverPojo.mode == 2 || gameOverPojo.mode == 5 || gameOverPojo.mode == 10 || gameOverPojo.mode == 14 || gameOverPojo.mode == 16) && ratings != null) {
            if (gameOverPojo.mode == 5 || gameOverPojo.mode == 10 || gameOverPojo.mode == 14 || gameOverPojo.mode == 16) {
                wonCount.setText("-");
                lostCount.setText("-");
                drawCount.setText("-");

            } else {
                wonCount.setText(String.valueOf(gameOverPojo.won));
                lostCount.setText(String.valueOf(gameOverPojo.lost));
                drawCount.setText(String.valueOf(gameOverPojo.draw));
            }


            whiteElo.setText(String.valueOf(ratings.get(0)));
            String whiteDiff = String.valueOf(ratingChanges.get(0));
            // Positive changes get a leading "+": 12 shows "+12", -8 stays "-8" and 0 stays "0".
            // The same rule applies to black below.
            if (ratingChanges.get(0) > 0) {
                whiteDiff = "+" + whiteDiff;
            }
            whiteEloChange.setText(whiteDiff);


            String blackDiff = String.valueOf(ratingChanges.get(1));
            if (ratingChanges.get(1) > 0) {
                blackDiff = "+" + blackDiff;
            }

            blackElo.setText(String.valueOf(ratings.get(1)));
            blackEloChange.setText(blackDiff);

        }

    }


    public void bindFeedbackViews(View rootView) {

        // Looks up the rating views and points all star and submit clicks at onClick, from where
        // the presenter handles them.
        ratingStar1 = (ImageView) rootView.findViewById(R.id.star1);
        ratingStar2 = (ImageView) rootView.findViewById(R.id.star2);
        ratingStar3 = (ImageView) rootView.findViewById(R.id.star3);
        ratingStar4 = (ImageView) rootView.findViewById(R.id.star4);
        ratingStar5 = (ImageView) rootView.findViewById(R.id.star5);

        msgAfterRating = (TextView) rootView.findViewById(R.id.msgafterrating);
        submitButton = (Button) rootView.findViewById(R.id.submit);
        feedbackText = (EditText) rootView.findViewById(R.id.textArea_information);

        // The text box and submit button stay hidden until a rating of three or fewer is chosen.
        feedbackText.setVisibility(View.GONE);
        submitButton.setVisibility(View.GONE);

        ratingStar1.setOnClickListener(this);
        ratingStar2.setOnClickListener(this);
        ratingStar3.setOnClickListener(this);
        ratingStar4.setOnClickListener(this);
        ratingStar5.setOnClickListener(this);
        submitButton.setOnClickListener(this);
    }

    private void disableRatingStars() {
        // Once disabled, the stars are not enabled again anywhere here, so the rating is fixed for
        // this screen.
        ratingStar1.setEnabled(false);
        ratingStar2.setEnabled(false);
        ratingStar3.setEnabled(false);
        ratingStar4.setEnabled(false);
        ratingStar5.setEnabled(false);
    }

    @Override
    public void onChallengeDeclined(Challenge challenge) {

    }

    @Override
    public void showDefaultEnd() {

        // The opposite of showEndState's layout: the standard game info and result panel are shown
        // and the live panels are hidden.
        afterLiveGame.setVisibility(View.GONE);
        liveInfoLayout.setVisibility(View.GONE);
        buttonsLayout.setVisibility(View.VISIBLE);
        gameInfoLayout.setVisibility(View.VISIBLE);
        resultViewBack.setVisibility(View.VISIBLE);
    }

    @Override
    public void showRematchFooter() {
    }

    @Override
    public void playNewGame() {

        // The board is sent to its home screen first, then the back stack is cleared.
        BoardCommand boardCommand = BoardCommand.selectCommandForVersion(MainActivity.defaultLabel);
        boardCommand.sendAction(BoardCommand.BoardAction.gohomescreen);

        FragmentManager fm = getActivity().getSupportFragmentManager();
        for (int i = 0; i < fm.getBackStackEntryCount(); i++) {
            fm.popBackStack();
        }

        // During an active call the video call screen opens on the back stack; otherwise the
        // user's online status is set to 1 and the home screen replaces this one.
        // commitAllowingStateLoss lets either commit run after the state is saved, at the risk of
        // losing it on restore.
        if (CallManager.getInstance().inCall) {
            VideoCallFragment videoCallFragment = VideoCallFragment.newInstance(null, null);
            fm.beginTransaction().replace(R.id.content_main, videoCallFragment, "videocall").addToBackStack(null).commitAllowingStateLoss();
        } else {

            OnlineManager.getInstance().updateStatus(currentUser.getPlayerId(), 1);

            fm.beginTransaction().replace(R.id.content_main, HomeFragment.newInstance(false, null), "HomeScreen").commitAllowingStateLoss();

        }

    }

    @Override
    public void stopBoardAnimation() {

        AppUtils.log("resetTheBoard");
        // The reset button stays disabled with a "resetting" label until showPostGameDialog
        // enables it again.
        resetBoard.setEnabled(false);
        resetBoard.setText(R.string.resetting);

    }

    @Override
    public void onFaceToFaceGameSetup(Player selectedPlayer, int color, int ownrating, int timecontrol, boolean mode, boolean isopen, boolean igonrecolor, int usertype, Integer minrating, Integer maxrating, boolean showAnalysis, String gameId, List<String> friends) {


        Player myPlayer = AppUtils.getCurrentPlayer(getContext());

        // The challenge is always built as game type 11 with sub-type 0, whatever the dialog
        // reported. It then takes the dialog's game id before going through launchChallenge.
        int gamesubType = 0;

        Integer gametype = 11;
        ChallengeHelper challengeFactory = ChallengeFactory.getChallengeHandler(gametype, getContext());
        Challenge mychallenge = challengeFactory.createChallenge(myPlayer, selectedPlayer, (AppCompatActivity) getActivity(), color, ownrating, timecontrol, mode, isopen, igonrecolor, gamesubType, minrating, maxrating);
        mychallenge.setChallengeType(gametype);
        mychallenge.setChallengeId(gameId);
        launchChallenge(mychallenge, null);
    }

    void logLevelEnd(String levelName) {

        // Logs a level end event with the level name and the success flag set.
        Bundle bundle = new Bundle();
        bundle.putString(AnalyticsParam.level_name.name(), levelName);
        bundle.putString(AnalyticsParam.success.name(), AnalyticsParam.enabledFlag);
        AnalyticsLogger.Companion.logEvent(AnalyticsParam.level_end.name(), bundle, requireContext());
    }
}
