// Stand-in for Cloud Firestore (not served by the registry): the collections live in an in-memory
// JSON tree, { collection: { documentId: document } }, seeded from the JSON file named by the
// system property "firebase.firestore.file" or given to load().
package com.google.firebase.firestore;

import com.google.firebase.StubTree;
import com.google.gson.JsonObject;

public class FirebaseFirestore {
    private static FirebaseFirestore instance;
    JsonObject root;

    private FirebaseFirestore(JsonObject root) {
        this.root = root;
    }

    public static synchronized FirebaseFirestore getInstance() {
        if (instance == null) instance = new FirebaseFirestore(StubTree.seed("firebase.firestore.file"));
        return instance;
    }

    /** Replaces every collection with the ones in the given JSON object. */
    public synchronized void load(String json) {
        root = StubTree.parse(json);
    }

    public CollectionReference collection(String path) {
        return new CollectionReference(this, path.replaceAll("^/+|/+$", ""));
    }

    synchronized JsonObject documents(String collection, boolean create) {
        if (!root.has(collection)) {
            if (!create) return new JsonObject();
            root.add(collection, new JsonObject());
        }
        return root.getAsJsonObject(collection);
    }
}
