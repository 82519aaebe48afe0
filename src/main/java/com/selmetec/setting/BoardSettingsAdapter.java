/*
 * Binds the caller's list of BoardItem to rows built in code, each a full-width SwitchCompat with
 * no layout file. Each row's holder is both its check listener and its click listener. A toggle is
 * written back into the list before the listener hears of it, so the list always holds what the
 * switches show, even when rows are recycled.
 */
package com.selmetec.setting;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/**
 * Board setting rows, each a labelled switch. Toggling reports the new state, a tap on the row
 * reports the row.
 */
public class BoardSettingsAdapter extends RecyclerView.Adapter<BoardSettingsAdapter.ItemHolder> {

    public interface OnItemActionListener {
        void onSwitchToggled(int position, boolean isChecked);

        void onItemSelected(int position);
    }

    /**
     * Owned by the caller and changed in place by ItemHolder.onCheckedChanged; the adapter keeps
     * no copy.
     */
    private final List<BoardItem> items;
    private final Context context;
    private final OnItemActionListener listener;

    public BoardSettingsAdapter(List<BoardItem> items, Context context, OnItemActionListener listener) {
        this.items = items;
        this.context = context;
        this.listener = listener;
    }

    @Override
    public ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        SwitchCompat row = new SwitchCompat(context);
        row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        return new ItemHolder(row);
    }

    @Override
    public void onBindViewHolder(ItemHolder holder, int position) {
        BoardItem item = items.get(position);
        // The listener is detached before setChecked, so restoring a recycled row's state does not
        // report a toggle the user never made. It is attached again only after the state is set.
        holder.row.setOnCheckedChangeListener(null);
        holder.row.setText(item.title);
        holder.row.setChecked(item.checked);
        holder.row.setOnCheckedChangeListener(holder);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    class ItemHolder extends RecyclerView.ViewHolder implements CompoundButton.OnCheckedChangeListener, View.OnClickListener {
        final SwitchCompat row;

        ItemHolder(SwitchCompat row) {
            super(row);
            this.row = row;
            // The click listener is set once per holder because it does not depend on the bound
            // item. The check listener is reset on every bind instead.
            row.setOnClickListener(this);
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            int position = getAdapterPosition();
            // A row being removed or not yet laid out has no adapter position, and its toggle is
            // dropped.
            if (position == RecyclerView.NO_POSITION) {
                return;
            }
            items.get(position).checked = isChecked;
            listener.onSwitchToggled(position, isChecked);
        }

        @Override
        public void onClick(View v) {
            // A tap on a SwitchCompat also toggles it, so onSwitchToggled is reported first and
            // onItemSelected after it.
            listener.onItemSelected(getAdapterPosition());
        }
    }
}
