/*
 * Collects the settings for a new challenge (side, clock preset or custom time, and game server)
 * and hands them to the parent fragment through ChallengeCreateListener.onCreateChallenge. The
 * opponent Player arrives as JSON in the arguments and is parsed in onCreate; the views are bound
 * and preferences restored in onCreateDialog via bindViews, and onStart then settles gameServer
 * again. Preset boxes and the custom-minute field are exclusive: picking a box clears the custom
 * fields, and typing minutes clears the box highlight. Sending either opens ExtraSettingsDialog
 * when the board firmware needs an update or calls submitChallenge, which saves the chosen clock
 * and server before reporting the challenge, logging it and dismissing.
 */
package com.dorvinex.chessapp.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.TextAppearanceSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.Gson;
import com.valledor.chess.R;
import com.dorvinex.chessapp.ble.dfu.DfuManager;
import com.dorvinex.chessapp.ble.dfu.FirmwareUtils;
import com.dorvinex.chessapp.util.AppUtils;
import com.dorvinex.chessmoves.model.Player;
import com.dorvinex.common.util.PrefsUtil;
import com.selmetec.ScreenName;
import com.selmetec.chesscom.live.ChessComSession;
import com.selmetec.gamesetting.ExtraSettingsDialog;

import java.io.IOException;
import java.util.HashMap;

public class GameSettingDialog extends DialogFragment implements View.OnClickListener, RadioGroup.OnCheckedChangeListener {
    /**
     * The two arrays pair by index: box1 to box6 select indices 0 to 5, so index 4 is 15 minutes
     * with a 10 second increment and index 5 is 45 minutes with 45 seconds.
     */
    public static final int[] TIME_OPTIONS_MINUTES = {10, 20, 30, 60, 15, 45, 90};
    public static final int[] INCREMENT_OPTIONS_SECONDS = {0, 0, 0, 0, 10, 45};

    LinearLayout whiteSideLayout, blackSideLayout;
    RelativeLayout clockLayout, timerLayout;
    CheckBox timerCheckBox;
    TextView titleView, box1, box2, box3, box4, box5, box6;
    TextView[] clockBoxes;
    Button sendChallengeButton;
    LinearLayout setTimeLayout;
    private RelativeLayout siteLayout;
    private LinearLayout customMinLayout;
    private EditText customMinEdit, customSecEdit;
    /**
     * 0 means white and 1 means black; white is the default, matching the background bindViews
     * gives the white side.
     */
    int sideIndex = 0;
    Player player;
    String dialogTitle, buttonText;
    com.dorvinex.chessapp.util.ChallengeCreateListener parentListener;
    private CheckBox soundSwitch;
    /**
     * Index into both option arrays; restored from the "selectedclock" preference and saved back
     * on submit.
     */
    private int selectedClock;
    private boolean soundEnabled, ccLoginDone;
    /**
     * Server code passed to onCreateChallenge and persisted as "gameserver"; it is forced to 3
     * whenever the dialog was opened with ccLoginDone.
     */
    private int gameServer;

