package com.garbevia.bestring.kds.queue;

import java.io.IOException;
import java.util.List;

/**
 * Fetches the queue and hands it to the store, counting consecutive failures.
 */
public class QueuePoller {

    /** How often the queue is polled. */
    public static final long POLL_INTERVAL_MS = 20_000L;

    /** Seam so the poller is testable without a real vendor client. */
    public interface QueueFetcher {
        List<QueueOrder> fetch() throws IOException;
    }

    public interface Listener {
        /** Fired after every attempt, success or failure. */
        void onQueueChanged();
    }

    private final QueueFetcher fetcher;
    private final QueueStore store;
    private final Listener listener;

    private int consecutiveFailures = 0;

    public QueuePoller(QueueFetcher fetcher, QueueStore store, Listener listener) {
        this.fetcher = fetcher;
        this.store = store;
        this.listener = listener;
    }

    /**
     * One poll attempt.
     *
     * @return whether the fetch succeeded
     */
    public boolean pollOnce(long nowMs) {
        // Only IOException counts as a failed poll. Any other exception propagates without
        // touching the counter, the store or the listener.
        try {
            List<QueueOrder> orders = fetcher.fetch();
            // The store is updated before the listener fires, so listeners see the new orders.
            store.onFetched(orders, nowMs);
            consecutiveFailures = 0;
            listener.onQueueChanged();
            return true;
        } catch (IOException e) {
            consecutiveFailures++;
            // The store learns of the failure before the listener fires, so what listeners read
            // already reflects it.
            store.onFetchFailed();
            listener.onQueueChanged();
            return false;
        }
    }

    public int getConsecutiveFailures() {
        return consecutiveFailures;
    }

    /** Two misses in a row is "can no longer read the queue", not a single dropped packet. */
    public boolean isDegraded() {
        // For example, fail then fail gives 2, which is degraded; a single success resets the
        // count to 0.
        return consecutiveFailures >= 2;
    }
}
