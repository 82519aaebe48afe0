/*
 * Turns lobby challenges into list rows and sends a row's button press back through
 * ChallengeActionListener. Each row shows the creator (P1): avatar, country flag, online dot,
 * name, rating, time control and the side marker. Whether P1 is the current player decides the
 * button label and what a tap does: the creator deletes, everyone else accepts. Positions index
 * the challenges and challengeIds lists together, so the two lists must stay the same length and
 * in the same order. The players list is searched only for the online dot.
 */
package com.dorvinex.chessapp.ui.lobby;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.valledor.chess.R;
import com.dorvinex.chessapp.util.AppUtils;
import com.dorvinex.chessapp.util.RoundedImageView;
import com.dorvinex.chessmoves.model.Challenge;
import com.dorvinex.chessmoves.model.ClockConfig;
import com.dorvinex.chessmoves.model.Player;
import com.dorvinex.fed.FedVO;
import com.squareup.picasso.Picasso;

import java.util.Hashtable;
import java.util.List;
import java.util.Map;

public class ChallengeAdapter extends RecyclerView.Adapter<ChallengeAdapter.ChallengeViewHolder> {

    /**
     * Held by reference, not copied; adapter positions index straight into this list in both
     * binding and click handling.
     */
    private final List<Challenge> challenges;
    private final Context context;
    private ChallengeActionListener actionListener;
    private final Player currentPlayer;
    private final List<Player> players;
    /**
     * Parallel to challenges: the entry at position i is the id passed to onAccept for the
     * challenge at position i.
     */
    List<String> challengeIds;
    /**
     * Country table loaded once per adapter; setCountryFlag scans its values to turn a full
     * country name into a two-letter code.
     */
    private final Hashtable<String, FedVO> fedsByName;

    // Callback interface
    public interface ChallengeActionListener {
        /**
         * Receives the tapped challenge plus the id at the same position in the parallel id list.
         * onDelete instead receives the challenge's own getChallengeId value.
         */
        void onAccept(Challenge challenge, String challengeId);
        void onDelete(String challengeId);
    }

    /**
     * The fed table is loaded in the constructor, so it is reloaded each time a new adapter is
     * built for a fresh lobby update.
     */
    public ChallengeAdapter(List<Challenge> challenges, List<String> challengeIds,List<Player> players, Context context, Player currentPlayer,
                            ChallengeActionListener actionListener) {
        this.challenges = challenges;
        this.context = context;
        this.actionListener = actionListener;
        this.currentPlayer = currentPlayer;
        this.players = players;
        this.challengeIds = challengeIds;
        fedsByName = AppUtils.loadFedTable(context);
    }

    /**
     * Linear search by player id. Status 3 is returned when the list is null or has no match, so
     * an unknown player gets the red dot.
     */
    private int getPlayerStatus(String playerId) {
        if(players != null) {
            for (Player p : players) {
                if (p.getPlayerId() != null && p.getPlayerId().equals(playerId)) {
                    return p.getStatus();
                }
            }
        }
        return 3;
    }

    /**
     * Returns null when there is no clock config; the caller then hides the clock icon. Clock type
     * 0 reads as base minutes plus an increment in seconds: basetime 300000 ms with increment 3000
     * gives "5 | 3 mins", and increment 0 gives "5 mins". Any other type is per-move time.
     */
    private String formatTimeControl(ClockConfig clockConfig) {
        String timeControl = null;
        if (clockConfig != null) {
            if (clockConfig.getClockType().intValue() == 0) {

                // Integer division truncates: 90000 ms becomes 1, not 1.5.
                int mins = (int) (clockConfig.getBasetime() / (60 * 1000));
                int incre = (int) (clockConfig.getIncrement() / 1000);
                timeControl = String.valueOf(mins);
                if (incre > 0) {
                    timeControl += " | " + String.valueOf(incre);
                }
                timeControl += " mins";
            } else {

                int seconds = (int) (clockConfig.getBasetime() / 1000);
                // 60 seconds or more shows whole minutes, truncated: 90000 ms is 90 s, which shows
                // "1 min/move". Up to 59 s stays in seconds, so 30000 ms shows "30 sec/move".
                if(seconds > 59) {
                    // Convert to minutes and display with "min/move"
                    int minutes = seconds / 60;
                    timeControl = minutes + " min/move";
                } else {
                    // Display with "sec/move"
                    timeControl = seconds + " sec/move";
                }
            }
        }

        return timeControl;
    }

