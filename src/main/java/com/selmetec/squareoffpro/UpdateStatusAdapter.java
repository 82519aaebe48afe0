/*
 * Shows a list of update steps as rows built in code rather than inflated from a layout.
 * onCreateViewHolder builds each row once and hands its icon and two text views to StepHolder.
 * onBindViewHolder then fills them from the step at that position, so a recycled row is simply
 * refilled. The list is held by reference and not copied, so the owner must notify the adapter
 * after changing it.
 */
package com.selmetec.squareoffpro;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/**
 * The steps of a firmware update, one row each: icon, stage name and what the step does, the text
 * coloured by the step's state (FirmwareUpdater.UpdateStage).
 */
public class UpdateStatusAdapter extends RecyclerView.Adapter<UpdateStatusAdapter.StepHolder> {
    /**
     * Indexed by the step's status code: 0 is green, 1 red, 2 blue and 3 gray; any other code
     * throws ArrayIndexOutOfBoundsException in onBindViewHolder.
     */
    private static final int[] STAGE_COLORS = {Color.rgb(46, 160, 67), Color.RED, Color.rgb(33, 150, 243), Color.GRAY};
    private final List<ProUpdate2> steps;
    private final Context context;

    public UpdateStatusAdapter(List<ProUpdate2> steps, Context context) {
        this.steps = steps;
        this.context = context;
    }

    @NonNull
    @Override
    public StepHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LinearLayout row = new LinearLayout(context);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Padding and icon size are raw pixel values.
        row.setPadding(16, 16, 16, 16);
        ImageView icon = new ImageView(context);
        row.addView(icon, new LinearLayout.LayoutParams(64, 64));
        LinearLayout texts = new LinearLayout(context);
        texts.setOrientation(LinearLayout.VERTICAL);
        texts.setPadding(24, 0, 0, 0);
        texts.addView(new TextView(context));
        texts.addView(new TextView(context));
        row.addView(texts);
        // Children 0 and 1 of the text column are the name and description views, in the order
        // they were added above.
        return new StepHolder(row, icon, (TextView) texts.getChildAt(0), (TextView) texts.getChildAt(1));
    }

    @Override
    public void onBindViewHolder(@NonNull StepHolder holder, int position) {
        ProUpdate2 step = steps.get(position);
        holder.icon.setImageResource(step.fileSize);
        holder.name.setText(step.getUpdateName());
        holder.description.setText(step.getFirmwareVersion());
        // Only the description is coloured; for example, status 1 paints it red.
        holder.description.setTextColor(STAGE_COLORS[step.getStatusCode()]);
    }

    @Override
    public int getItemCount() {
        return steps.size();
    }

    static class StepHolder extends RecyclerView.ViewHolder {
        final ImageView icon;
        final TextView name;
        final TextView description;

        StepHolder(LinearLayout row, ImageView icon, TextView name, TextView description) {
            super(row);
            this.icon = icon;
            this.name = name;
            this.description = description;
        }
    }
}
