/*
 * Builds the settings screen for a game against the engine: side, level, auto or manual
 * difficulty, clock on or off, per-game or per-move timing, and a time control picked from
 * category boxes, custom fields or spinners. The fragment is the SettingsView of an
 * EngineSettingsController. Its click and radio listeners forward to the controller, which calls
 * back into the view methods here to fill and highlight boxes and to open or close panels. Saved
 * preferences seed the controller's clock index, increment index and per-move flag in
 * onCreateView, and loadSettings runs in onStart. On submit the controller builds an
 * EngineGamePlay, which either goes to a board position setup dialog (SwapNeo or SelmeTecPro
 * boards) or straight to GameStartFragment, and the analytics values gathered along the way are
 * sent once in onDestroy.
 */
package com.selmetec.gamesetting;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.valledor.chess.R;
import com.dorvinex.chessapp.ble.dfu.BleDeviceManager;
import com.dorvinex.chessapp.ble.dfu.BoardUtil;
import com.dorvinex.chessapp.pojo.EngineGamePlay;
import com.dorvinex.chessapp.ui.GameStartFragment;
import com.dorvinex.chessapp.ui.MainActivity;
import com.dorvinex.chessapp.ui.SelectEngineLevelDialog;
import com.dorvinex.chessapp.util.AppUtils;
import com.dorvinex.common.controller.PgnParser;
import com.selmetec.ScreenName;
import com.selmetec.SpinnerAdapter;
import com.selmetec.analytics.AnalyticsLogger;
import com.selmetec.analytics.AnalyticsParam;
import com.selmetec.ble.commands.BoardCommand;
import com.selmetec.boardview.ActualBoardSetupScreen;
import com.selmetec.positionsetup.SetUpPositionOnBoard;
import com.selmetec.squareoffpro.SelmeTecProHelper;

import info.hoang8f.android.segmented.SegmentedGroup;

import java.util.HashMap;

import no.nordicsemi.android.support.v18.scanner.ScanResult;

