/*
 * Holds the engine game settings and turns them into screen updates, saved preferences and the
 * game to play. handleClick maps each tapped view id to a SettingsView call, or for the time boxes
 * to new clock indices followed by a redraw of the highlights. loadSettings restores side, auto
 * mode, level and game clock from default preferences, and saveSettings writes them back with the
 * clock indices. buildGamePlay then pairs the user with the engine and, with the clock on, adds a
 * time control built from selectedClock, incrementIndex and perMove.
 */
package com.selmetec.gamesetting;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;

import com.valledor.chess.R;
import com.dorvinex.chessapp.ble.dfu.BleDeviceManager;
import com.dorvinex.chessapp.ble.dfu.FirmwareUtils;
import com.dorvinex.chessapp.pojo.EngineGamePlay;
import com.dorvinex.chessapp.pojo.LocalClockConfig;
import com.dorvinex.chessapp.pojo.LocalPlayer;
import com.dorvinex.chessapp.ui.OnlineChallengeCreator;
import com.dorvinex.chessapp.util.AppUtils;
import com.dorvinex.chessmoves.model.Player;
import com.dorvinex.common.util.PrefsUtil;

/**
 * Logic of the engine game settings screen: side, level or auto, game clock and time control. The
 * choices are kept in default preferences; the screen draws what SettingsView is told.
 * Per game, selectedClock indexes EngineGameSettingFragment.clockMinuteOptions and incrementIndex
 * indexes incrementSecondOptions. Per move, selectedClock indexes PER_MOVE_SECONDS.
 */
public class EngineSettingsController {

    /** Blitz boxes: 5 minutes with the increments at these indices of incrementSecondOptions. */
    private static final int[] BLITZ_INCREMENT_INDEX = {4, 0, 1};
    /**
     * Seconds per move for the six other boxes in per-move mode; index i belongs to box i+1.
     */
    private static final int[] PER_MOVE_SECONDS = {15, 30, 45, 60, 120, 180};
    /**
     * Box ids in screen order; the position of a tapped id is the index used for the clock choice.
     */
    private static final int[] BLITZ_BOXES = {R.id.blitzbox1, R.id.blitzbox2, R.id.blitzbox3};
    private static final int[] OTHER_BOXES = {R.id.otherbox1, R.id.otherbox2, R.id.otherbox3,
            R.id.otherbox4, R.id.otherbox5, R.id.otherbox6};

    /**
     * Per game, 0 is the blitz row and 1 to 6 are the six other boxes. Per move, 0 to 5 are the
     * six boxes.
     */
    public int selectedClock;
    public int incrementIndex;
    public boolean perMove;

    private final Context context;
    private final SettingsView view;
    private boolean gameClock;
    private boolean autoMode;
    private boolean blackSide;

    public interface SettingsView {
        void selectBlackSide();

        void selectWhiteSide();

        void toggleCustomPanel();

        void toggleBulletRows();

        void toggleBlitzRows();

        void toggleOtherRows();

        void showBulletTimes(int[] times, int[] increments);

        void showBlitzTimes(int[] times, int[] increments);

        void showCustomTimes(int[] times, int[] increments);

        void highlightBulletBox(int index);

        void highlightBlitzBox(int index);

        void highlightOtherBox(int index);

        void applyGameClockMode(boolean enabled, int[] times, int[] increments);

        void choosePosition();

        void showLevelDialog();

        void setLevel(int level);

        void showHelpDialog();

        void saveAndSubmit();

        void onRequestAutoToggle(boolean autoMode);

        void setAutoRadioChecked(boolean autoMode);

        void setGameClockChecked(boolean checked);

        void onGameClockToggled();

        int getCustomMinutes();

        int getCustomSeconds();
    }

    public EngineSettingsController(Context context, SettingsView view) {
        this.context = context;
        this.view = view;
    }

    public int[] getBaseMinutes() {
        return EngineGameSettingFragment.clockMinuteOptions;
    }

