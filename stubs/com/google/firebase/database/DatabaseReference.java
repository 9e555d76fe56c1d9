/*
 * Stand-in for Firebase Realtime Database: a path in the in-memory tree of FirebaseDatabase.
 */
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;

public class DatabaseReference {

    private static long lastPush;

    private final FirebaseDatabase database;

    private final List<String> path;

    DatabaseReference(FirebaseDatabase database, List<String> path) {
        this.database = database;
        this.path = path;
    }

    public DatabaseReference child(String pathString) {
        List<String> childPath = new ArrayList<>(path);
        childPath.addAll(database.getReference(pathString).path);
        return new DatabaseReference(database, childPath);
    }

    public String getKey() {
        return path.isEmpty() ? null : path.get(path.size() - 1);
    }

    /** A new child whose key sorts after every key pushed before it. */
    public DatabaseReference push() {
        // Keys are "-" plus a decimal count of microseconds, not Firebase's twenty-character push
        // IDs, and their order holds only while they keep one length.
        long key;
        synchronized (DatabaseReference.class) {
            key = lastPush = Math.max(lastPush + 1, System.currentTimeMillis() * 1000);
        }
        return child("-" + key);
    }

    public void setValue(Object value) {
        database.write(path, value);
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        database.listen(path, listener);
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        database.unlisten(listener);
    }
}
