/*
 * Each question string gets a padded TextView row created in code. A tap goes to
 * LiveGameListener.onDataSelected with the label, a null second argument and the row's position.
 */
package com.dorvinex.chessapp.ui.aftergame;

import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.selmetec.wifisetup.LiveGameListener;
import com.valledor.chess.R;

import java.util.List;

/**
 * The coach questions of the result screen, one tappable label each. A tap reports the label and
 * its position.
 */
public class QuestionAdapter extends RecyclerView.Adapter<QuestionAdapter.Holder> {

    private final List<String> questions;
    private final LiveGameListener listener;

    public QuestionAdapter(List<String> questions, LiveGameListener listener) {
        this.questions = questions;
        this.listener = listener;
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        TextView textView = new TextView(parent.getContext());
        // This converts 12dp to pixels; for example, a density of 2.0 gives 24 px.
        int pad = (int) (12 * parent.getResources().getDisplayMetrics().density);
        textView.setPadding(pad, pad, pad, pad);
        textView.setBackgroundResource(R.drawable.grey_rounded_bg);
        return new Holder(textView);
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        holder.text.setText(questions.get(position));
        // The click listener is replaced on each bind and reads the holder's current position, so
        // a recycled or moved row reports the right question.
        holder.text.setOnClickListener(v -> {
            int at = holder.getAdapterPosition();
            // Taps on a row that is being removed are ignored.
            if (at != RecyclerView.NO_POSITION) {
                listener.onDataSelected(questions.get(at), null, at);
            }
        });
    }

    @Override
    public int getItemCount() {
        return questions.size();
    }

    static class Holder extends RecyclerView.ViewHolder {
        final TextView text;

        Holder(TextView text) {
            super(text);
            this.text = text;
        }
    }
}
