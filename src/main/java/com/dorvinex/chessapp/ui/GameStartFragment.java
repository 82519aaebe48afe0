/*
 * Shows a short start screen before a game with both players' names and pictures and, when a clock
 * is ready, the starting time; it also switches the board's LEDs off. onCreate takes the GamePlay
 * from the arguments, onCreateView fills the views from it, and onStart posts a delayed message to
 * GameStartHandler. After 1500 ms the handler calls showNextScreen, which opens the one-time
 * how-to-use screen, the game screen, or the home screen when no GamePlay is held. onStop cancels
 * the pending message and onStart posts it again, so each return to the started state waits the
 * full delay once more.
 */
package com.dorvinex.chessapp.ui;

import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.valledor.chess.R;
import com.dorvinex.chessapp.MyApplication;
import com.dorvinex.chessapp.ble.dfu.BleDeviceManager;
import com.dorvinex.chessapp.ble.dfu.BoardUtil;
import com.dorvinex.chessapp.pojo.EngineGamePlay;
import com.dorvinex.chessapp.pojo.GamePlay;
import com.dorvinex.chessapp.pojo.LocalClockConfig;
import com.dorvinex.chessapp.pojo.OnlineGamePlay;
import com.dorvinex.chessapp.ui.boardscreen.BaseBoardFragment;
import com.dorvinex.chessapp.ui.boardscreen.BoardGamePresenter;
import com.dorvinex.chessapp.ui.boardscreen.PlainBoardFragment;
import com.dorvinex.chessapp.ui.howtouseboard.HowToUseBoardFragment;
import com.dorvinex.chessapp.util.AppUtils;
import com.dorvinex.chessapp.util.ChallengeConstants;
import com.dorvinex.chessapp.util.RoundedImageView;
import com.selmetec.ble.commands.BoardCommand;
import com.selmetec.home.HomeFragment;
import com.squareup.picasso.Picasso;

import java.lang.ref.WeakReference;

public class GameStartFragment extends Fragment {

    /**
     * Static, so it is shared by every instance. It is true from onStart until onStop.
     */
    public static boolean isStarted;
    private GameStartHandler handler;
    private GamePlay gamePlay;

    // Moves on to the next screen after the start screen has been shown for a moment
    private static class GameStartHandler extends Handler {
        /**
         * Holds the fragment only weakly, so a message still queued does not keep it alive.
         * handleMessage does nothing once the fragment or its activity is gone.
         */
        private final WeakReference<GameStartFragment> owner;

        public GameStartHandler(GameStartFragment owner) {
            this.owner = new WeakReference<>(owner);
        }

        @Override
        public void handleMessage(Message m) {
            AppUtils.log("GSOF hM");
            GameStartFragment owner = this.owner.get();
            if (owner == null || owner.getActivity() == null) return;
            owner.showNextScreen(owner.getActivity().getSupportFragmentManager());
        }
    }

    /**
     * Returns true only when the stored "boardtype" preference equals "GKS". A missing preference
     * gives false.
     */
    private boolean isGksBoard() {
        SharedPreferences shrPref = PreferenceManager.getDefaultSharedPreferences(getContext());
        String boardtype = shrPref.getString("boardtype", null);
        if (boardtype != null) {
            return boardtype.equals("GKS");
        }
        return false;
    }

    /**
     * Only a PlainBoardFragment receives the history player value; other board fragments get none.
     * The transaction is added to the back stack and committed allowing state loss, so it does not
     * throw when it runs after the activity has saved its state.
     */
    private void showBoardFragment(FragmentManager fragmentManager, GamePlay gamePlay, int historyPlayer) {
        Fragment fragment = BaseBoardFragment.createForGame(gamePlay);
        if (fragment instanceof PlainBoardFragment) {
            fragment.getArguments().putInt("historyplayer", historyPlayer);
        }
        fragmentManager.beginTransaction().addToBackStack("HomeScreen").replace(R.id.content_main, fragment, "NewBoardFragment").commitAllowingStateLoss();
    }

    private void showNextScreen(FragmentManager fragmentManager) {

        // A missing BleDeviceManager instance counts as not connected, so the how-to-use screen is
        // skipped.
        final boolean isConnected = BleDeviceManager.getInstance() != null ? BleDeviceManager.getInstance().isConnected() : false;
        if (shouldShowHowToUse(isConnected)) {
            showHowToUseBoard(fragmentManager);
        } else {
            if (getActivity() != null) {

                final int historyplayer = getArguments().getInt("historyplayer", 0);
                showGameScreen(fragmentManager, gamePlay, historyplayer);
            }
        }
    }