    public void handleClick(View v) {
        int id = v.getId();
        if (id == R.id.select_white || id == R.id.select_black) {
            blackSide = id == R.id.select_black;
            if (blackSide) {
                view.selectBlackSide();
            } else {
                view.selectWhiteSide();
            }
        } else if (id == R.id.gameclock) {
            // The controller only forwards the tap; gameClock itself changes through setGameClock.
            view.onGameClockToggled();
        } else if (id == R.id.playgame) {
            // A board that cannot take the game commands is asked to update first.
            if (FirmwareUtils.isUpdateRequired(BleDeviceManager.getInstance().firmwareVersion)) {
                view.showHelpDialog();
            } else {
                view.saveAndSubmit();
            }
        } else if (id == R.id.levelbutton) {
            view.showLevelDialog();
        } else if (id == R.id.auto || id == R.id.manualradio) {
            // Both radio buttons land here, and autoMode is true only for the auto one.
            autoMode = id == R.id.auto;
            view.onRequestAutoToggle(autoMode);
        } else if (id == R.id.choosebtn) {
            view.choosePosition();
        } else if (id == R.id.customrow) {
            view.toggleCustomPanel();
        } else if (id == R.id.blitzrow) {
            view.toggleBlitzRows();
        } else if (id == R.id.otherrow) {
            view.toggleOtherRows();
        } else {
            // Any other id is checked against the time boxes. An id that matches none still
            // redraws the highlights unchanged.
            for (int i = 0; i < BLITZ_BOXES.length; i++) {
                if (id == BLITZ_BOXES[i]) {
                    // Example: the second blitz box (i = 1) sets selectedClock 0 and
                    // incrementIndex 0, and the first blitz box sets index 4.
                    selectedClock = 0;
                    incrementIndex = BLITZ_INCREMENT_INDEX[i];
                }
            }
            for (int i = 0; i < OTHER_BOXES.length; i++) {
                if (id == OTHER_BOXES[i]) {
                    // Example: per game, the first other box (i = 0) gives selectedClock 1 and
                    // incrementIndex 4. Per move, it gives selectedClock 0 and keeps the increment
                    // index.
                    selectedClock = perMove ? i : i + 1;
                    incrementIndex = perMove ? incrementIndex : 4;
                }
            }
            highlightBoxes();
        }
    }

    /**
     * Only stores the flag, which saveSettings writes and loadSettings restores.
     */
    public void setGameClock(boolean on) {
        gameClock = on;
    }

    /** Swap boards: the per-move switch redraws the time boxes for the new mode. */
    public void setPerMove(boolean perMove) {
        this.perMove = perMove;
        // Per move, an increment index above 3, such as the 4 the per-game boxes set, is reset to
        // 0. Per game the index is left as it is.
        if (perMove && incrementIndex > 3) {
            incrementIndex = 0;
        }
        // The six other boxes get the times of the new mode, with all-zero increments.
        view.applyGameClockMode(perMove, getOtherTimes(), new int[6]);
        highlightBoxes();
    }

