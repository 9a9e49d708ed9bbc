// Stand-in for a Firebase Realtime Database snapshot (not served by the registry): getValue maps the
// node onto the class's bean setters, as the SDK does.
package com.google.firebase.database;

import com.google.firebase.StubTree;
import com.google.gson.JsonElement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DataSnapshot {
    private final String key;
    private final JsonElement value;

    DataSnapshot(String key, JsonElement value) {
        this.key = key;
        this.value = value;
    }

    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (value.isJsonObject()) {
            for (Map.Entry<String, JsonElement> e : value.getAsJsonObject().entrySet()) {
                children.add(new DataSnapshot(e.getKey(), e.getValue()));
            }
        }
        return children;
    }

    public <T> T getValue(Class<T> type) {
        try {
            return StubTree.toObject(value, type);
        } catch (ReflectiveOperationException | RuntimeException e) {
            throw new DatabaseException("Failed to convert value of " + key + " to " + type.getName(), e);
        }
    }
}
