// Stand-in for a Cloud Firestore document snapshot (not served by the registry): toObject maps the
// stored fields onto the class's bean setters.
package com.google.firebase.firestore;

import com.google.firebase.StubTree;
import com.google.gson.JsonObject;

public class DocumentSnapshot {
    private final String id;
    private final JsonObject data;

    DocumentSnapshot(String id, JsonObject data) {
        this.id = id;
        this.data = data;
    }

    public boolean exists() {
        return data != null;
    }

    public <T> T toObject(Class<T> type) {
        try {
            return StubTree.toObject(data, type);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("Could not deserialize document " + id, e);
        }
    }
}
