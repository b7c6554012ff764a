package com.garbevia.bestring.kds.net;

/** App-wide record of the platform API's observed reachability. Thread-safe (static volatiles). */
public final class ApiReachability {

    /** Last time a queue fetch was served; -1 until the first one. */
    private static volatile long lastQueueFetchMs = -1L;
    /**
     * Only markQueueFetch clears this flag; markSuccess leaves it set.
     */
    private static volatile boolean lastQueueFetchFailed;

    /** Last time the platform served any response; 0 until the first one. */
    private static volatile long lastSuccessMs;

    private ApiReachability() {}

    /** A queue response was served; clears the failed flag. */
    public static void markQueueFetch(long atMs) {
        lastQueueFetchMs = atMs;
        // These are two separate volatile writes, so a reader can briefly see the new time
        // together with the old flag.
        lastQueueFetchFailed = false;
    }

    /** A queue fetch failed to reach the platform. */
    public static void markQueueFetchFailed() {
        // lastQueueFetchMs keeps the time of the last served fetch, so the time since the last
        // good fetch stays readable.
        lastQueueFetchFailed = true;
    }

    public static boolean lastQueueFetchFailed() {
        return lastQueueFetchFailed;
    }

    public static long lastQueueFetchMs() {
        return lastQueueFetchMs;
    }

    /** Any response received from the platform. */
    public static void markSuccess(long atMs) {
        // Does not touch the queue-fetch fields.
        lastSuccessMs = atMs;
    }

    public static long lastSuccessMs() {
        return lastSuccessMs;
    }

    /** Back to a fresh "never contacted" state. */
    public static void reset() {
        lastQueueFetchMs = -1L;
        lastQueueFetchFailed = false;
        lastSuccessMs = 0L;
    }
}
