/*
 * Shows a list of time control labels as plain text views built in code and reports a tap to a
 * listener. The selected index starts at 0, and the highlight background for that row is chosen
 * when the row is bound. A tap stores the row's current position as selected and passes both the
 * index and its label to the listener.
 */
package com.selmetec.gamesetting;

import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.dorvinex.chessapp.util.TimeOptionListener;
import com.valledor.chess.R;

import java.util.List;

/**
 * A grid of time control labels; the tapped one is highlighted and reported with its index.
 */
public class TimeControlAdapter extends RecyclerView.Adapter<TimeControlAdapter.Holder> {

    private final List<String> labels;
    private final TimeOptionListener listener;
    /**
     * Index into labels of the highlighted row. It starts at the first label, so the first row is
     * highlighted before any tap.
     */
    private int selected = 0;

    public TimeControlAdapter(List<String> labels, TimeOptionListener listener) {
        this.labels = labels;
        this.listener = listener;
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        TextView textView = new TextView(parent.getContext());
        // Converts 12 dp to pixels for the same padding on all sides; at density 2.0 this gives 24
        // px.
        int pad = (int) (12 * parent.getResources().getDisplayMetrics().density);
        textView.setPadding(pad, pad, pad, pad);
        textView.setGravity(Gravity.CENTER);
        return new Holder(textView);
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        holder.text.setText(labels.get(position));
        holder.text.setBackgroundResource(position == selected ? R.drawable.blue_rounded_rectangle_20 : R.drawable.rounded_rectangle_20);
        holder.text.setOnClickListener(v -> {
            // The holder has no adapter position while it is being removed or laid out again, and
            // labels.get would fail with -1.
            if (holder.getAdapterPosition() == RecyclerView.NO_POSITION) {
                return;
            }
            // Uses the position at tap time rather than the bound position, which can be stale
            // after rows move.
            selected = holder.getAdapterPosition();
            listener.onTimeOptionSelected(selected, labels.get(selected));
        });
    }

    @Override
    public int getItemCount() {
        return labels.size();
    }

    static class Holder extends RecyclerView.ViewHolder {
        final TextView text;

        Holder(TextView text) {
            super(text);
            this.text = text;
        }
    }
}
