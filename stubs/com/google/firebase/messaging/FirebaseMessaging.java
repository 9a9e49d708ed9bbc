// Stand-in for Firebase Cloud Messaging (not served by the registry): keeps each subscribed topic
// in `topics` and writes it to the log.
package com.google.firebase.messaging;

import android.util.Log;
import java.util.LinkedHashSet;
import java.util.Set;

public class FirebaseMessaging {
    public static final Set<String> topics = new LinkedHashSet<>();
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    public void subscribeToTopic(String topic) {
        synchronized (topics) {
            topics.add(topic);
        }
        Log.i("FirebaseMessaging", "subscribed to " + topic);
    }
}
