// Stand-in for a Cloud Firestore document (not served by the registry): set() stores the object's
// bean properties, less those marked with Exclude, in the in-memory tree.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.StubTree;

public class DocumentReference {
    private final FirebaseFirestore firestore;
    private final String collection;
    private final String id;

    DocumentReference(FirebaseFirestore firestore, String collection, String id) {
        this.firestore = firestore;
        this.collection = collection;
        this.id = id;
    }

    public Task<Void> set(Object data) {
        try {
            synchronized (firestore) {
                firestore.documents(collection, true).add(id, StubTree.toTree(data));
            }
            return Tasks.forResult(null);
        } catch (ReflectiveOperationException e) {
            return Tasks.forException(e);
        }
    }
}
