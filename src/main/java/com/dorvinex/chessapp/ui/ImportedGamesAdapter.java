/*
 * Binds each Item of the given list to a live_event_row view, showing empty text for a missing
 * rating. Each holder acts as its row's click listener and looks up the Item by its current
 * adapter position when tapped. The list is kept by reference, so changes to it need the matching
 * RecyclerView notify call.
 */
package com.dorvinex.chessapp.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.valledor.chess.R;
import com.dorvinex.chessapp.pojo.live.Item;
import com.dorvinex.chessapp.util.GameSelectListener;

import java.util.List;

/**
 * Rows of imported games: players with their ratings and the result. A tap hands the game's Item
 * to the listener.
 */
public class ImportedGamesAdapter extends RecyclerView.Adapter<ImportedGamesAdapter.GameHolder> {

    /**
     * This is the caller's list object itself, not a copy.
     */
    private final List<Item> items;
    private final GameSelectListener listener;

    public ImportedGamesAdapter(List<Item> items, GameSelectListener listener) {
        this.items = items;
        this.listener = listener;
    }

    @Override
    public GameHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new GameHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.live_event_row, parent, false));
    }

    @Override
    public void onBindViewHolder(GameHolder holder, int position) {
        Item item = items.get(position);
        holder.whiteName.setText(item.getWhite());
        holder.blackName.setText(item.getBlack());
        // A null rating shows as an empty field rather than "null". For example, a rating of 2450
        // shows as "2450".
        holder.whiteElo.setText(item.getWhiteelo() == null ? "" : String.valueOf(item.getWhiteelo()));
        holder.blackElo.setText(item.getBlackelo() == null ? "" : String.valueOf(item.getBlackelo()));
        holder.result.setText(item.getResult());
        // The date field shows the item's trnCode.
        holder.date.setText(item.getTrnCode());
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    class GameHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        /**
         * The views are looked up once per holder, so binding does not search the view tree each
         * time.
         */
        final TextView whiteName, blackName, whiteElo, blackElo, result, date;

        GameHolder(View view) {
            super(view);
            whiteName = view.findViewById(R.id.whitename);
            blackName = view.findViewById(R.id.blackname);
            whiteElo = view.findViewById(R.id.whiteelo);
            blackElo = view.findViewById(R.id.blackelo);
            result = view.findViewById(R.id.resulttext);
            date = view.findViewById(R.id.date);
            // One listener is set per holder when it is created, not on each bind.
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // The position is NO_POSITION while the row is being removed or before layout, and
            // such taps are dropped.
            int position = getAdapterPosition();
            if (position == RecyclerView.NO_POSITION) {
                return;
            }
            listener.onGameSelected(items.get(position));
        }
    }
}
