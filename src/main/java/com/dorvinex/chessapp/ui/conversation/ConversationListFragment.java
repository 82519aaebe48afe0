/*
 * Shows the local player's conversations, read from the database node under that player's id, as a
 * plain two-line list. The listener is attached in onStart and removed in onStop, so the list
 * updates only while the screen is started. Each update replaces the whole list and redraws it.
 * Tapping a row, or the arrival of the row whose key equals the selected id, builds the other
 * player from that row and swaps in the chat screen for that pair.
 */
package com.dorvinex.chessapp.ui.conversation;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dorvinex.chessapp.util.AppUtils;
import com.dorvinex.chessmoves.model.Player;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.selmetec.chat.ChatFragment;
import com.valledor.chess.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The user's chats (conversations/<playerId>, written by ChatFragment): the other player and the
 * last message. A tap opens the chat; with a selected player id that chat opens at once.
 */
public class ConversationListFragment extends Fragment implements ValueEventListener {
    /**
     * The child snapshots of the latest update, in database order; rows and their positions come
     * straight from this list.
     */
    private final List<DataSnapshot> conversations = new ArrayList<>();
    private RecyclerView.Adapter<RecyclerView.ViewHolder> adapter;
    private Player player;
    /**
     * Key of the conversation to open automatically; it is cleared after the first match so that
     * later updates do not open the chat again.
     */
    private String selectedId;

    public static ConversationListFragment newInstance(String selectedId) {
        ConversationListFragment fragment = new ConversationListFragment();
        Bundle args = new Bundle();
        args.putString("selectedid", selectedId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read once here; onStart and onStop use its id to address the same node, so both must see
        // the same player.
        player = AppUtils.getPlayer(getContext());
        selectedId = requireArguments().getString("selectedid");
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RecyclerView recyclerView = new RecyclerView(requireContext());
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        adapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @NonNull
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                // ViewHolder is abstract, hence the empty anonymous subclass around the stock
                // two-line item.
                return new RecyclerView.ViewHolder(inflater.inflate(android.R.layout.simple_list_item_2, parent, false)) {
                };
            }

            @Override
            public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
                DataSnapshot conversation = conversations.get(position);
                ((TextView) holder.itemView.findViewById(android.R.id.text1)).setText(conversation.child("name").getValue(String.class));
                ((TextView) holder.itemView.findViewById(android.R.id.text2)).setText(conversation.child("text").getValue(String.class));
                // The listener is set on every bind so that a recycled row opens the conversation
                // it now shows, not the one it showed before.
                holder.itemView.setOnClickListener(v -> openChat(conversation));
            }

            @Override
            public int getItemCount() {
                return conversations.size();
            }
        };
        recyclerView.setAdapter(adapter);
        return recyclerView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered after onCreateView has built the adapter, which onDataChange needs for its
        // redraw.
        FirebaseDatabase.getInstance().getReference("conversations").child(player.getPlayerId()).addValueEventListener(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        FirebaseDatabase.getInstance().getReference("conversations").child(player.getPlayerId()).removeEventListener(this);
    }

    private void openChat(DataSnapshot conversation) {
        // The row's key is the other player's id; the name and photo come from the row's own
        // fields.
        Player other = new Player().setPlayerId(conversation.getKey())
                .setDisplayName(conversation.child("name").getValue(String.class))
                .setPhotoUrl(conversation.child("photo").getValue(String.class));
        // Added to the back stack, so Back returns to this list.
        getParentFragmentManager().beginTransaction().replace(R.id.content_main,
                ChatFragment.newInstance(ChatConversation.createChallenge(player, other), 65, true)).addToBackStack(null).commit();
    }

    @Override
    public void onDataChange(@NonNull DataSnapshot snapshot) {
        conversations.clear();
        for (DataSnapshot conversation : snapshot.getChildren()) {
            conversations.add(conversation);
            // Children always have keys, and a null selected id never matches, so with no
            // selection nothing opens.
            if (conversation.getKey().equals(selectedId)) {
                selectedId = null;
                openChat(conversation);
            }
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onCancelled(@NonNull DatabaseError error) {
    }
}