    /**
     * Clearing the field from selectBox also fires this watcher, but with empty text, so it does
     * not undo the box just selected.
     */
    private void addMinuteWatcher() {
        customMinEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                // typing a custom time deselects the preset boxes
                if (charSequence.length() > 0) {
                    resetBoxBackgrounds();
                    updateBoxLabels();
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
    }

    /**
     * The player is stored as JSON under "f_r" and read back with Jackson in onCreate; a null
     * player is the case that logChallengeType records as a random challenge and bindViews uses to
     * hide the site row.
     */
    public static GameSettingDialog newInstance(Player toPlayer, String title, String btnname, boolean ccLogin) {
        GameSettingDialog dialogFragment = new GameSettingDialog();
        Bundle b = new Bundle();

        String json = new Gson().toJson(toPlayer);
        b.putString("f_r", json);
        b.putString("title", title);
        b.putString("btnname", btnname);
        b.putBoolean("cclogindone", ccLogin);

        dialogFragment.setArguments(b);
        return dialogFragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {

            String jsonPlayerObject = getArguments().getString("f_r", null);
            ObjectMapper mapper = new ObjectMapper();
            try {
                // If parsing throws, the stack trace is printed and player stays null, so the
                // dialog then behaves as if no opponent was given.
                player = mapper.readValue(jsonPlayerObject, Player.class);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        dialogTitle = getArguments().getString("title");
        buttonText = getArguments().getString("btnname");
        ccLoginDone = getArguments().getBoolean("cclogindone", false);
        // The dialog must be shown from a child fragment manager of a fragment that implements
        // ChallengeCreateListener; another parent type makes this cast throw, and submitChallenge
        // calls this listener.
        parentListener = (com.dorvinex.chessapp.util.ChallengeCreateListener) getParentFragment();
        AppUtils.logScreenView(requireContext(), ScreenName.online_setting.name(), "OnlineGameSettingDialog");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View myView = inflater.inflate(R.layout.layout_game_setting, null);

        // Must run before the next lines, because it assigns titleView, sendChallengeButton and
        // the side layouts they use.
        bindViews(myView);
        titleView.setText(dialogTitle);

        sendChallengeButton.setText(buttonText);
        sendChallengeButton.setOnClickListener(this);
        timerCheckBox.setOnClickListener(this);

        blackSideLayout.setOnClickListener(this);
        whiteSideLayout.setOnClickListener(this);

        builder.setView(myView);
        return builder.create();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result with request code 1 submits the challenge with the current settings, the same
        // as a direct tap on send.
        if (1 == requestCode) {
            submitChallenge();
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int i) {
        switch (i) {
            case R.id.pergame_button:
                setTimeLayout.setVisibility(View.VISIBLE);
                break;
            case R.id.permove_button:
                setTimeLayout.setVisibility(View.GONE);

                break;
        }
    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.select_white:
                blackSideLayout.setBackgroundResource(0);
                whiteSideLayout.setBackgroundResource(R.drawable.select_side_background);
                sideIndex = 0;
                logEvent("white");
                break;
            case R.id.select_black:
                whiteSideLayout.setBackgroundResource(0);
                blackSideLayout.setBackgroundResource(R.drawable.select_side_background);
                sideIndex = 1;
                logEvent("black");
                break;
            case R.id.send_challenge:
                // When the firmware version reported by DfuManager needs an update, send only
                // opens the extra settings sheet and does not submit here.
                if (FirmwareUtils.isUpdateRequired(DfuManager.getInstance().firmwareVersion)) {
                    showExtraSettings();
                } else {
                    submitChallenge();
                }
                break;
            case R.id.box1:
                // Order matters: every box is outlined and relabelled in black first, then
                // selectBox highlights the tapped one and redraws its label in white.
                resetBoxBackgrounds();
                updateBoxLabels();
                selectBox(box1);
                selectedClock = 0;
                break;
            case R.id.box2:
                resetBoxBackgrounds();
                updateBoxLabels();
                selectBox(box2);
                selectedClock = 1;
                break;
            case R.id.box3:
                resetBoxBackgrounds();
                updateBoxLabels();
                selectBox(box3);
                selectedClock = 2;
                break;
            case R.id.box4:
                resetBoxBackgrounds();
                updateBoxLabels();
                selectBox(box4);
                selectedClock = 3;
                break;
            case R.id.box5:
                resetBoxBackgrounds();
                updateBoxLabels();
                selectBox(box5);
                selectedClock = 4;
                break;
            case R.id.box6:
                resetBoxBackgrounds();
                updateBoxLabels();
                selectBox(box6);
                selectedClock = 5;
                break;
            // Tapping the custom area only removes the box outlines; labels and selectedClock keep
            // their last values.
            case R.id.customminview:
                resetBoxBackgrounds();
                break;
        }
    }

    private boolean isOnline() {

        return ChessComSession.getInstance(getContext()).isLoggedIn();
    }

    private void savePreferences(Context context) {

        // Only the clock index and server are saved here; the sound choice is not written in this
        // method.
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putInt("selectedclock", selectedClock);
        editor.putInt("gameserver", gameServer);
        PrefsUtil.apply(editor);
        AppUtils.updateState(getContext(), "0", false);
    }

    @Override
    public void onStart() {
        super.onStart();
        // DialogFragment calls onStart after onCreateDialog. This value therefore replaces the one
        // bindViews set, and ccLoginDone then forces 3 again.
        if (isOnline()) {

            gameServer = AppUtils.getInt("gameserver", getContext(), 0);
        } else {
            gameServer = 0;
        }
        if (ccLoginDone) {
            gameServer = 3;
        }
    }

    private void logEvent(String event_name) {

        AppUtils.logEvent(getContext(), "gmsettingdlg", event_name);
    }

    private void showExtraSettings() {
        ExtraSettingsDialog extraSettingsDialog = new ExtraSettingsDialog();

        extraSettingsDialog.show(getChildFragmentManager(), "dialog");
    }

    /**
     * Reads selectedClock and gameServer, so it depends on bindViews and onStart having run.
     */
    private void submitChallenge() {
        savePreferences(getContext());
        int timeOption = TIME_OPTIONS_MINUTES[selectedClock];
        int incrementOption = INCREMENT_OPTIONS_SECONDS[selectedClock];
        // a custom time entered by the user overrides the selected preset
        if (customMinEdit.getText().length() > 0) {
            // For example, with preset index 4 and custom minutes "25" and seconds empty, the
            // challenge becomes 25 minutes with 0 increment instead of 15 plus 10.
            timeOption = Integer.parseInt(customMinEdit.getText().toString());
            if (customSecEdit.getText().length() > 0) {
                incrementOption = Integer.parseInt(customSecEdit.getText().toString());
            } else {
                incrementOption = 0;
            }
        }

        // The values passed are player, side index, minutes, increment seconds and the chosen
        // server, in that order.
        parentListener.onCreateChallenge(player, sideIndex, timeOption, incrementOption, false, true, false, gameServer, null, null);
        logChallengeType();
        logEvent("challenge");
        dismiss();
    }

    private void updateBoxLabels() {
        // The four plain presets use blackLabel and the two increment presets use blackTimeLabel,
        // whose spans assume the "NNM + NNS" shape.
        box1.setText(blackLabel(TIME_OPTIONS_MINUTES[0] + "M"));
        box2.setText(blackLabel(TIME_OPTIONS_MINUTES[1] + "M"));
        box3.setText(blackLabel(TIME_OPTIONS_MINUTES[2] + "M"));
        box4.setText(blackLabel(TIME_OPTIONS_MINUTES[3] + "M"));
        box5.setText(blackTimeLabel(TIME_OPTIONS_MINUTES[4] + "M + " + INCREMENT_OPTIONS_SECONDS[4] + "S"));
        box6.setText(blackTimeLabel(TIME_OPTIONS_MINUTES[5] + "M + " + INCREMENT_OPTIONS_SECONDS[5] + "S"));
    }

    private SpannableStringBuilder blackLabel(String label) {
        // Pads single-digit labels so the spans fit: "5M" becomes "05M", with the first span on
        // "05" and the second on "M".
        if (label.length() < 3) {
            label = "0" + label;
        }
        SpannableStringBuilder customLabel = new SpannableStringBuilder(label);
        customLabel.setSpan(new TextAppearanceSpan(getActivity(), R.style.fourteenspblack), 0, 2, 0);
        customLabel.setSpan(new TextAppearanceSpan(getActivity(), R.style.fourteenspblack), 2, 3, 0);
        return customLabel;
    }

    private SpannableStringBuilder blackTimeLabel(String label) {
        SpannableStringBuilder customLabel = new SpannableStringBuilder(label);
        // For "15M + 10S" the spans cover "15" (0-2), "M" (2-3), "+" (4-5), "10" (6-8) and "S"
        // (8-9); the spaces get no span.
        customLabel.setSpan(new TextAppearanceSpan(getActivity(), R.style.fourteenspblack), 0, 2, 0);
        customLabel.setSpan(new TextAppearanceSpan(getActivity(), R.style.fourteenspblack), 2, 3, 0);
        customLabel.setSpan(new TextAppearanceSpan(getActivity(), R.style.fourteenspblack), 4, 5, 0);
        customLabel.setSpan(new TextAppearanceSpan(getActivity(), R.style.fourteenspblack), 6, 8, 0);
        customLabel.setSpan(new TextAppearanceSpan(getActivity(), R.style.fourteenspblack), 8, 9, 0);
        return customLabel;
    }

    /**
     * Same layout as blackLabel but with the white style, used for the highlighted box.
     */
    private SpannableStringBuilder whiteLabel(String label) {
        if (label.length() < 3) {
            label = "0" + label;
        }
        SpannableStringBuilder customLabel = new SpannableStringBuilder(label);
        customLabel.setSpan(new TextAppearanceSpan(getActivity(), R.style.fourteenspwhite), 0, 2, 0);
        customLabel.setSpan(new TextAppearanceSpan(getActivity(), R.style.fourteenspwhite), 2, 3, 0);
        return customLabel;
    }

    private SpannableStringBuilder whiteTimeLabel(String label) {
        SpannableStringBuilder customLabel = new SpannableStringBuilder(label);
        customLabel.setSpan(new TextAppearanceSpan(getActivity(), R.style.fourteenspwhite), 0, 2, 0);
        customLabel.setSpan(new TextAppearanceSpan(getActivity(), R.style.fourteenspwhite), 2, 3, 0);
        customLabel.setSpan(new TextAppearanceSpan(getActivity(), R.style.fourteenspwhite), 4, 5, 0);
        customLabel.setSpan(new TextAppearanceSpan(getActivity(), R.style.fourteenspwhite), 6, 8, 0);
        customLabel.setSpan(new TextAppearanceSpan(getActivity(), R.style.fourteenspwhite), 8, 9, 0);
        return customLabel;
    }

    /**
     * Clears both custom fields first so a preset always replaces a custom time, then paints the
     * gradient and redraws the label in white.
     */
    private void selectBox(TextView clickedview) {
        customSecEdit.getText().clear();
        customMinEdit.getText().clear();
        clickedview.setBackgroundResource(R.drawable.gradient_background);
        String label = clickedview.getText().toString();
        // Chooses the style by label length: "10M" has 3 characters and uses whiteLabel, while
        // "15M + 10S" uses whiteTimeLabel.
        if (label.length() < 4) {
            clickedview.setText(whiteLabel(label));
        } else {
            clickedview.setText(whiteTimeLabel(label));
        }
    }

    /**
     * Puts every box back to the unselected outline; callers follow this with updateBoxLabels so
     * no box keeps white text.
     */
    private void resetBoxBackgrounds() {
        int resourceId = R.drawable.rectangle_stroke;
        box1.setBackgroundResource(resourceId);
        box2.setBackgroundResource(resourceId);
        box3.setBackgroundResource(resourceId);
        box4.setBackgroundResource(resourceId);
        box5.setBackgroundResource(resourceId);
        box6.setBackgroundResource(resourceId);
    }

    private void logChallengeType() {
        HashMap<String, Object> objectHashMap = new HashMap<>();
        // Records "random" with the preset minutes when there is no opponent, "direct" with the
        // minutes for a user type other than 2, and "directso" without minutes for user type 2.
        if (player == null) {
            objectHashMap.put("random", "");
            objectHashMap.put("gametime", TIME_OPTIONS_MINUTES[selectedClock]);
        } else {
            if (!Integer.valueOf(2).equals(player.getUserType())) {
                objectHashMap.put("direct", "");
                objectHashMap.put("gametime", TIME_OPTIONS_MINUTES[selectedClock]);
            } else {
                objectHashMap.put("directso", "");
            }
        }
        AppUtils.logEvent(getContext(), "ChallengeType", objectHashMap);
    }

    private void setSoundListener() {
        // Only updates soundEnabled and logs the change; the switch's initial state is set before
        // this listener is attached in bindViews.
        soundSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                logEvent("gamesound");
                if (b) {
                    soundEnabled = true;
                } else {
                    soundEnabled = false;
                }
            }
        });
    }

