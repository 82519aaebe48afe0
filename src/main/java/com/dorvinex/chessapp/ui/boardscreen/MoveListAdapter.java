/*
 * Shows moves in a RecyclerView, one cell per MoveObj, with a number label on even positions and a
 * highlight on one selected position. The selection starts at the constructor's index and moves to
 * whichever cell is tapped. The tap handler stores the position and redraws every cell, so the old
 * highlight clears.
 */
package com.dorvinex.chessapp.ui.boardscreen;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.valledor.chess.R;
import com.selmetec.setting.AppSettings;

import java.util.List;

public class MoveListAdapter extends RecyclerView.Adapter<MoveListAdapter.MoveViewHolder> {
    private final List<MoveObj> moves;
    private final AppSettings settings;
    private int selectedIndex;

    public MoveListAdapter(List<MoveObj> moves, int moveIndex, AppSettings settings) {
        this.moves = moves;
        this.settings = settings;
        this.selectedIndex = moveIndex;
    }

    @Override
    public int getItemCount() {
        return moves.size();
    }

    @Override
    public void onBindViewHolder(MoveViewHolder viewHolder, int pos) {
        MoveObj mo = moves.get(pos);
        // Even positions begin a pair of plies, so only they show the number: position 0 shows
        // "1." for moveNumber 1, and position 1 hides its label. The number comes from MoveObj,
        // not from pos.
        if (pos % 2 == 0) {
            viewHolder.moveIndexView.setVisibility(View.VISIBLE);
            viewHolder.moveIndexView.setText(String.format("%d.", mo.moveNumber));
        } else {
            viewHolder.moveIndexView.setVisibility(View.GONE);
        }
        if (pos == selectedIndex) {
            viewHolder.cellLayout.setBackgroundResource(R.drawable.light_red_rounded_rectangle_20);
        } else {
            // Resource 0 clears the background, which recycled cells need because they may still
            // carry the highlight.
            viewHolder.cellLayout.setBackgroundResource(0);
        }
        viewHolder.moveTextView.setText(mo.moveText);
    }

    @Override
    public MoveViewHolder onCreateViewHolder(ViewGroup viewGroup, int arg1) {
        View cellView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.movelist_row, viewGroup, false);
        return new MoveViewHolder(cellView);
    }

    public class MoveViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView moveIndexView;
        TextView moveTextView;
        LinearLayout cellLayout;

        public MoveViewHolder(View v) {
            super(v);
            moveIndexView = (TextView) v.findViewById(R.id.moveindex);
            moveTextView = (TextView) v.findViewById(R.id.movetext);
            cellLayout = (LinearLayout) v.findViewById(R.id.cell);
            v.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition returns RecyclerView.NO_POSITION (-1) while a layout is pending;
            // then no cell matches and none is highlighted.
            int pos = getAdapterPosition();
            selectedIndex = pos;
            // Every cell is redrawn, not just two, because the previous selection is not kept.
            notifyDataSetChanged();
        }
    }
}
