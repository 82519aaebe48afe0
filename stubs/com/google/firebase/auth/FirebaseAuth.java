// Stand-in for Firebase Authentication (not served here): email/password accounts kept in memory
// for the process. It makes the service's checks (badly formed email, password under 6 characters,
// email in use, no such user, wrong password) and fails with the service's error codes.
package com.google.firebase.auth;

import android.util.Patterns;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public class FirebaseAuth {
    private static FirebaseAuth instance;
    private final Map<String, FirebaseUser> accounts = new HashMap<>();
    private FirebaseUser currentUser;

    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) instance = new FirebaseAuth();
        return instance;
    }

    public synchronized FirebaseUser getCurrentUser() {
        return currentUser;
    }

    /**
     * Unlike Firebase, tasks come back already complete rather than finishing later. An empty
     * email or password gives a failed task here, where Firebase throws IllegalArgumentException.
     */
    public synchronized Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) return Tasks.forException(invalidEmail());
        if (password.length() < 6) {
            return Tasks.forException(new FirebaseAuthWeakPasswordException("ERROR_WEAK_PASSWORD",
                    "The given password is invalid. [ Password should be at least 6 characters ]"));
        }
        String key = email.toLowerCase(Locale.ROOT);
        if (accounts.containsKey(key)) {
            return Tasks.forException(new FirebaseAuthUserCollisionException("ERROR_EMAIL_ALREADY_IN_USE",
                    "The email address is already in use by another account."));
        }
        FirebaseUser user = new FirebaseUser(UUID.randomUUID().toString().replace("-", ""), email, password);
        accounts.put(key, user);
        return signedIn(user);
    }

    public synchronized Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) return Tasks.forException(invalidEmail());
        FirebaseUser user = accounts.get(email.toLowerCase(Locale.ROOT));
        if (user == null) return Tasks.forException(noUser());
        if (!user.password.equals(password)) {
            return Tasks.forException(new FirebaseAuthInvalidCredentialsException("ERROR_WRONG_PASSWORD",
                    "The password is invalid or the user does not have a password."));
        }
        return signedIn(user);
    }

    /** There is no mail service here: a known address succeeds and nothing is sent. */
    public synchronized Task<Void> sendPasswordResetEmail(String email) {
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) return Tasks.forException(invalidEmail());
        if (!accounts.containsKey(email.toLowerCase(Locale.ROOT))) return Tasks.forException(noUser());
        return Tasks.forResult(null);
    }

    /**
     * Only the current user is cleared, since there are no auth-state listeners to notify here,
     * unlike Firebase.
     */
    public synchronized void signOut() {
        currentUser = null;
    }

    private Task<AuthResult> signedIn(FirebaseUser user) {
        currentUser = user;
        return Tasks.forResult(() -> user);
    }

    private static FirebaseAuthException invalidEmail() {
        return new FirebaseAuthInvalidCredentialsException("ERROR_INVALID_EMAIL", "The email address is badly formatted.");
    }

    private static FirebaseAuthException noUser() {
        return new FirebaseAuthInvalidUserException("ERROR_USER_NOT_FOUND",
                "There is no user record corresponding to this identifier. The user may have been deleted.");
    }
}
