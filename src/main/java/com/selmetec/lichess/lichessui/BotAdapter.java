/*
 * Binds a list of BotItem rows into bot_home_row views, each with its name, a picture chosen by
 * position and an optional rating. A tapped row is reported to the IBotSelected listener with the
 * bot's id, name, description and current adapter position.
 */
package com.selmetec.lichess.lichessui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.valledor.chess.R;

import java.util.List;

/**
 * Rows of lichess bots; a tap selects the bot.
 */
public class BotAdapter extends RecyclerView.Adapter<BotAdapter.BotViewHolder> {
    private static final int[] AVATARS = {R.drawable.ai_image, R.drawable.assistantimage, R.drawable.avatar};
    private final List<BotItem> bots;
    private final IBotSelected listener;
    private final boolean showElo;

    public BotAdapter(List<BotItem> bots, IBotSelected listener, boolean showElo) {
        this.bots = bots;
        this.listener = listener;
        this.showElo = showElo;
    }

    /** The bot pictures go round by list position. */
    public static int getAvatarImage(int position) {
        // Cycles through the three pictures: position 4 gives 4 % 3 = 1, the second picture.
        return AVATARS[position % AVATARS.length];
    }

    @NonNull
    @Override
    public BotViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new BotViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.bot_home_row, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull BotViewHolder holder, int position) {
        BotItem bot = bots.get(position);
        holder.name.setText(bot.getBotname());
        holder.icon.setImageResource(getAvatarImage(position));
        // The rating shows only when the adapter was built with showElo and the bot has a non-zero
        // rating; the text is set either way.
        holder.elo.setVisibility(showElo && bot.getElo() != 0 ? View.VISIBLE : View.GONE);
        holder.elo.setText(String.format("ELO : %s", bot.getElo()));
        // The position is read from the holder at tap time, so it follows later changes to the
        // list rather than the position bound here.
        holder.itemView.setOnClickListener(v -> listener.onBotSelected(bot.getBotid(), bot.getBotname(),
                bot.getBotdescription(), holder.getAdapterPosition()));
    }

    @Override
    public int getItemCount() {
        return bots.size();
    }

    static class BotViewHolder extends RecyclerView.ViewHolder {
        final ImageView icon;
        final TextView name;
        final TextView elo;

        BotViewHolder(View view) {
            super(view);
            icon = view.findViewById(R.id.icon);
            name = view.findViewById(R.id.botname);
            elo = view.findViewById(R.id.botelo);
        }
    }
}