    /**
     * Binds the views, restores the saved server, clock index and sound setting, wires the
     * listeners and highlights the restored preset.
     */
    private void bindViews(View myView) {
        soundSwitch = myView.findViewById(R.id.soundswitch);
        blackSideLayout = myView.findViewById(R.id.select_black);
        whiteSideLayout = myView.findViewById(R.id.select_white);
        timerCheckBox = myView.findViewById(R.id.timer_clock);
        timerLayout = myView.findViewById(R.id.timer_view);
        sendChallengeButton = myView.findViewById(R.id.send_challenge);
        whiteSideLayout.setBackgroundResource(R.drawable.select_side_background);
        clockLayout = myView.findViewById(R.id.selectclock);
        setTimeLayout = myView.findViewById(R.id.settime);
        titleView = myView.findViewById(R.id.title);
        siteLayout = myView.findViewById(R.id.selectsite);
        customMinLayout = myView.findViewById(R.id.customminview);
        customMinEdit = myView.findViewById(R.id.custommin);
        customSecEdit = myView.findViewById(R.id.customsec);

        if (player == null) {
            siteLayout.setVisibility(View.GONE);
        } else {
            gameServer = 0;
            siteLayout.setVisibility(View.VISIBLE);
        }

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        // The saved server replaces any earlier value, and ccLoginDone then forces 3 on top of it.
        gameServer = preferences.getInt("gameserver", 0);
        // The current selectedClock (0 on first creation) is the default, so with nothing saved
        // box1 is selected.
        selectedClock = preferences.getInt("selectedclock", selectedClock);
        soundEnabled = preferences.getBoolean("issoundenable", true);
        if (ccLoginDone) {
            gameServer = 3;
        }
        // Setting the checked state before setSoundListener avoids logging a "gamesound" event for
        // the restored value.
        soundSwitch.setChecked(soundEnabled);
        setSoundListener();
        addMinuteWatcher();
        box1 = myView.findViewById(R.id.box1);
        box2 = myView.findViewById(R.id.box2);
        box3 = myView.findViewById(R.id.box3);
        box4 = myView.findViewById(R.id.box4);
        box5 = myView.findViewById(R.id.box5);
        box6 = myView.findViewById(R.id.box6);
        updateBoxLabels();
        box1.setOnClickListener(this);
        box2.setOnClickListener(this);
        box3.setOnClickListener(this);
        box4.setOnClickListener(this);
        box5.setOnClickListener(this);
        box6.setOnClickListener(this);
        clockBoxes = new TextView[]{box1, box2, box3, box4, box5, box6};
        // Must come after the boxes are looked up and labelled, since selectBox reads the box's
        // current text to pick its white style.
        selectBox(clockBoxes[selectedClock]);
    }
}