    public void saveSettings(int level, boolean perMove) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        // sqfselectedclock and sqfbaseposition hold the two clock indices, and the other keys hold
        // the plain choices. perMove is taken from the argument, not the field.
        editor.putInt("sqfselectedclock", selectedClock);
        editor.putInt("sqfbaseposition", incrementIndex);
        editor.putBoolean("sqfispermove", perMove);
        editor.putInt("sqfenginelevel", level);
        editor.putBoolean("sqfgameclock", gameClock);
        editor.putBoolean("sqfautoai", autoMode);
        editor.putBoolean("sqfblackside", blackSide);
        PrefsUtil.apply(editor);
    }

    /** Puts the saved choices back on the screen. */
    public void loadSettings() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // With nothing saved the defaults are per game, clock off, manual mode, white and level 1.
        perMove = prefs.getBoolean("sqfispermove", false);
        gameClock = prefs.getBoolean("sqfgameclock", false);
        autoMode = prefs.getBoolean("sqfautoai", false);
        blackSide = prefs.getBoolean("sqfblackside", false);
        if (blackSide) {
            view.selectBlackSide();
        } else {
            view.selectWhiteSide();
        }
        view.setAutoRadioChecked(autoMode);
        view.setLevel(prefs.getInt("sqfenginelevel", 1));
        // The blitz row always shows 5 minutes with 0, 5 and 10 seconds. The other boxes show the
        // times for the restored mode.
        view.showBlitzTimes(new int[]{5, 5, 5}, new int[]{0, 5, 10});
        view.showCustomTimes(getOtherTimes(), new int[6]);
        highlightBoxes();
        view.setGameClockChecked(gameClock);
    }

    /**
     * The user plays the chosen side against the engine, whose difficulty is the level (1000 in
     * auto mode). The start position (pgn, name, title) comes from the previous game play.
     */
    public EngineGamePlay buildGamePlay(int level, boolean auto, boolean black, boolean clockOn,
                                        boolean perMove, EngineGamePlay previous) {
        // The arguments overwrite the stored choices, so a later saveSettings writes what was
        // played.
        autoMode = auto;
        blackSide = black;
        gameClock = clockOn;
        this.perMove = perMove;

        EngineGamePlay gamePlay = new EngineGamePlay();
        if (previous != null) {
            gamePlay.name = previous.name;
            gamePlay.title = previous.title;
            gamePlay.pgn = previous.pgn;
        }
        gamePlay.mode = 1;
        // its own id, as a face-to-face game has: the game-over screen sends it to the backend
        gamePlay.challengeId = OnlineChallengeCreator.generateId();
        gamePlay.isAutoAi = auto;
        gamePlay.isUserWhite = !black;

        LocalPlayer engine = new LocalPlayer();
        engine.userType = 0;
        // Example: level 5 gives the engine difficulty 5 in manual mode and 1000 in auto mode.
        engine.difficulty = auto ? 1000 : level;
        engine.userName = context.getString(R.string.selmetec_username);
        engine.displayName = context.getString(R.string.app_name);
        engine.photoUrl = "aiimage";

        LocalPlayer user = new LocalPlayer();
        Player player = AppUtils.getCurrentPlayer(context);
        if (player != null) {
            user.playerId = player.getPlayerId();
            user.displayName = player.getDisplayName();
            user.userName = player.getUserName();
            user.photoUrl = player.getPhotoUrl();
            user.country = player.getCountry();
            user.elo = player.getElo() != null ? player.getElo() : 0;
        }
        user.userType = 1;
        // 1 while BleDeviceManager reports a connection at build time, else 0.
        user.isWithSqf = BleDeviceManager.getInstance().isConnected() ? 1 : 0;

        // Playing black puts the engine on white, and the other way round.
        gamePlay.white = black ? engine : user;
        gamePlay.black = black ? user : engine;
        // With the clock off, no clock config is set at all.
        if (clockOn) {
            gamePlay.clockConfig = buildClock();
        }
        return gamePlay;
    }

    /**
     * The chosen time control in ms: the per-move seconds, or per game the custom minutes (given in
     * seconds) and seconds as base and increment when entered on the screen, else the chosen
     * minutes and increment.
     */
    private LocalClockConfig buildClock() {
        LocalClockConfig clock = new LocalClockConfig();
        clock.clockReady = 1;
        clock.clockType = perMove ? 1 : 0;
        if (perMove) {
            // the per-game base list is longer: its last index has no per-move box
            clock.basetime = PER_MOVE_SECONDS[Math.min(selectedClock, PER_MOVE_SECONDS.length - 1)] * 1000L;
        } else if (view != null && view.getCustomMinutes() > 0) {
            // Custom entry wins over the chosen boxes once its minutes value is above 0. Example:
            // 300 gives a base of 300000 ms, and 20 custom seconds give an increment of 20000 ms.
            clock.basetime = view.getCustomMinutes() * 1000L;
            clock.increment = view.getCustomSeconds() * 1000L;
        } else {
            // Otherwise minutes are turned into ms by multiplying by 60000, so a base of 10
            // minutes gives 600000 ms.
            clock.basetime = getBaseMinutes()[selectedClock] * 60000L;
            clock.increment = EngineGameSettingFragment.incrementSecondOptions[incrementIndex] * 1000L;
        }
        return clock;
    }

    private int[] getOtherTimes() {
        return perMove ? PER_MOVE_SECONDS : EngineGameSettingFragment.blitzMinuteOptions;
    }

    private void highlightBoxes() {
        int blitzBox = -1;
        for (int i = 0; i < BLITZ_INCREMENT_INDEX.length; i++) {
            // A blitz box is lit only per game, with selectedClock 0 and an increment index listed
            // in BLITZ_INCREMENT_INDEX; otherwise -1 is passed.
            if (!perMove && selectedClock == 0 && incrementIndex == BLITZ_INCREMENT_INDEX[i]) {
                blitzBox = i;
            }
        }
        view.highlightBlitzBox(blitzBox);
        // Per game, the other box index is selectedClock - 1, so a blitz choice (0) passes -1.
        // Example: selectedClock 3 lights box index 2.
        view.highlightOtherBox(perMove ? selectedClock : selectedClock - 1);
    }
}
