// Stand-in for a Cloud Firestore query (not served by the registry), computed on the in-memory
// tree; whereIn(field, values) keeps the documents whose field equals one of the values.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Query {
    final FirebaseFirestore firestore;
    final String collection;
    private final String field;
    private final List<JsonElement> values;

    Query(FirebaseFirestore firestore, String collection, String field, List<JsonElement> values) {
        this.firestore = firestore;
        this.collection = collection;
        this.field = field;
        this.values = values;
    }

    public Query whereIn(String field, List<?> values) {
        List<JsonElement> trees = new ArrayList<>();
        Gson gson = new Gson();
        for (Object v : values) trees.add(gson.toJsonTree(v));
        // A second whereIn replaces the first, where Firestore combines filters; an empty list
        // matches nothing, where Firestore rejects it.
        return new Query(firestore, collection, field, trees);
    }

    public Task<QuerySnapshot> get() {
        List<DocumentSnapshot> found = new ArrayList<>();
        synchronized (firestore) {
            for (Map.Entry<String, JsonElement> doc : firestore.documents(collection, false).entrySet()) {
                JsonObject data = doc.getValue().getAsJsonObject();
                if (field == null || values.contains(data.get(field))) {
                    found.add(new DocumentSnapshot(doc.getKey(), data.deepCopy()));
                }
            }
        }
        return Tasks.forResult(new QuerySnapshot(found));
    }
}
