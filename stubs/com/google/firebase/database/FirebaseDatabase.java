// Stand-in for the Firebase Realtime Database (not served by the registry): the data live in an
// in-memory JSON tree, seeded from the JSON file named by the system property
// "firebase.database.file" or given to load().
package com.google.firebase.database;

import com.google.firebase.StubTree;
import com.google.gson.JsonObject;

public class FirebaseDatabase {
    private static FirebaseDatabase instance;
    JsonObject root;

    private FirebaseDatabase(JsonObject root) {
        this.root = root;
    }

    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) instance = new FirebaseDatabase(StubTree.seed("firebase.database.file"));
        return instance;
    }

    /** Replaces the whole tree with the given JSON object. */
    public synchronized void load(String json) {
        root = StubTree.parse(json);
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(this, path.replaceAll("^/+|/+$", ""));
    }
}
