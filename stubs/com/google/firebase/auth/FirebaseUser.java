// Stand-in for Firebase Authentication's FirebaseUser (not served here): an in-memory account;
// ID tokens are random strings made here, a new one on each forced refresh.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseUser {
    private final String uid;
    private final String email;
    final String password;
    private String displayName;
    private String idToken;

    FirebaseUser(String uid, String email, String password) {
        this.uid = uid;
        this.email = email;
        this.password = password;
    }

    public String getUid() {
        return uid;
    }

    public String getEmail() {
        return email;
    }

    public synchronized String getDisplayName() {
        return displayName;
    }

    public synchronized Task<GetTokenResult> getIdToken(boolean forceRefresh) {
        if (forceRefresh || idToken == null) idToken = UUID.randomUUID().toString();
        return Tasks.forResult(new GetTokenResult(idToken));
    }

    public synchronized Task<Void> updateProfile(UserProfileChangeRequest request) {
        if (request.getDisplayName() != null) displayName = request.getDisplayName();
        return Tasks.forResult(null);
    }
}
