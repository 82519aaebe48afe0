/*
 * logIn first checks, without waiting, for a stored Player, a current Firebase user and a matching
 * e-mail. Only then does it read users/<playerId> once and replace the stored Player with the
 * server's playerinfo. The listener then hears onProfileUpdated or onError.
 */
package com.dorvinex.chessapp.helper;

import android.content.Context;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.dorvinex.chessapp.pojo.User;
import com.dorvinex.chessapp.util.AppUtils;
import com.dorvinex.chessmoves.model.Player;

/**
 * Checks that the stored player is signed in to the game server and refreshes their profile from
 * it (users/<playerId>).
 */
public class PlayHelper {

    public interface PlayListener {
        void onMembershipResult(int membership);

        void onRegistrationDone();

        void onProfileUpdated();

        void onError();
    }

    private final Context context;
    private final PlayListener listener;

    public PlayHelper(Context context, PlayListener listener) {
        // Holds the application context, since the object outlives the call until the database
        // read returns.
        this.context = context.getApplicationContext();
        this.listener = listener;
    }

    /**
     * With an e-mail, it must be the signed-in account's; null accepts the current account.
     */
    public void logIn(String email) {
        Player player = AppUtils.getPlayer(context);
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        // The e-mail comparison ignores case. The lookup below uses the stored player's id, which
        // is not compared with the Firebase uid.
        if (player == null || user == null || (email != null && !email.equalsIgnoreCase(user.getEmail()))) {
            listener.onError();
            return;
        }
        FirebaseDatabase.getInstance().getReference().child("users").child(player.getPlayerId())
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot snapshot) {
                        // A missing node maps to null and ends in onError.
                        User stored = snapshot.getValue(User.class);
                        if (stored != null && stored.getPlayerinfo() != null) {
                            // Overwrites the locally saved player with the server copy.
                            AppUtils.setPlayer(context, stored.getPlayerinfo());
                            listener.onProfileUpdated();
                        } else {
                            listener.onError();
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError error) {
                        // A cancelled read is reported without its error detail.
                        listener.onError();
                    }
                });
    }
}