    /**
     * Position challenges always go to the board fragment. Otherwise modes 2, 5 and 14 open the
     * pager, so mode 5 goes to BoardPagerFragment and mode 1 goes to the board fragment. A null
     * GamePlay goes home instead.
     */
    public void showGameScreen(FragmentManager fragmentManager, GamePlay gamePlay, int historyplayer) {
        if (gamePlay == null) {
            showHomeScreen();
            return;
        }
        if (gamePlay.challengesubtype == ChallengeConstants.POSITION_SUBTYPE) {
            showBoardFragment(fragmentManager, gamePlay, historyplayer);
        } else {
            if (gamePlay.mode == 2 || gamePlay.mode == 5 || gamePlay.mode == 14) {
                fragmentManager.beginTransaction().addToBackStack("HomeScreen").replace(R.id.content_main, BoardPagerFragment.newInstance(gamePlay), "boardpagerfragment").commitAllowingStateLoss();
            } else {
                showBoardFragment(fragmentManager, gamePlay, historyplayer);
            }
        }
    }

    /**
     * Queues one pop for each back stack entry counted at the start, then replaces the content
     * with the home screen under the "HomeScreen" tag.
     */
    private void showHomeScreen() {

        final FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        for (int i = 0; i < fragmentManager.getBackStackEntryCount(); i++) {
            fragmentManager.popBackStack();
        }
        fragmentManager.beginTransaction().replace(R.id.content_main, HomeFragment.newInstance(false, null), "HomeScreen").commitAllowingStateLoss();
    }

    /**
     * The GamePlay must be Parcelable, because it travels in the arguments under "gp" next to
     * "historyplayer".
     */
    public static GameStartFragment newInstance(GamePlay gamePlay, int historyPlayer) {
        GameStartFragment gameStartFragment = new GameStartFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable("gp", gamePlay);
        bundle.putInt("historyplayer", historyPlayer);
        gameStartFragment.setArguments(bundle);
        return gameStartFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // GamePlay is read only on a fresh creation. After recreation from saved state it stays
        // null, so onCreateView leaves the views unfilled and showGameScreen falls back to the
        // home screen.
        if (savedInstanceState == null) {

            gamePlay = getArguments().getParcelable("gp");
            AppUtils.log("GSOF onCreate " + gamePlay);
        }
    }

    /**
     * Each side is handled the same way. A null photo URL shows the guest image, the "aiimage"
     * marker shows the built-in AI icon, and any other value is loaded by Picasso with the guest
     * image as placeholder and on error.
     */
    private void loadPlayerImages(RoundedImageView blackPlayerImage, RoundedImageView whitePlayerImage) {
        if (gamePlay.black.photoUrl != null) {
            if (gamePlay.black.photoUrl.equals("aiimage")) {
                blackPlayerImage.setImageResource(R.drawable.ic_play_with_ai_icon);
            } else {
                Uri uri = Uri.parse(gamePlay.black.photoUrl);
                Picasso.with(getActivity()).load(uri).placeholder(R.drawable.ic_guest_profile_image).error(R.drawable.ic_guest_profile_image).into(blackPlayerImage);

            }
        } else {
            blackPlayerImage.setImageResource(R.drawable.ic_guest_profile_image);
        }
        if (gamePlay.white.photoUrl != null) {
            if (gamePlay.white.photoUrl.equals("aiimage")) {
                whitePlayerImage.setImageResource(R.drawable.ic_play_with_ai_icon);
            } else {
                Uri uri = Uri.parse(gamePlay.white.photoUrl);
                Picasso.with(getActivity()).load(uri).placeholder(R.drawable.ic_guest_profile_image).error(R.drawable.ic_guest_profile_image).into(whitePlayerImage);
            }
        } else {
            whitePlayerImage.setImageResource(R.drawable.ic_guest_profile_image);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_game_start, container, false);
        AppUtils.log("GSOF onCreateView");
        final RoundedImageView blackPlayerImage = (RoundedImageView) view.findViewById(R.id.blackPlayerImage);
        final TextView blackPlayerName = (TextView) view.findViewById(R.id.blackPlayerName);

        final RoundedImageView whitePlayerImage = (RoundedImageView) view.findViewById(R.id.whitePlayerImage);
        final TextView whitePlayerName = (TextView) view.findViewById(R.id.whitePlayerName);

        final TextView whitePlayerTime = (TextView) view.findViewById(R.id.whitetime);
        final TextView blackPlayerTime = (TextView) view.findViewById(R.id.blacktime);

        if (gamePlay != null) {
            String whiteName;
            String blackName;

            // In user games the user's own side reads "you" and the opponent's name is formatted.
            // Otherwise both stored display names are shown unchanged.
            if (isUserGame()) {
                if (gamePlay.isUserWhite) {
                    whiteName = getString(R.string.you);
                    blackName = AppUtils.formatDisplayName(gamePlay.black.displayName, false);
                } else {
                    whiteName = AppUtils.formatDisplayName(gamePlay.white.displayName, false);
                    blackName = getString(R.string.you);
                }
            } else {
                whiteName = gamePlay.white.displayName;
                blackName = gamePlay.black.displayName;
            }

            if (gamePlay instanceof OnlineGamePlay || gamePlay instanceof EngineGamePlay) {
                // Engine games keep their clock on the GamePlay and online games keep it on the
                // challenge. Other GamePlay types show no time.
                LocalClockConfig clockObj = gamePlay instanceof EngineGamePlay ? ((EngineGamePlay) gamePlay).clockConfig : ((OnlineGamePlay) gamePlay).challenge.clockConfig;
                // The same base time is written for both sides, and only when clockReady is 1.
                // Otherwise the time views keep their layout text.
                if (clockObj != null && clockObj.clockReady == 1) {
                    String elapsedTime;
                    elapsedTime = BoardGamePresenter.formatElapsedTime(clockObj.basetime);
                    whitePlayerTime.setText(elapsedTime);
                    blackPlayerTime.setText(elapsedTime);
                }
            }

            whitePlayerName.setText(whiteName);
            blackPlayerName.setText(blackName);
            loadPlayerImages(blackPlayerImage, whitePlayerImage);

            ((MyApplication) getActivity().getApplication()).gameStartActive = false;
        }

        // The LED-off command is sent even when no GamePlay is held.
        BoardCommand mCommand = BoardCommand.selectCommandForVersion(MainActivity.defaultLabel);
        mCommand.send(BoardCommand.LedCommand.playledoff);

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The handler is created once and reused whenever the fragment starts again.
        if (handler == null) {
            handler = new GameStartHandler(this);
        }
        scheduleHandler();
        isStarted = true;
        AppUtils.log("GSOF onStart");

    }