    /**
     * A country of two characters or fewer is used directly as the code. A longer value is matched
     * case-insensitively against the table's country names. If no name matches, the raw value
     * itself is lowercased and used as the drawable name. getIdentifier returns 0 when no drawable
     * exists, and setBackgroundResource(0) clears the background.
     */
    private void setCountryFlag(ChallengeViewHolder holder, Player p) {
        if (!TextUtils.isEmpty(p.getCountry())) {
            String fed = p.getCountry();
            if (p.getCountry().length() > 2) {
                for (Map.Entry<String, FedVO> entry : fedsByName.entrySet()) {
                    FedVO f = entry.getValue();
                    if (p.getCountry().toLowerCase().equals(f.countryName.toLowerCase())) {
                        fed = f.ISO2;
                        break;
                    }
                }
            }
            // Resource names become Java field names in R, and do is a reserved word, so this code
            // is looked up as "dom".
            if ("do".equalsIgnoreCase(fed)) {
                fed = fed + "m";
            }

            int resourceId = context.getResources().getIdentifier(fed.toLowerCase(), "drawable", context.getPackageName());
            holder.countryFlag.setBackgroundResource(resourceId);
        } else {
            // With no country at all, the flag falls back to the drawable named "xyz".
            int resourceId = context.getResources().getIdentifier("xyz", "drawable", context.getPackageName());
            holder.countryFlag.setBackgroundResource(resourceId);
        }
    }

    private void loadProfileImage(ChallengeViewHolder holder, String imageUrl) {
        // The placeholder shows while loading and the error image on failure, both the default
        // profile icon.
        if (imageUrl != null) {
            Uri downloadUri = Uri.parse(imageUrl);
            // Use Picasso to asynchronously load the image:
            Picasso.with(context)
                    .load(downloadUri)
                    .placeholder(R.drawable.profile_icon)
                    .error(R.drawable.profile_icon)
                    .into(holder.avatarView);
        } else {
            // Set explicitly so a recycled row never keeps an earlier player's avatar.
            holder.avatarView.setImageResource(R.drawable.profile_icon);
        }
    }

    /**
     * Status 1 is green, 2 orange and 3 red, and 3 is also the default for unknown players. Any
     * other value leaves whatever background the recycled view already had.
     */
    private void setOnlineIndicator(ChallengeViewHolder holder, String playerId) {
        int status = getPlayerStatus(playerId);
        holder.onlineDot.setVisibility(View.VISIBLE);
        if(status == 2) {
            holder.onlineDot.setBackgroundResource(R.drawable.orange_dot_white_border);
        } else  if(status == 3) {
            holder.onlineDot.setBackgroundResource(R.drawable.red_dot_white_border);
        } else if (status == 1) {
            holder.onlineDot.setBackgroundResource(R.drawable.online_green_dot);
        }
    }

    @Override
    public int getItemCount() {
        return challenges.size();
    }




