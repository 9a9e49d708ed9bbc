// Stand-in for Firebase Crashlytics (not served by the registry): keeps each recorded exception in
// `recorded` and writes it to the log.
package com.google.firebase.crashlytics;

import android.util.Log;
import java.util.ArrayList;
import java.util.List;

public class FirebaseCrashlytics {
    public static final List<Throwable> recorded = new ArrayList<>();
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public void recordException(Throwable throwable) {
        synchronized (recorded) {
            recorded.add(throwable);
        }
        Log.w("FirebaseCrashlytics", "recorded", throwable);
    }
}
