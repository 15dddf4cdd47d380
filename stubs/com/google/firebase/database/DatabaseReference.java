// Stand-in for Firebase Realtime Database (not served here): a path in the in-memory tree.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;

public class DatabaseReference {

    private final FirebaseDatabase database;
    private final List<String> path;

    DatabaseReference(FirebaseDatabase database, List<String> path) {
        this.database = database;
        this.path = path;
    }

    /** The last segment of the path; null at the root. */
    public String getKey() {
        return path.isEmpty() ? null : path.get(path.size() - 1);
    }

    /** A new child with a unique key that sorts after those pushed before it. */
    public DatabaseReference push() {
        List<String> child = new ArrayList<>(path);
        child.add(database.pushKey());
        return new DatabaseReference(database, child);
    }

    public void setValue(Object value) {
        database.setValue(path, value);
    }

    /** Called with the current value at once and again after each change under this path. */
    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        database.addListener(path, listener);
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        // Drops this listener at every path, unlike the real client's per-path removal.
        database.removeListener(listener);
    }
}
