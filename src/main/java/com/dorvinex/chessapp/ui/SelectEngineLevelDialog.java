/*
 * Shows a bottom-sheet dialog where the player picks an engine level by tapping a row in a
 * horizontal list or by turning a protractor dial, then hands the choice back to the parent
 * fragment. The starting level comes from the "lastlevel" argument. onCreateView fills the list
 * through LevelAdapter and sets the dial and the Elo label. Both input paths write the same
 * selectedLevel field, number label and Elo text, so the views stay in step. Dial changes rebuild
 * the adapter, while row taps move the dial and redraw the list in place. Done sends selectedLevel
 * with request code 9999 through the parent's onActivityResult and closes; back only closes.
 */
package com.dorvinex.chessapp.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.valledor.chess.R;
import com.dorvinex.chessapp.engine.EngineParams;
import com.dorvinex.chessapp.util.AppUtils;
import com.dorvinex.chessapp.util.ProtractorView;
import com.selmetec.ScreenName;

import java.util.HashMap;

public class SelectEngineLevelDialog extends DialogFragment implements View.OnClickListener
{

    TextView levelNumberText;
    RecyclerView levelList;
    Button doneButton;
    ImageView backButton;
    RecyclerView.LayoutManager layoutManager;
    /**
     * The chosen level is 1-based, while list rows are 0-based, so level n sits at position n-1.
     * onCreateView replaces this default with the value from the arguments.
     */
    int selectedLevel  = 1;

    private ProtractorView protractor;
    private TextView eloText;
    /**
     * Count of unlocked levels: rows at or past this index show a lock, and Done refuses any level
     * above it. onCreateView sets it to 20.
     */
    private int maxLevel;

    /**
     * Stores the level to preselect under "lastlevel", which onCreateView reads back. Keeping it
     * in the arguments lets it survive fragment re-creation.
     */
    public static SelectEngineLevelDialog newInstance(int lastSelectedLevel) {
        SelectEngineLevelDialog f = new SelectEngineLevelDialog();

        Bundle args = new Bundle();
        args.putInt("lastlevel", lastSelectedLevel);
        f.setArguments(args);

        return f;
    }

    /**
     * Binds one row per entry of the level label array, underlines the selected row, and greys and
     * locks rows beyond the unlocked count. It holds the dialog so a row tap can update the
     * dialog's label, Elo text, dial and selected level directly.
     */
    private static class LevelAdapter extends RecyclerView.Adapter<LevelAdapter.LevelViewHolder> {

        String[] levelTexts;
        int selectedPosition;
        SelectEngineLevelDialog dialog;
        private final Context context;
        private final int unlockedLevels;

        public LevelAdapter(Context context,
                            SelectEngineLevelDialog callingContext,
                            int startingLevel,
                            String[] levelTexts,
                            int unlockedLevels) {
            this.context = context;
            dialog = callingContext;
            this.levelTexts = levelTexts;
            // Converts the 1-based starting level to a 0-based row index, so level 5 underlines
            // row 4.
            selectedPosition = startingLevel - 1;
            this.unlockedLevels = unlockedLevels;

        }

