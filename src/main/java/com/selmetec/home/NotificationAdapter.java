/*
 * Adapts a list of notification items to rows built in code, each a vertical layout with a bold
 * title above a description. Its holder is an inner class, so it reads the adapter's context,
 * items and listener directly. A tap looks up the item at the row's current position and hands its
 * link, id and that position to the listener.
 */
package com.selmetec.home;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.selmetec.wifisetup.LiveGameListener;

import java.util.List;

/**
 * Rows of the notification list: title and description. A tap reports the notification's link and
 * id.
 */
public class NotificationAdapter extends RecyclerView.Adapter<NotificationAdapter.NotificationHolder> {

    private final List<NotificationItem> items;
    private final LiveGameListener listener;
    private final Context context;

    public NotificationAdapter(List<NotificationItem> items, LiveGameListener listener, Context context) {
        this.items = items;
        this.listener = listener;
        this.context = context;
    }

    @Override
    public NotificationHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Rows are built in code; the holder's constructor adds the title and description views.
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(LinearLayout.VERTICAL);
        // 16 dp on the sides and half that on top and bottom; at density 3.0 this is 48 px and 24
        // px.
        int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
        row.setPadding(padding, padding / 2, padding, padding / 2);
        // Rows that are not inflated against the parent need RecyclerView layout params to fill
        // the list's width.
        row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        return new NotificationHolder(row);
    }

    @Override
    public void onBindViewHolder(NotificationHolder holder, int position) {
        NotificationItem item = items.get(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    class NotificationHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        final TextView title;
        final TextView description;

        NotificationHolder(LinearLayout row) {
            super(row);
            title = new TextView(context);
            title.setTypeface(Typeface.DEFAULT_BOLD);
            description = new TextView(context);
            row.addView(title);
            row.addView(description);
            row.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            int position = getAdapterPosition();
            // A row being removed or laid out again has no position, and items.get would fail.
            if (position == RecyclerView.NO_POSITION) {
                return;
            }
            NotificationItem item = items.get(position);
            listener.onDataSelected(item.webLink, item.notificationId, position);
        }
    }
}
