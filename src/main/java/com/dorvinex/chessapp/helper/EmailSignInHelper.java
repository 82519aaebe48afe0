/*
 * Sign-in runs in two asynchronous steps: signIn starts the Firebase email and password call, and
 * only after it succeeds does loadPlayer read users/<uid> once. The callback is the only output,
 * and each step reports its failure through onSignInError.
 */
package com.dorvinex.chessapp.helper;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthException;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.dorvinex.chessapp.pojo.User;
import com.dorvinex.chessapp.util.AuthListener;
import com.dorvinex.chessmoves.model.Player;

/**
 * Signs in with email and password, then reads the user's Player from users/<uid>. A user with no
 * record yet gets one built from the Firebase account and saved there. Either way the callback
 * gets the Player, or the Firebase error code on failure.
 */
public class EmailSignInHelper {

    /**
     * onSaveUserFinished gets either the Player already stored or the new one built from the
     * account.
     */
    public interface EmailSignInCallback {
        void onSaveUserFinished(Player player);

        /**
         * code is a FirebaseAuthException error code, or else the text of the exception or
         * DatabaseError.
         */
        void onSignInError(String code);
    }

    private final FirebaseAuth auth;
    private final EmailSignInCallback callback;
    /**
     * Scopes the completion listener, which Play Services removes when this activity stops, so a
     * sign-in that finishes later reaches no callback.
     */
    private final Activity activity;

    public EmailSignInHelper(FirebaseAuth auth, AuthListener authListener, EmailSignInCallback callback, Activity activity) {
        this.auth = auth;
        this.callback = callback;
        this.activity = activity;
    }

    public void signIn(String email, String password, Context context, String deeplink) {
        auth.signInWithEmailAndPassword(email, password)
                .addOnCompleteListener(activity, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        if (task.isSuccessful()) {
                            // On success the current user is the account just signed in.
                            loadPlayer(auth.getCurrentUser());
                        } else if (task.getException() instanceof FirebaseAuthException) {
                            // Only auth exceptions carry a stable error code.
                            callback.onSignInError(((FirebaseAuthException) task.getException()).getErrorCode());
                        } else {
                            // String.valueOf turns a null exception into "null" instead of
                            // throwing.
                            callback.onSignInError(String.valueOf(task.getException()));
                        }
                    }
                });
    }

    private void loadPlayer(final FirebaseUser user) {
        // Final so that the listener below can write a new record back to this same node.
        final DatabaseReference ref = FirebaseDatabase.getInstance().getReference("users").child(user.getUid());
        ref.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                // A missing node yields null rather than an empty User.
                User stored = snapshot.exists() ? snapshot.getValue(User.class) : null;
                // A record with no playerinfo counts as missing, so the record built below
                // replaces it.
                if (stored != null && stored.getPlayerinfo() != null) {
                    callback.onSaveUserFinished(stored.getPlayerinfo());
                    return;
                }
                Player player = new Player();
                player.setPlayerId(user.getUid());
                player.setDisplayName(user.getDisplayName());
                player.setEmail(user.getEmail());
                User newUser = new User();
                newUser.setPlayerinfo(player);
                // The write is not awaited: the callback runs at once, even if the save later
                // fails.
                ref.setValue(newUser);
                callback.onSaveUserFinished(player);
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                callback.onSignInError(String.valueOf(error));
            }
        });
    }
}
