// Stand-in for a Firebase Realtime Database query (not served by the registry), computed on the
// in-memory tree; the result of a single read reaches the listener on the main thread.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class Query {
    final FirebaseDatabase database;
    final String path;
    private final String orderByChild;
    private final Double startAt;
    private final Integer limit;

    Query(FirebaseDatabase database, String path, String orderByChild, Double startAt, Integer limit) {
        this.database = database;
        this.path = path;
        this.orderByChild = orderByChild;
        this.startAt = startAt;
        this.limit = limit;
    }

    public Query orderByChild(String child) {
        return new Query(database, path, child, startAt, limit);
    }

    public Query startAt(double value) {
        return new Query(database, path, orderByChild, value, limit);
    }

    public Query limitToFirst(int count) {
        return new Query(database, path, orderByChild, startAt, count);
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        JsonObject result = new JsonObject();
        synchronized (database) {
            JsonElement node = node(false);
            // A missing node yields an empty object, so getValue builds an empty instance where
            // the SDK returns null.
            if (node != null && node.isJsonObject()) {
                List<Map.Entry<String, JsonElement>> children = new ArrayList<>(node.getAsJsonObject().entrySet());
                if (orderByChild != null) {
                    // Without orderByChild, children keep stored order, not the SDK's key order,
                    // and every non-numeric value ties with nulls, unlike the SDK, which ranks
                    // booleans, strings and objects apart.
                    children.sort(Comparator.comparingDouble(c -> order(c.getValue())));
                }
                for (Map.Entry<String, JsonElement> child : children) {
                    if (startAt != null && order(child.getValue()) < startAt) continue;
                    if (limit != null && result.size() >= limit) break;
                    result.add(child.getKey(), child.getValue().deepCopy());
                }
            }
        }
        String key = path.substring(path.lastIndexOf('/') + 1);
        new Handler(Looper.getMainLooper()).post(() -> listener.onDataChange(new DataSnapshot(key, result)));
    }

    // Children without a numeric value of the ordering child sort first, as nulls do in Firebase.
    private double order(JsonElement child) {
        if (orderByChild == null) return 0;
        if (child.isJsonObject()) {
            JsonElement v = child.getAsJsonObject().get(orderByChild);
            if (v != null && v.isJsonPrimitive() && v.getAsJsonPrimitive().isNumber()) return v.getAsDouble();
        }
        return Double.NEGATIVE_INFINITY;
    }

    JsonElement node(boolean create) {
        JsonElement node = database.root;
        if (path.isEmpty()) return node;
        for (String segment : path.split("/")) {
            JsonObject parent = node.getAsJsonObject();
            if (!parent.has(segment) || !parent.get(segment).isJsonObject() && create) {
                if (!create) return null;
                parent.add(segment, new JsonObject());
            }
            node = parent.get(segment);
        }
        return node;
    }
}