public class EngineGameSettingFragment extends Fragment implements
        EngineSettingsController.SettingsView, View.OnClickListener, RadioGroup.OnCheckedChangeListener {

    public static final int[] clockMinuteOptions = new int[]{5, 10, 15, 20, 30, 45, 60};
    public static final int[] blitzMinuteOptions = new int[]{10, 15, 20, 30, 45, 60};
    /**
     * Per-game increment choices in seconds, in spinner order, so spinner position i shows
     * incrementSecondOptions[i]; the last entry is 0, so position 4 stands for no increment.
     */
    public static final int[] incrementSecondOptions = new int[]{5, 10, 15, 45, 0};
    /**
     * Per-move choices in seconds; with only four entries the valid spinner positions are 0 to 3,
     * which is why switching to per-move resets a larger incrementIndex to 0.
     */
    public static final int[] perMoveIncrementOptions = new int[]{45, 60, 120, 180};

    RadioButton autoRadio ;
    RadioButton manualRadio ;

    CheckBox gameClockCheckBox;
    LinearLayout blackLayout, whiteLayout;
    TextView autoMessage;
    LinearLayout dropClockLayout, swapClockLayout;
    LinearLayout bulletBoxLayout,blitzBoxLayout,otherBoxLayout;
    LinearLayout customMinLayout,customSecLayout,customClockLayout,customPanel;

    Button chooseButton,playButton,levelButton;
    TextView postTitle;
    /**
     * Each array holds the six boxes of one category in display order, so the highlight methods
     * can ring a single box by its index.
     */
    private TextView[] bulletBoxViews, blitzBoxViews,otherBoxViews;
    private ImageView bulletImage,blitzImage,otherImage,customIcon;
    /**
     * Collects analytics values keyed by name; logEvent overwrites an existing key, so only the
     * last value per key is sent by sendEvent in onDestroy.
     */
    private HashMap<String, Object> analyticsParams = new HashMap<>();
    private RelativeLayout setTime;
    ImageView bulletIcon, blitzIcon, otherIcon;
    RelativeLayout blitzRow,otherRow,customRow;

    private TextView bulletBox1, bulletBox2, bulletBox3,
            bulletBox4, bulletBox5, bulletBox6;

    private TextView otherBox1, otherBox2, otherBox3,
            otherBox4, otherBox5, otherBox6;
    private TextView blitzBox1, blitzBox2, blitzBox3, blitzBox4,
            blitzBox5, blitzBox6;


    private EditText customMinInput,customSecInput;
    private Spinner incrementSpinner, baseSpinner;

    /**
     * Taken from the arguments; onCreateView reads its name directly, so a gamePlay is expected to
     * be supplied. saveAndSubmit replaces it with the controller's built result.
     */
    private EngineGamePlay gamePlay;

    /**
     * Engine level as last set by setLevel or onActivityResult, 0 until then; it goes into
     * buildGamePlay, saveSettings and the non-auto analytics event name.
     */
    private int level;

    /**
     * Holds the gameplay passed to openPositionSetup so the setup dialog's callback starts the
     * game with it rather than with the callback's own argument.
     */
    private EngineGamePlay setupGamePlay;

    SegmentedGroup mode;

    private EngineSettingsController controller;
    private boolean showTitle;
    private boolean shareGame;
    /**
     * Decides the unit formatTime prints, which increment table the spinner offers and whether
     * showCustomTimes shows the custom clock fields.
     */
    private boolean perMoveMode;
    private boolean swapIntroShown;
    /**
     * Side passed to buildGamePlay; true after selectBlackSide, false after selectWhiteSide.
     */
    private boolean blackSelected;

    private Boolean autoStyleFlag;

    private View rootView;

    /**
     * Set by newInstance or lazily resolved in choosePosition; not kept across recreation.
     */
    private PositionListener positionListener;


    /**
     * The listener is kept only in a field, not in the Bundle. A fragment the system recreates
     * from its arguments takes its parent fragment or activity as listener in choosePosition.
     */
    public static EngineGameSettingFragment newInstance(
            PositionListener positionListener, boolean isComputerShare,
            EngineGamePlay gamePlay,boolean showTitle) {

        EngineGameSettingFragment startGameFrag = new EngineGameSettingFragment();
        startGameFrag.positionListener = positionListener;
        Bundle argument = new Bundle();
        // These keys must match the ones read back in onCreate.
        argument.putBoolean("issharegame", isComputerShare);
        argument.putParcelable("gamePlay", gamePlay);
        argument.putBoolean("showtitle",showTitle);
        startGameFrag.setArguments(argument);
        return startGameFrag;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments the flags stay false and gamePlay stays null.
        if (getArguments() != null) {
            shareGame = getArguments().getBoolean("issharegame");
            gamePlay = getArguments().getParcelable("gamePlay");
            showTitle = getArguments().getBoolean("showtitle");
        }
        // The controller gets this fragment as its view; the view methods it calls touch fields
        // assigned in onCreateView, so they rely on the view having been created.
        controller = new EngineSettingsController(getContext(), this);
        AppUtils.trackScreen(getActivity(), ScreenName.engine_setting.name(), "EngineGameSettingFragment");

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        rootView = inflater.inflate(R.layout.layout_gamesetting_screen, container, false);

        whiteLayout = (LinearLayout) rootView.findViewById(R.id.select_white);
        blackLayout = (LinearLayout) rootView.findViewById(R.id.select_black);
        gameClockCheckBox = (CheckBox) rootView.findViewById(R.id.gameclock);
        dropClockLayout = (LinearLayout) rootView.findViewById(R.id.dropclocklayout);
        swapClockLayout = (LinearLayout) rootView.findViewById(R.id.swapclocklayout);

        mode = rootView.findViewById(R.id.segmentedgroup);

        setTime = rootView.findViewById(R.id.settime);
        bulletIcon = (ImageView) rootView.findViewById(R.id.bulletimg);
        blitzIcon = (ImageView) rootView.findViewById(R.id.blitzimg);
        otherIcon = (ImageView) rootView.findViewById(R.id.otherimg);

        levelButton = rootView.findViewById(R.id.levelbutton);
        chooseButton = (Button)rootView.findViewById(R.id.choosebtn);
        playButton = (Button)rootView.findViewById(R.id.playgame);
        autoRadio = (RadioButton) rootView.findViewById(R.id.auto);
        manualRadio = rootView.findViewById(R.id.manualradio);

        bulletBoxLayout  = rootView.findViewById(R.id.bulletboxes);
        blitzBoxLayout = rootView.findViewById(R.id.blitzboxes);
        otherBoxLayout = rootView.findViewById(R.id.otherboxes);

        autoMessage = rootView.findViewById(R.id.automsg);

        customMinLayout = rootView.findViewById(R.id.customminview);
        customSecLayout = rootView.findViewById(R.id.customsecview);
        customClockLayout = rootView.findViewById(R.id.customclockview);

        customPanel = rootView.findViewById(R.id.customview);
        customRow = rootView.findViewById(R.id.customrow);
        customIcon = rootView.findViewById(R.id.customgoicon);
        // The custom panel starts collapsed; toggleCustomPanel opens it and turns customIcon by 90
        // degrees.
        customPanel.setVisibility(View.GONE);

        customRow.setOnClickListener(this);

        incrementSpinner = rootView.findViewById(R.id.incrementspinner);
        postTitle = rootView.findViewById(R.id.postitle);

        ImageView backButton = rootView.findViewById(R.id.backbtn);
        backButton.setOnClickListener(this);

        RelativeLayout titleLayout = rootView.findViewById(R.id.relativeLayout);

        // bindViews assigns blitzRow and otherRow, so it must run before their click listeners are
        // set below.
        bindViews(rootView);

        if (showTitle) {
            titleLayout.setVisibility(View.VISIBLE);
        } else {
            titleLayout.setVisibility(View.GONE);
        }

        blitzRow.setOnClickListener(this);
        otherRow.setOnClickListener(this);
        bulletBoxLayout.setOnClickListener(this);
        blitzBoxLayout.setOnClickListener(this);
        otherBoxLayout.setOnClickListener(this);

        mode.setTintColor(Color.BLACK);

        chooseButton.setOnClickListener(this);
        whiteLayout.setOnClickListener(this);
        blackLayout.setOnClickListener(this);
        gameClockCheckBox.setOnClickListener(this);
        playButton.setOnClickListener(this);
        levelButton.setOnClickListener(this);
        autoRadio.setOnClickListener(this);
        manualRadio.setOnClickListener(this);

        // The listener is attached before mode.check below, so that call runs onCheckedChanged
        // whenever it changes the selected button, applying the saved mode.
        mode.setOnCheckedChangeListener(this);
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        swapIntroShown = sharedPreferences.getBoolean("swapneointro",false);

        // Saved preferences with defaults 0, 0 and false; they must be in the controller before
        // the spinners are built so those open on the saved positions.
        controller.selectedClock = sharedPreferences.getInt("sqfselectedclock",0);
        controller.incrementIndex = sharedPreferences.getInt("sqfbaseposition",0);
        perMoveMode = sharedPreferences.getBoolean("sqfispermove",false);

        int checked = perMoveMode ? R.id.permove_button : R.id.pergame_button;

        // Shows exactly one of the swap and drop clock layouts according to the board firmware.
        updateClockSwapVisibility();

        mode.check(checked);

        // Built after perMoveMode and incrementIndex are restored, so the increment spinner offers
        // the matching table and selection.
        setupIncrementSpinner();
        setupBaseSpinner(rootView);

        // When the gameplay carries a name, the choose button shows it and the title switches to
        // the select position text.
        if(gamePlay.name != null) {
            chooseButton.setText(gamePlay.name);
            postTitle.setText(R.string.select_position);
        }

        return rootView;
    }

    private void openPositionSetup(String customFen, EngineGamePlay engineGamePlay) {
        // Stored before the dialog opens because the completion callback reads this field.
        setupGamePlay = engineGamePlay;
        // Only a Square Off Pro without DFU support gets the position pushed here. The standard
        // start FEN uses a fixed raw command; any other FEN goes through SelmeTecProHelper.toFen.
        if (BoardUtil.isSelmeTecPro(BleDeviceManager.getInstance().connectedDevice) && !BoardUtil.isDfuSupported()) {
            if (customFen.equals("rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1")) {
                BoardCommand.selectCommandForVersion(MainActivity.defaultLabel).sendRaw("14#1*");
            }else {
                String command = SelmeTecProHelper.getInstance().toFen(customFen);
                BoardCommand.selectCommandForVersion(MainActivity.defaultLabel).sendRaw(command);
            }
        }
        // The setup dialog gets the FEN; when it reports completion the callback replaces
        // content_main with GameStartFragment, checking getActivity in case the fragment has been
        // detached by then.
        ActualBoardSetupScreen setupScreen = ActualBoardSetupScreen.newInstance(customFen, new SetUpPositionOnBoard.IGamesettingDone() {
            @Override
            public void onStartGame(EngineGamePlay engineGamePlay, String selectedFen) {
                if (getActivity() != null) {
                    GameStartFragment gameStartFragment = GameStartFragment.newInstance(setupGamePlay, 0);
                    getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.content_main, gameStartFragment, "NewBoardFragment").commit();
                }
            }
        });
        // Shown with the child fragment manager so the dialog is tied to this fragment.
        setupScreen.show(getChildFragmentManager(), "dialog");
    }

    /**
     * Records screen_status as open in the analytics map and gives the play button the blue
     * background, white text and lets_play label.
     */
    private void styleStartButton(Boolean auto) {
        logEvent("screen_status", "open");

        playButton.setBackgroundResource(R.drawable.blue_button_onclick);
        playButton.setTextColor(getResources().getColor(R.color.white));
        playButton.setText(R.string.lets_play);
    }

    /**
     * Passing true hides the setTime row and false shows it; the increment spinner is then rebuilt
     * so its entries match perMoveMode, which callers set before calling.
     */
    private void setTimeRowVisible(boolean visible){
        if(visible){
            setTime.setVisibility(View.GONE);
        }else {
            setTime.setVisibility(View.VISIBLE);
        }

        setupIncrementSpinner();
    }

    private void bindViews(View containerView) {
        RelativeLayout bulletRow = (RelativeLayout) containerView.findViewById(R.id.bulletrow);
        blitzRow = (RelativeLayout)containerView.findViewById(R.id.blitzrow);
        otherRow = (RelativeLayout)containerView.findViewById(R.id.otherrow);

        bulletBox1 = (TextView) containerView.findViewById(R.id.bulletbox1);
        bulletBox2 = (TextView) containerView.findViewById(R.id.bulletbox2);
        bulletBox3 = (TextView) containerView.findViewById(R.id.bulletbox3);
        bulletBox4 = (TextView) containerView.findViewById(R.id.bulletbox4);
        bulletBox5 = (TextView) containerView.findViewById(R.id.bulletbox5);
        bulletBox6 = (TextView) containerView.findViewById(R.id.bulletbox6);
        blitzBox1 = (TextView) containerView.findViewById(R.id.blitzbox1);
        blitzBox2 = (TextView) containerView.findViewById(R.id.blitzbox2);
        blitzBox3 = (TextView) containerView.findViewById(R.id.blitzbox3);
        blitzBox4 = (TextView) containerView.findViewById(R.id.blitzbox4);
        blitzBox5 = (TextView) containerView.findViewById(R.id.blitzbox5);
        blitzBox6 = (TextView) containerView.findViewById(R.id.blitzbox6);
        otherBox1 = (TextView)containerView.findViewById(R.id.otherbox1);
        otherBox2 = (TextView)containerView.findViewById(R.id.otherbox2);
        otherBox3 = (TextView)containerView.findViewById(R.id.otherbox3);
        otherBox4 = (TextView)containerView.findViewById(R.id.otherbox4);
        otherBox5 = (TextView)containerView.findViewById(R.id.otherbox5) ;
        otherBox6 = (TextView)containerView.findViewById(R.id.otherbox6) ;

        bulletImage = (ImageView)containerView.findViewById(R.id.bulletimg);
        blitzImage = (ImageView)containerView.findViewById(R.id.blitzimg);
        otherImage = (ImageView)containerView.findViewById(R.id.otherimg);

        customClockLayout = containerView.findViewById(R.id.customclockview);
        customMinInput = containerView.findViewById(R.id.custommin);
        customSecInput = containerView.findViewById(R.id.customsec);

        bulletBoxViews = new TextView[]{bulletBox1, bulletBox2, bulletBox3, bulletBox4,
                bulletBox5, bulletBox6};
        blitzBoxViews = new TextView[]{blitzBox1, blitzBox2, blitzBox3,
                blitzBox4, blitzBox5, blitzBox6};
        otherBoxViews = new TextView[]{otherBox1,otherBox2,otherBox3,otherBox4,otherBox5,otherBox6};


        bulletBox1.setOnClickListener(this);
        bulletBox2.setOnClickListener(this);
        bulletBox3.setOnClickListener(this);
        bulletBox4.setOnClickListener(this);
        bulletBox5.setOnClickListener(this);
        bulletBox6.setOnClickListener(this);

        blitzBox1.setOnClickListener(this);
        blitzBox2.setOnClickListener(this);
        blitzBox3.setOnClickListener(this);
        blitzBox4.setOnClickListener(this);
        blitzBox5.setOnClickListener(this);
        blitzBox6.setOnClickListener(this);

        otherBox1.setOnClickListener(this);
        otherBox2.setOnClickListener(this);
        otherBox3.setOnClickListener(this);
        otherBox4.setOnClickListener(this);
        otherBox5.setOnClickListener(this);
        otherBox6.setOnClickListener(this);

        // Rings box 0 of each category as the initial choice; this needs the three arrays built
        // above.
        highlightBlitzBox(0);
        highlightBulletBox(0);
        highlightOtherBox(0);

        // The bullet row header is hidden on this screen, though its boxes can still be toggled by
        // the controller.
        bulletRow.setVisibility(View.GONE);
    }

    /**
     * Makes the custom clock fields visible and shows the swap clock layout on swap firmware,
     * otherwise the drop clock layout, so one of the two is visible at a time.
     */
    private void updateClockSwapVisibility() {
            customClockLayout.setVisibility(View.VISIBLE);
            if(BoardUtil.isSwapBoardFirmware(BleDeviceManager.getInstance().connectedDevice,MainActivity.defaultLabel)) {
                swapClockLayout.setVisibility(View.VISIBLE);
                dropClockLayout.setVisibility(View.GONE);
            }else {
                swapClockLayout.setVisibility(View.GONE);
                dropClockLayout.setVisibility(View.VISIBLE);
            }
    }

    /**
     * Records black for buildGamePlay; background resource 0 clears black's drawable while white
     * gets the blue rounded rectangle.
     */
    @Override
    public void selectBlackSide() {
        blackSelected = true;
        blackLayout.setBackgroundResource(0);
        whiteLayout.setBackgroundResource(R.drawable.blue_rounded_rectangle_20);
    }

    @Override
    public void selectWhiteSide() {
        // Records white for buildGamePlay; white's drawable is cleared and black gets the blue
        // rounded rectangle.
        blackSelected = false;
        whiteLayout.setBackgroundResource(0);
        blackLayout.setBackgroundResource(R.drawable.blue_rounded_rectangle_20);

    }

    @Override
    public void toggleCustomPanel(){
        if(customPanel.getVisibility() == View.VISIBLE){
            customPanel.setVisibility(View.GONE);
            customIcon.setRotation(0);
        }else if (customPanel.getVisibility() == View.GONE){
            customPanel.setVisibility(View.VISIBLE);
            customIcon.setRotation(90);
        }
    }

    @Override
    public void toggleBulletRows() {
        boolean isBulletVisible = bulletBoxLayout.getVisibility() == View.VISIBLE;
        boolean newVisibility = !isBulletVisible;
        if(newVisibility) {
            bulletImage.setRotation(90);
        }else{
            bulletImage.setRotation(0);
        }
        blitzImage.setRotation(0);
        otherImage.setRotation(0);
        bulletBoxLayout.setVisibility(newVisibility ? View.VISIBLE : View.GONE);
        blitzBoxLayout.setVisibility(View.GONE);
        otherBoxLayout.setVisibility(View.GONE);
    }

    @Override
    public void showBulletTimes(int[] times, int[] increments) {
        bulletBox1.setText(formatTime(times[0], increments[0]));
        bulletBox2.setText(formatTime(times[1], increments[1]));
        bulletBox3.setText(formatTime(times[2], increments[2]));
        bulletBox4.setVisibility(View.GONE);
        bulletBox5.setVisibility(View.GONE);
        bulletBox6.setVisibility(View.GONE);
    }

    @Override
    public void highlightBulletBox(int index) {
        for (int i = 0; i < bulletBoxViews.length; i++) {
            if (index == i) {
                bulletBoxViews[i].setBackgroundResource(R.drawable.blue_ring_rectangle);
            } else {
                bulletBoxViews[i].setBackgroundResource(R.drawable.challenge_time_box);
            }
        }
    }

    @Override
    public void showBlitzTimes(int[] times, int[] increments) {
        blitzBox4.setVisibility(View.GONE);
        blitzBox5.setVisibility(View.GONE);
        blitzBox6.setVisibility(View.GONE);

        blitzBox1.setText(formatTime(times[0], increments[0]));
        blitzBox2.setText(formatTime(times[1], increments[1]));
        blitzBox3.setText(formatTime(times[2], increments[2]));
    }

    @Override
    public void highlightBlitzBox(int index) {
        for (int i = 0; i < blitzBoxViews.length; i++) {
            if (index == i) {
                blitzBoxViews[i].setBackgroundResource(R.drawable.blue_ring_rectangle);
            } else {
                blitzBoxViews[i].setBackgroundResource(R.drawable.challenge_time_box);
            }
        }
    }

    @Override
    public void toggleBlitzRows() {
        boolean isBlitzVisible = blitzBoxLayout.getVisibility() == View.VISIBLE;
        boolean newVisibility = !isBlitzVisible;
        bulletImage.setRotation(0);
        if(newVisibility) {
            blitzImage.setRotation(90);
        }else{
            blitzImage.setRotation(0);
        }
        otherImage.setRotation(0);
        bulletBoxLayout.setVisibility(View.GONE);
        blitzBoxLayout.setVisibility(newVisibility ?View.VISIBLE:View.GONE);
        otherBoxLayout.setVisibility(View.GONE);
    }

    @Override
    public void showCustomTimes(int[] times, int[] increments) {
        otherBox1.setText(formatTime(times[0], increments[0]));
        otherBox2.setText(formatTime(times[1], increments[1]));
        otherBox3.setText(formatTime(times[2], increments[2]));
        otherBox4.setText(formatTime(times[3], increments[3]));
        otherBox5.setText(formatTime(times[4], increments[4]));
        if(times.length > 5){
            otherBox6.setText(formatTime(times[5], increments[5]));
        }

        if (perMoveMode) {
            customClockLayout.setVisibility(View.GONE);
        } else {
            customClockLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void applyGameClockMode(boolean enabled, int[] times, int[] increments) {
        if (enabled) {
            perMoveMode = true;
            blitzRow.setVisibility(View.GONE);
            blitzBoxLayout.setVisibility(View.GONE);
            otherBoxLayout.setVisibility(View.VISIBLE);
            customClockLayout.setVisibility(View.VISIBLE);
        } else {
            perMoveMode = false;
            blitzRow.setVisibility(View.VISIBLE);
            otherBoxLayout.setVisibility(View.VISIBLE);
            customClockLayout.setVisibility(View.GONE);
        }
        showCustomTimes(times, increments);
    }

    @Override
    public void toggleOtherRows() {
        boolean isOtherVisible = otherBoxLayout.getVisibility() == View.VISIBLE;
        boolean newVisibility = !isOtherVisible;

        bulletImage.setRotation(0);
        blitzImage.setRotation(0);
        if(newVisibility) {
            otherImage.setRotation(90);
        }else{
            otherImage.setRotation(0);
        }

        bulletBoxLayout.setVisibility(View.GONE);
        blitzBoxLayout.setVisibility(View.GONE);
        otherBoxLayout.setVisibility(newVisibility ? View.VISIBLE : View.GONE);
    }

    @Override
    public void highlightOtherBox(int index){
        for(int i = 0; i < otherBoxViews.length; i++){
            if(index == i){
                otherBoxViews[i].setBackgroundResource(R.drawable.blue_ring_rectangle);
            } else {
                otherBoxViews[i].setBackgroundResource(R.drawable.challenge_time_box);
            }
        }
    }

    @Override
    public void choosePosition(){
        if (positionListener == null) {
            if (getParentFragment() instanceof PositionListener) {
                positionListener = (PositionListener) getParentFragment();
            } else if (getActivity() instanceof PositionListener) {
                positionListener = (PositionListener) getActivity();
            } else {
                return;
            }
        }
        if(gamePlay!=null){
            positionListener.onChoosePosition(gamePlay.name, gamePlay.title);
        }else{
            positionListener.onChoosePosition(null,null);
        }
    }

    @Override
    public void showLevelDialog() {
        SelectEngineLevelDialog selectEngineLevelDialog = SelectEngineLevelDialog.newInstance(level);
        selectEngineLevelDialog.show(getChildFragmentManager(), "dialog fragment");
    }

    @Override
    public void setLevel(int selectedLevel) {
        this.level = selectedLevel;
        levelButton.setText(getString(R.string.level_chosen, selectedLevel));
        controller.saveSettings(level, perMoveMode);
    }

    /**
     * Auto hides the level button and shows the auto message; manual re-enables the play button
     * and shows the level button. Both paths record the action and restyle the play button.
     */
    public void setAutoMode(boolean autoMode) {
        if (autoMode) {
            logEvent("action", "auto");

            levelButton.setVisibility(View.GONE);
            autoMessage.setVisibility(View.VISIBLE);
            styleStartButton(autoStyleFlag);
        } else {
            logEvent("action", "manual");

            playButton.setEnabled(true);
            autoMessage.setVisibility(View.GONE);
            levelButton.setVisibility(View.VISIBLE);
            styleStartButton(true);
        }
    }

    @Override
    public void showHelpDialog(){
        // A new dialog is created on each call.
        ExtraSettingsDialog extraSettingsDialog = new ExtraSettingsDialog();
        extraSettingsDialog.show(getChildFragmentManager(),"dialog");
    }

    /**
     * Puts the value into analyticsParams only; nothing is sent until sendEvent.
     */
    void logEvent(String eventKey, String eventValue){
        analyticsParams.put(eventKey, eventValue);
    }

    @Override
    public void saveAndSubmit() {
        logEvent("action", "submit");

        ScanResult connectedDevice = BleDeviceManager.getInstance().connectedDevice;

        gamePlay = controller.buildGamePlay(level,autoRadio.isChecked(),
                blackSelected,gameClockCheckBox.isChecked(),perMoveMode,gamePlay);
        controller.saveSettings(level, perMoveMode);
        submitGame(gamePlay);
    }

    /**
     * Logs the start event named by auto or by the level number through eventNameFormat, then
     * routes by board type: SwapNeo or SelmeTecPro boards go through position setup, any other
     * case starts the game directly.
     */
    public void submitGame(EngineGamePlay gameplay) {
        logEvent("action", "submit");
        if(gameplay.isAutoAi){
            logNewAnalytics(String.format(AnalyticsParam.eventNameFormat, AnalyticsParam.auto.name()));
        }else {
            logNewAnalytics(String.format(AnalyticsParam.eventNameFormat, level));
        }

        if (BleDeviceManager.getInstance() != null &&
                BoardUtil.isSwapNeoOrSelmeTecPro(BleDeviceManager.getInstance().connectedDevice)) {

            // The setup dialog needs the position at the end of the main line of the gameplay's
            // PGN; any exception while parsing, for example on a PGN the parser rejects, falls
            // back to the standard start position.
            String lastFen;
            try {
                chesspresso.game.Game game = PgnParser.parse(gameplay.pgn);
                game.gotoEndOfLine();
                lastFen = game.getPosition().getFEN();
            } catch (Exception e) {
                e.printStackTrace();
                lastFen = "rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1";
            }
            openPositionSetup(lastFen, gameplay);
        } else {
            // Only with an attached activity: a connected board first gets the startgame LED
            // command, then GameStartFragment replaces content_main under the tag
            // NewBoardFragment.
            if (getActivity() != null) {
                if (BleDeviceManager.getInstance().isConnected()) {
                    BoardCommand.selectCommandForVersion(MainActivity.defaultLabel).sendCommand(BoardCommand.LedCommand.startgame);
                }
                GameStartFragment gameStartFragment = GameStartFragment.newInstance(gameplay, 0);
                getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.content_main, gameStartFragment, "NewBoardFragment").commit();
            }
        }
    }

    @Override
    public void onRequestAutoToggle(boolean currentAutoMode) {
        setAutoRadioChecked(currentAutoMode);
    }

    @Override
    public void setAutoRadioChecked(boolean autoMode) {
        if (autoMode) {
            autoRadio.isChecked();
            manualRadio.setChecked(false);
            autoRadio.setChecked(true);
            setAutoMode(true);
        } else {
            manualRadio.isChecked();
            autoRadio.setChecked(false);
            manualRadio.setChecked(true);
            setAutoMode(false);
        }
    }

    @Override
    public void setGameClockChecked(boolean checked) {
        gameClockCheckBox.setChecked(checked);
        onGameClockToggled();
        controller.saveSettings(level, perMoveMode);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(1 == requestCode){
            saveAndSubmit();
        }else {
            // Extract level from returned Intent and show it.
            this.level = data.getIntExtra("level", 1);
            setLevel(this.level);
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int checked) {

        if (!BoardUtil.isSwapBoardFirmware(BleDeviceManager.getInstance().connectedDevice,MainActivity.defaultLabel)) {

            switch (checked) {
                case R.id.pergame_button:
                    perMoveMode = false;
                    controller.perMove = false;
                    setTimeRowVisible(false);
                    break;
                case R.id.permove_button:
                    // The per-move table has four entries, so an index above 3 resets to 0; for
                    // example saved index 4 (no increment per game) becomes 0, which is 45 seconds
                    // per move. This must happen before setTimeRowVisible rebuilds the spinner
                    // with this index.
                    controller.incrementIndex = controller.incrementIndex > 3 ? 0 : controller.incrementIndex;
                    perMoveMode = true;
                    controller.perMove = true;
                    setTimeRowVisible(true);
                    break;
            }

        } else {
            switch (checked) {
                case R.id.pergame_button:
                    controller.setPerMove(false);
                    break;
                case R.id.permove_button:
                    controller.setPerMove(true);
                    break;
            }

        }
    }

    @Override
    public void onClick(View view) {
        if(view.getId() == R.id.backbtn){
            getActivity().onBackPressed();
        }else {
            controller.handleClick(view);
        }
    }

    @Override
    public void onGameClockToggled() {
        boolean checked = gameClockCheckBox.isChecked();
        controller.setGameClock(checked);

        if (BoardUtil.isSwapBoardFirmware(BleDeviceManager.getInstance().connectedDevice,MainActivity.defaultLabel)) {
            if(checked){
                swapClockLayout.setVisibility(View.VISIBLE);
                mode.setVisibility(View.VISIBLE);
                customClockLayout.setVisibility(View.VISIBLE);
            }else {
                swapClockLayout.setVisibility(View.GONE);
                mode.setVisibility(View.GONE);
                customClockLayout.setVisibility(View.GONE);
            }

        } else {
            if(checked){
                dropClockLayout.setVisibility(View.VISIBLE);
                mode.setVisibility(View.VISIBLE);
                customClockLayout.setVisibility(View.VISIBLE);
            }else {
                dropClockLayout.setVisibility(View.GONE);
                mode.setVisibility(View.GONE);
                customClockLayout.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public int getCustomMinutes() {
        int minutes = 0;
        if(!TextUtils.isEmpty(customMinInput.getText())){
            minutes = AppUtils.toSeconds(Integer.parseInt(customMinInput.getText().toString()));
        }
        return minutes;
    }

    @Override
    public int getCustomSeconds() {
        int seconds = 0;
        if(!TextUtils.isEmpty(customSecInput.getText())){
            seconds = Integer.parseInt(customSecInput.getText().toString());
        }
        return seconds;
    }

    /**
     * Sends a single level_start event with level_name set; requireContext throws if the fragment
     * is no longer attached.
     */
    void logNewAnalytics(String levelName){
        Bundle bundle = new Bundle();
        bundle.putString(AnalyticsParam.level_name.name(),levelName);
        AnalyticsLogger.Companion.logEvent(AnalyticsParam.level_start.name(),bundle,requireContext());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        sendEvent();
    }

    void sendEvent(){
        AppUtils.logEvent(getContext(), "engine_setting_plus", analyticsParams);
    }

    /**
     * Per-move labels use only the first value, e.g. 45 gives 45sec; per-game gives 5min for 5 and
     * 0, and 3|2 for 3 and 2.
     */
    String formatTime(int minutes, int seconds) {
        String timeStr;
        if (perMoveMode) {
            timeStr = minutes + "sec";
        } else {
            if (seconds == 0) {
                timeStr = minutes + "min";
            } else {
                timeStr = minutes + "|" + seconds;
            }
        }
        return timeStr;
    }

    @Override
    public void onStart() {
        super.onStart();
        controller.loadSettings();
    }

    /**
     * choosePosition passes the gameplay's title as the id argument.
     */
    public interface PositionListener {
        void onChoosePosition(String name, String id);
    }

    /**
     * A new adapter is built on each call from the table for the current mode, and the selection
     * is restored from controller.incrementIndex, which the listener updates when the user picks.
     * The index must fit the table: 0 to 4 per game, 0 to 3 per move.
     */
    public void setupIncrementSpinner() {
        String[] incrementStrings;
        if(perMoveMode) {
            // Per-move logic
            incrementStrings = new String[perMoveIncrementOptions.length];
            for (int i = 0; i < perMoveIncrementOptions.length; i++) {
                incrementStrings[i] = getString(R.string.sec, perMoveIncrementOptions[i]);
            }
    } else {
        // Per-game logic
            incrementStrings = new String[incrementSecondOptions.length];
            for (int i = 0; i < incrementSecondOptions.length; i++) {
                incrementStrings[i] = getString(R.string.sec, incrementSecondOptions[i]);
            }
        }
        SpinnerAdapter adapter = new SpinnerAdapter(getContext(),incrementStrings);
        incrementSpinner.setAdapter(adapter);
        incrementSpinner.setSelection(controller.incrementIndex);

        incrementSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                controller.incrementIndex = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    /**
     * Labels come from controller.getBaseMinutes. A saved selectedClock is applied only when it is
     * in range; otherwise the spinner keeps its first item while selectedClock keeps the saved
     * value until the user picks.
     */
    public void setupBaseSpinner(View v) {
        baseSpinner = v.findViewById(R.id.basespinner);
        int[] baseMinutes = controller.getBaseMinutes();
        String[] baseMinuteStrings = new String[baseMinutes.length];

        for (int i = 0; i < baseMinutes.length; i++) {
            baseMinuteStrings[i] = getString(R.string.base_mins, baseMinutes[i]);
        }

        SpinnerAdapter adapter  = new SpinnerAdapter(getContext(),baseMinuteStrings);

        baseSpinner.setAdapter(adapter);

        if(controller.selectedClock < baseMinutes.length){
            baseSpinner.setSelection(controller.selectedClock);
        }

        baseSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                controller.selectedClock = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }
}
