/*
 * Stand-in for Crashlytics, which is not served here: it keeps the user id and custom keys the
 * app sets in memory, where a crash report would read them. Nothing is sent anywhere.
 */
package com.google.firebase.crashlytics;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class FirebaseCrashlytics {
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    private final Map<String, Object> keys = new ConcurrentHashMap<>();
    private volatile String userId;

    private FirebaseCrashlytics() {}

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public void setUserId(String id) {
        userId = id;
    }

    public void setCustomKey(String key, String value) {
        keys.put(key, value);
    }

    public void setCustomKey(String key, int value) {
        keys.put(key, value);
    }
}
