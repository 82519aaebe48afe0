/*
 * Opens the chat from a parcelled conversation and listens to its messages node only between
 * onStart and onStop. Every change rebuilds the displayed lines from the whole node and refreshes
 * the list. Sending pushes one message and then overwrites the conversation summary in both
 * players' lists, each keyed by the other player's id, so a summary holds the latest text sent
 * from this screen. isOpen follows the same start-to-stop window.
 */
package com.selmetec.chat;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dorvinex.chessapp.pojo.LocalChallenge;
import com.dorvinex.chessapp.pojo.LocalPlayer;
import com.dorvinex.chessapp.util.AppUtils;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.valledor.chess.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The chat of two players (p1 the user, p2 the other player of the conversation). Messages live
 * under chats/<conversationId>; each side's conversation list under
 * conversations/<playerId>/<otherId> keeps the other player (id, name, photo) and the last message.
 */
public class ChatFragment extends Fragment implements ValueEventListener {
    /** True while a chat is on screen. */
    public static boolean isOpen;

    /**
     * Supplies p1, p2 and challengeId; challengeId names the child under chats.
     */
    private LocalChallenge conversation;
    private DatabaseReference messagesRef;
    /**
     * One display line per message, as name and text, in the order the snapshot gives them.
     */
    private final List<String> lines = new ArrayList<>();
    private RecyclerView.Adapter<RecyclerView.ViewHolder> adapter;

    /** source names the screen that opened the chat (for the log); showTitle shows the other player's name. */
    public static ChatFragment newInstance(LocalChallenge conversation, int source, boolean showTitle) {
        ChatFragment fragment = new ChatFragment();
        Bundle args = new Bundle();
        args.putParcelable("conversation", conversation);
        args.putInt("source", source);
        args.putBoolean("showtitle", showTitle);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        conversation = requireArguments().getParcelable("conversation");
        // The reference is fixed for the fragment's life; the listener is attached later, in
        // onStart.
        messagesRef = FirebaseDatabase.getInstance().getReference("chats").child(conversation.challengeId);
        HashMap<String, Object> event = new HashMap<>();
        // The logged chat event carries only the source number.
        event.put("source", requireArguments().getInt("source"));
        AppUtils.logEvent(getContext(), "chat", event);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_chat, container, false);
        TextView title = view.findViewById(R.id.title);
        title.setText(conversation.p2.displayName);
        title.setVisibility(requireArguments().getBoolean("showtitle") ? View.VISIBLE : View.GONE);
        RecyclerView recyclerView = view.findViewById(R.id.recyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        adapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @NonNull
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                // Rows use the platform's one-line list item, whose root is a TextView; the cast
                // in onBindViewHolder depends on that.
                return new RecyclerView.ViewHolder(inflater.inflate(android.R.layout.simple_list_item_1, parent, false)) {
                };
            }

            @Override
            public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
                ((TextView) holder.itemView).setText(lines.get(position));
            }

            @Override
            public int getItemCount() {
                return lines.size();
            }
        };
        recyclerView.setAdapter(adapter);
        EditText input = view.findViewById(R.id.chatinput);
        view.findViewById(R.id.send).setOnClickListener(v -> {
            String text = input.getText().toString().trim();
            // Whitespace-only input is not sent, and the field is cleared only after a send.
            if (!text.isEmpty()) {
                send(text);
                input.setText("");
            }
        });
        return view;
    }

    private void send(String text) {
        HashMap<String, Object> message = new HashMap<>();
        message.put("from", conversation.p1.playerId);
        message.put("name", conversation.p1.displayName);
        message.put("text", text);
        // The time is the device clock in milliseconds.
        message.put("time", System.currentTimeMillis());
        // push() adds a new child under a generated key, so messages never overwrite each other.
        messagesRef.push().setValue(message);
        // The summaries are written right after the message without waiting for that write to
        // finish, one for each side.
        saveSummary(conversation.p1, conversation.p2, text);
        saveSummary(conversation.p2, conversation.p1, text);
    }

    /** The conversation as it shows in the owner's list: the other player and the last message. */
    private void saveSummary(LocalPlayer owner, LocalPlayer other, String text) {
        HashMap<String, Object> summary = new HashMap<>();
        summary.put("id", other.playerId);
        summary.put("name", other.displayName);
        summary.put("photo", other.photoUrl);
        summary.put("text", text);
        summary.put("time", System.currentTimeMillis());
        // setValue replaces the whole summary node, so only the last message is kept there.
        FirebaseDatabase.getInstance().getReference("conversations").child(owner.playerId).child(other.playerId).setValue(summary);
    }

    @Override
    public void onStart() {
        super.onStart();
        // isOpen and the Firebase listener share the window between onStart and onStop.
        isOpen = true;
        messagesRef.addValueEventListener(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        isOpen = false;
        // Removing the listener stops updates while the fragment is not started.
        messagesRef.removeEventListener(this);
    }

    @Override
    public void onDataChange(@NonNull DataSnapshot snapshot) {
        // The snapshot holds every message, so the list is replaced rather than appended to; a
        // missing name or text shows as null.
        lines.clear();
        for (DataSnapshot message : snapshot.getChildren())
            lines.add(message.child("name").getValue(String.class) + ": " + message.child("text").getValue(String.class));
        // A full refresh, since any line may have changed.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onCancelled(@NonNull DatabaseError error) {
    }
}
