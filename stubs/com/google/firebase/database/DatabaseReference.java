// Stand-in for a Firebase Realtime Database reference (not served by the registry): push makes a
// new child with a new chronological key.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.StubTree;
import com.google.gson.JsonObject;

public class DatabaseReference extends Query {
    private static long lastPushTime;
    private static int pushCounter;

    DatabaseReference(FirebaseDatabase database, String path) {
        super(database, path, null, null, null);
    }

    public DatabaseReference child(String child) {
        return new DatabaseReference(database, path.isEmpty() ? child : path + "/" + child);
    }

    public DatabaseReference push() {
        long now = System.currentTimeMillis();
        synchronized (DatabaseReference.class) {
            pushCounter = now == lastPushTime ? pushCounter + 1 : 0;
            lastPushTime = now;
            // Keys are decimal time plus a counter, not the SDK's 20-character keys with random
            // characters.
            return child(String.format("-%013d%04d", now, pushCounter));
        }
    }

    public String getKey() {
        return path.isEmpty() ? null : path.substring(path.lastIndexOf('/') + 1);
    }

    public Task<Void> setValue(Object value) {
        try {
            synchronized (database) {
                int slash = path.lastIndexOf('/');
                JsonObject parent = slash < 0 ? database.root
                        : new DatabaseReference(database, path.substring(0, slash)).node(true).getAsJsonObject();
                // Null is stored as a JSON null, while the SDK deletes the node.
                parent.add(path.substring(slash + 1), StubTree.toTree(value));
            }
            return Tasks.forResult(null);
        } catch (ReflectiveOperationException e) {
            throw new DatabaseException("Could not serialize " + value, e);
        }
    }
}
