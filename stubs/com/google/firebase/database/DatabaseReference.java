// Stand-in for Firebase Realtime Database's DatabaseReference (not served here): a path into the
// in-memory tree kept by FirebaseDatabase; writes complete at once.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;

public class DatabaseReference extends Query {

    DatabaseReference(FirebaseDatabase db, String path) {
        super(db, path);
    }

    static String keyOf(String path) {
        return path.isEmpty() ? null : path.substring(path.lastIndexOf('/') + 1);
    }

    /** pathString may hold several segments ("a/b/c"); empty segments are dropped. */
    public DatabaseReference child(String pathString) {
        StringBuilder p = new StringBuilder(path);
        for (String s : pathString.split("/")) {
            if (s.isEmpty()) continue;
            if (p.length() > 0) p.append('/');
            p.append(s);
        }
        return new DatabaseReference(db, p.toString());
    }

    public DatabaseReference push() {
        return child(db.pushKey());
    }

    public Task<Void> setValue(Object value) {
        return db.set(path, value);
    }

    public Task<Void> removeValue() {
        return db.set(path, null);
    }

    public void runTransaction(Transaction.Handler handler) {
        db.transaction(path, handler);
    }

    public String getKey() {
        return keyOf(path);
    }
}