        @Override
        public LevelViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.layout_selectlevel_scrollrow, parent, false);
            return new LevelViewHolder(view);
        }

        @Override
        public int getItemCount() {
            return levelTexts.length;
        }

        @Override
        @SuppressLint("ResourceAsColor")
        public void onBindViewHolder(LevelViewHolder holder, final int position) {

            holder.levelText.setText(levelTexts[position]);

            if (selectedPosition == position) {
                holder.bottomLine.setVisibility(View.VISIBLE);
            } else {
                holder.bottomLine.setVisibility(View.GONE);
            }

            // Position is 0-based and unlockedLevels is a count. With 20 unlocked, rows 0 to 19
            // are open and row 20 (level 21) onward is locked.
            if (position >= unlockedLevels) {
                holder.lockIcon.setVisibility(View.VISIBLE);
                holder.levelText.setTextColor(context
                        .getResources()
                        .getColor(R.color.gray_text_color));
            } else {
                holder.lockIcon.setVisibility(View.GONE);
                holder.levelText.setTextColor(context
                        .getResources()
                        .getColor(R.color.black));
            }

            // Logs an EngineLevel event with selectusing 0 (list) and a "label" event each time a
            // row is bound, not only when it is tapped.
            HashMap<String, Object> params = new HashMap<>();
            params.put("selectusing", 0);
            AppUtils.logEvent(context, "EngineLevel", params);

            dialog.trackEvent( "label");
        }

        public class LevelViewHolder extends RecyclerView.ViewHolder
                implements View.OnClickListener {
            TextView levelText;
            View bottomLine;
            RelativeLayout levelRow;
            ImageView lockIcon;

            public LevelViewHolder(View itemView) {
                super(itemView);
                levelText = (TextView) itemView.findViewById(R.id.leveltext);
                bottomLine = itemView.findViewById(R.id.btm_line);
                levelRow = (RelativeLayout) itemView.findViewById(R.id.levelTextLayout);
                lockIcon = (ImageView) itemView.findViewById(R.id.lockicon);
                levelRow.setOnClickListener(this);
            }

            /**
             * Turns the tapped row into a 1-based level and pushes it to the label, Elo text,
             * field and dial. Locked rows can still be picked here; Done later blocks levels above
             * maxLevel.
             */
            @Override
            public void onClick(View v) {
                int level = this.getAdapterPosition() + 1;

                dialog.levelNumberText.setText(String.valueOf(this.getAdapterPosition()+1));
                dialog.updateEloText(level);
                dialog.selectedLevel = level;
                selectedPosition = this.getAdapterPosition();
                dialog.protractor.setLevel(level);
                // Rebinds all rows so the underline moves from the old row to the new one.
                notifyDataSetChanged();
            }
        }
    }

    /**
     * Only level changes are handled; the angle and touch callbacks are empty. A level change
     * rebuilds the list, updates the label, field and Elo text, and logs with selectusing 1
     * (dial).
     */
    private void setupProtractor() {
        protractor.setOnProtractorViewChangeListener(new ProtractorView.ProtractorViewListener() {
            @Override
            public void onProgressChanged(ProtractorView protractorView, double angle, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(ProtractorView protractorView) {

            }

            @Override
            public void onStopTrackingTouch(ProtractorView protractorView) {

            }

            @Override
            public void onLevelChanged(int currentLevel) {
                updateLevelList(currentLevel);
                levelNumberText.setText(String.valueOf(currentLevel));
                selectedLevel = currentLevel;
                updateEloText(currentLevel);

                HashMap<String, Object> params = new HashMap<>();
                params.put("selectusing", 1);
                AppUtils.logEvent(getContext(), "EngineLevel", params);

                trackEvent( "ring");
            }
        });
    }

    /**
     * Underlines the level chosen on the dial by replacing the adapter with a fresh one built for
     * that level, rather than changing the old adapter's selection.
     */
    private void updateLevelList(int currentLevel) {
        String[] stringArray = getContext().getResources()
                .getStringArray(R.array.level_text_int);

        levelList.scrollToPosition(currentLevel - 1);

        LevelAdapter levelAdapter = new LevelAdapter(getContext(),
                this,
                currentLevel,
                stringArray,
                maxLevel);

        levelList.setAdapter(levelAdapter);
    }

    /**
     * Reads the Elo for a 1-based level at index level-1 of EngineParams.ELO_BY_SKILL, so level 1
     * reads index 0. The level must be at least 1 and within that array.
     */
    private void updateEloText(int level) {
        eloText.setText(getString(R.string.engine_elo,  EngineParams.ELO_BY_SKILL[level-1]));
    }

    private void trackEvent(String eventName) {
        AppUtils.logEvent( getContext(), "selectleveldlg", eventName);
    }

    /**
     * Done returns the level only if it is within maxLevel; otherwise the tap is ignored and the
     * dialog stays open.
     */
    @Override
    public void onClick(View view) {
        if(view.getId() == R.id.done) {
            if(selectedLevel > maxLevel)
                return;
            // Reuses the activity's intent as the result carrier, adding the level under "level",
            // and calls the parent fragment's onActivityResult directly with code 9999.
            // getParentFragment must be non-null, so the dialog has to be shown by a fragment.
            Intent intent = getActivity().getIntent();
            intent.putExtra("level", selectedLevel);
            getParentFragment().onActivityResult(9999, Activity.RESULT_OK, intent);
            getDialog().dismiss();

            trackEvent( "done");
        }
        else if(view.getId() == R.id.back) {

            trackEvent( "back");
            getDialog().dismiss();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setStyle has to run before the dialog is created, which is why it sits in onCreate.
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.AppBottomSheetDialogTheme);

        AppUtils.logScreenView( getActivity(),  ScreenName.select_engine_level.name(), "SelectEngineLevelDialog");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View itemView =  inflater.inflate(R.layout.layout_select_engine_level, container, false);

        protractor = (ProtractorView) itemView.findViewById(R.id.protractorview);
        setupProtractor();
        selectedLevel    = getArguments().getInt("lastlevel");
        levelList       = (RecyclerView) itemView.findViewById(R.id.selectlevel_scroll);
        levelNumberText = (TextView) itemView.findViewById(R.id.levelNumber);
        eloText         = (TextView)itemView.findViewById(R.id.tvEngineElo);
        doneButton      = (Button) itemView.findViewById(R.id.done);
        backButton      = (ImageView) itemView.findViewById(R.id.back);

        levelNumberText.setText(String.valueOf(selectedLevel));

        LinearLayoutManager layoutManager = new LinearLayoutManager(
                getContext(),
                LinearLayoutManager.HORIZONTAL,
                false);

        this.layoutManager = layoutManager;
        levelList.setLayoutManager(layoutManager);

        doneButton.setOnClickListener(this);
        backButton.setOnClickListener(this);

        String[] stringArray = getContext().getResources()
                .getStringArray(R.array.level_text_int);

        // Must be set before the adapter is built, since the adapter copies it as its unlocked
        // count.
        maxLevel = 20;

        updateEloText(selectedLevel);

        LevelAdapter levelAdapter = new LevelAdapter(getActivity(),
                this,
                selectedLevel,
                stringArray,
                maxLevel);

        levelList.setAdapter(levelAdapter);
        // Scrolls so the preselected row is in view, then moves the dial to the same level.
        levelList.scrollToPosition(selectedLevel-1);

        protractor.setLevel(selectedLevel);
        return itemView;
    }
}
