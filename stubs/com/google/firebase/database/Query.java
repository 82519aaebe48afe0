// Stand-in for Firebase Realtime Database's Query (not served here): listens on one path of the
// in-memory tree kept by FirebaseDatabase.
package com.google.firebase.database;

public class Query {
    final FirebaseDatabase db;
    final String path;

    Query(FirebaseDatabase db, String path) {
        this.db = db;
        this.path = path;
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        db.addListener(path, listener, null);
        return listener;
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        db.singleEvent(path, listener);
    }

    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        db.addListener(path, null, listener);
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        db.removeListener(path, listener);
    }

    public void removeEventListener(ChildEventListener listener) {
        db.removeListener(path, listener);
    }
}