    @Override
    public void onBindViewHolder(ChallengeViewHolder holder, int position) {
        // Every field in the row describes P1, the player who created the challenge, never P2.
        Challenge challenge = challenges.get(position);
        String pid = challenge.getP1().getPlayerId();

        setOnlineIndicator(holder, pid);
        loadProfileImage(holder, challenge.getP1().getPhotoUrl());
        setCountryFlag(holder, challenge.getP1());

        String timeControl = formatTimeControl(challenge.getClock());
        if (timeControl == null) {
            holder.clockIcon.setVisibility(View.GONE);
        } else {
            holder.clockIcon.setVisibility(View.VISIBLE);
        }
        holder.timeView.setText(timeControl);
        holder.nameView.setText(challenge.getP1().getDisplayName());

        // For your own challenge the button reads delete and the favourite icon is hidden. The
        // side marker shows the creator's own colour: 0 is white, 1 is black, and anything else is
        // random.
        if(pid.equals(currentPlayer.getPlayerId())) {
            holder.acceptText.setText(R.string.delete);
            holder.favouriteIcon.setVisibility(View.GONE);
            if(challenge.getColor().intValue() == 1) {
                holder.sideIndicator.setBackgroundResource(R.drawable.ic_black_indicator);
            } else if(challenge.getColor().intValue() == 0){
                holder.sideIndicator.setBackgroundResource(R.drawable.ic_white_indicator);
            } else {
                holder.sideIndicator.setBackgroundResource(R.drawable.ic_random_indicator);
            }
        } else {
            holder.favouriteIcon.setVisibility(View.VISIBLE);
            holder.acceptText.setText(R.string.accept);
            // The opponent plays the side opposite to the creator's choice
            if(challenge.getColor().intValue() == 0) {
                holder.sideIndicator.setBackgroundResource(R.drawable.ic_black_indicator);
            } else if(challenge.getColor().intValue() == 1){
                holder.sideIndicator.setBackgroundResource(R.drawable.ic_white_indicator);
            } else {
                holder.sideIndicator.setBackgroundResource(R.drawable.ic_random_indicator);
            }
        }

        // The rating and its icon appear only for a non-null rating above zero; 0 hides both.
        if(challenge.getP1().getElo() != null && challenge.getP1().getElo().intValue() > 0) {
            holder.eloIcon.setVisibility(View.VISIBLE);
            holder.eloView.setVisibility(View.VISIBLE);
            holder.eloView.setText(String.valueOf(challenge.getP1().getElo()));
        } else {
            holder.eloIcon.setVisibility(View.GONE);
            holder.eloView.setVisibility(View.GONE);
        }

        // Both branches make the indicator visible, and only the image differs: user type 1 gets
        // one icon and every other or null type gets the online-user icon.
        if(challenge.getP1().getUserType() != null && challenge.getP1().getUserType().intValue() == 1) {
            holder.userIndicator.setVisibility(View.VISIBLE);
            holder.userIndicator.setImageResource(R.drawable.miko_chess_icon);
        } else {
            holder.userIndicator.setVisibility(View.VISIBLE);
            holder.userIndicator.setImageResource(R.drawable.ic_online_user);
        }
    }

    @Override
    public ChallengeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row view to the parent itself.
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.openchallenges_row, parent, false);
        return new ChallengeViewHolder(itemView);
    }





    /**
     * Inner, not static, so clicks can read the adapter's challenges, challengeIds, currentPlayer
     * and actionListener.
     */
    public class ChallengeViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView nameView, eloView, timeView;
        RoundedImageView avatarView;
        ImageView favouriteIcon;
        LinearLayout acceptButton;
        View onlineDot;
        ImageView sideIndicator;
        ImageView eloIcon;
        ImageView clockIcon;
        private final TextView acceptText;
        ImageView countryFlag, userIndicator;

        public ChallengeViewHolder(View itemView) {
            super(itemView);
            nameView = itemView.findViewById(R.id.display_name);
            eloView = itemView.findViewById(R.id.elorating);
            timeView = itemView.findViewById(R.id.gametime);
            avatarView = itemView.findViewById(R.id.profile_image);
            favouriteIcon = itemView.findViewById(R.id.favourite_image);
            acceptButton = itemView.findViewById(R.id.acceptbtn);
            onlineDot = itemView.findViewById(R.id.green_dot);
            sideIndicator = itemView.findViewById(R.id.sideindicator);
            eloIcon = itemView.findViewById(R.id.eloicon);
            clockIcon = itemView.findViewById(R.id.clockicon);
            acceptText = itemView.findViewById(R.id.acceptbtntext);
            countryFlag = itemView.findViewById(R.id.countryFed);
            userIndicator = itemView.findViewById(R.id.userindicator);
            // Only the accept button gets the listener; the rest of the row does not respond to
            // taps.
            acceptButton.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if(v.getId() == R.id.acceptbtn) {
                // NO_POSITION appears while the row is detached or a layout pass is pending; the
                // tap is ignored then rather than indexing the list with -1.
                int position = getLayoutPosition();
                if (position == RecyclerView.NO_POSITION) {
                    return;
                }
                Challenge challenge = challenges.get(position);
                AppUtils.log("OPCF accept lobby = " + challenge);
                // Same ownership test as in binding, so the action always matches the label shown:
                // delete for the creator, accept for anyone else.
                if(challenge.getP1().getPlayerId().equals(currentPlayer.getPlayerId())) {
                    actionListener.onDelete(challenge.getChallengeId());
                } else {
                    actionListener.onAccept(challenge, challengeIds.get(position));
                }

            }
        }
    }
}