    /**
     * Modes 1, 2, 5, 9 and 14 count as games the user plays. They decide whether "you" replaces a
     * player name.
     */
    private boolean isUserGame() {
        AppUtils.log("game play = " + gamePlay.toString());
        return (gamePlay.mode == 1 ||
                gamePlay.mode == 5 ||
                gamePlay.mode == 2 ||
                gamePlay.mode == 14 ||
                gamePlay.mode == 9);
    }

    // The how-to-use screen is shown once, only for a connected board that needs it
    private boolean shouldShowHowToUse(boolean isConnected) {
        // Boards accepted by BoardUtil.isSwapNeoOrSelmeTecPro never get the screen, and neither do
        // modes 6, 7 and 8. Any other mode on a connected board gets it while the
        // "ishowtoplaydialogshown" preference is still false.
        boolean showdialog = false;

        if (isConnected) {

            if (BoardUtil.isSwapNeoOrSelmeTecPro(BleDeviceManager.getInstance().connectedDevice)) {
                showdialog = false;
            } else {
                boolean isReset = AppUtils.getBooleanPref(getContext(), "ishowtoplaydialogshown", false);
                if (!isReset && isConnected && gamePlay != null) {
                    switch (gamePlay.mode) {
                        case 7:
                        case 6:
                        case 8:
                            break;
                        default:
                            showdialog = true;
                    }
                }
            }
        }
        return showdialog;

    }

    @Override
    public void onStop() {
        super.onStop();
        // Drops the delayed message if the fragment stops within the 1500 ms, so no screen change
        // happens while it is stopped.
        handler.removeMessages(0);
        isStarted = false;
        AppUtils.log("GSOF onStop");
    }

    private void scheduleHandler() {
        // Message what is 0, matching the removeMessages(0) call in onStop.
        this.handler.sendEmptyMessageDelayed(0, 1500);
    }

    private void showHowToUseBoard(FragmentManager fragmentManager) {
        // The flag is set before navigating, so later starts skip this screen. This replacement is
        // not added to the back stack, unlike the game screens.
        AppUtils.putBoolean("ishowtoplaydialogshown", true, getContext());
        final int historyplayer = getArguments().getInt("historyplayer", 0);
        fragmentManager.beginTransaction().replace(R.id.content_main, HowToUseBoardFragment.newInstance(gamePlay, historyplayer, isGksBoard())).commitAllowingStateLoss();
    }
}
