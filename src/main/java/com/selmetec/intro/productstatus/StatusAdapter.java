/*
 * Renders the setup step rows, each with a title, an optional subtitle and a state marker.
 * onBindViewHolder maps the row's ProcessStatus to one of four looks. Success and alret show a
 * full-opacity icon, ongoing shows a dimmed row with a spinner, and none or an unset state shows a
 * dimmed row with neither. The step list is held by reference, so the caller's edits appear after
 * a notify call.
 */
package com.selmetec.intro.productstatus;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.valledor.chess.R;

import java.util.List;

public class StatusAdapter extends RecyclerView.Adapter<StatusAdapter.StatusViewHolder> {
    private static final String TAG = StatusAdapter.class.getSimpleName();
    private final List<StatusItem> steps;

    public StatusAdapter(List<StatusItem> steps) {
        this.steps = steps;
    }

    @NonNull
    @Override
    public StatusAdapter.StatusViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View card = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.productstatus_row, parent, false);
        return new StatusViewHolder(card);
    }

    @Override
    public void onBindViewHolder(@NonNull StatusViewHolder holder, int position) {

        StatusItem statusItem = steps.get(position);

        // Each branch sets alpha, spinner and icon visibility together, because a recycled holder
        // keeps whatever the previous row set.
        if (statusItem.getStatus() == StatusItem.ProcessStatus.success) {
            holder.itemView.setAlpha(1);
            holder.progressBar.setVisibility(View.GONE);
            holder.statusIcon.setVisibility(View.VISIBLE);
            holder.statusIcon.setImageResource(R.drawable.success_status);
        } else if (statusItem.getStatus() == StatusItem.ProcessStatus.alret) {
            holder.itemView.setAlpha(1);
            holder.progressBar.setVisibility(View.GONE);
            holder.statusIcon.setVisibility(View.VISIBLE);
            holder.statusIcon.setImageResource(R.drawable.alert_status);
        } else if (statusItem.getStatus() == StatusItem.ProcessStatus.ongoing) {
            // Half opacity marks steps that have not finished.
            holder.itemView.setAlpha(.5f);
            holder.progressBar.setVisibility(View.VISIBLE);
            holder.statusIcon.setVisibility(View.GONE);
        } else {
            holder.itemView.setAlpha(.5f);
            holder.progressBar.setVisibility(View.GONE);
            holder.statusIcon.setVisibility(View.GONE);
        }
        holder.processName.setText(statusItem.getTitle());
        // A null subtitle hides the line so a recycled row does not show old text; an empty string
        // still shows the line.
        if (statusItem.getSubtitle() != null) {
            holder.subProcessName.setVisibility(View.VISIBLE);
            holder.subProcessName.setText(statusItem.getSubtitle());
        } else {
            holder.subProcessName.setVisibility(View.GONE);
        }

    }


    @Override
    public int getItemCount() {
        return steps.size();
    }

    public class StatusViewHolder extends RecyclerView.ViewHolder {
        TextView processName;
        TextView subProcessName;
        ImageView statusIcon;
        ProgressBar progressBar;

        public StatusViewHolder(@NonNull View itemView) {
            super(itemView);

            processName = itemView.findViewById(R.id.processname);
            statusIcon = itemView.findViewById(R.id.statusimg);
            progressBar = itemView.findViewById(R.id.statusprocess);
            subProcessName = itemView.findViewById(R.id.subprocessbname);
        }
    }
}
