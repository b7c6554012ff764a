package com.garbevia.bestring.kds.telemetry;

import java.io.IOException;
import java.util.List;

/**
 * Batched drain of the durable telemetry window: chunk ({@link #BATCH_SIZE}), delete only the
 * shipped prefix after a successful send, halt on failure (leave rows for the next drain). The
 * transport is the {@link Shipper} port. The send schedule and payload sizing live here too.
 */
public class TelemetryDrain {
    /** Rows sent per chunk. */
    public static final int BATCH_SIZE = 50;
    /** Flush once the oldest pending row has waited this long. */
    public static final long MAX_INTERVAL_MS = 300_000L;
    /** Cap on the failure backoff. */
    public static final long MAX_BACKOFF_MS = 1_800_000L;
    /** The estimated body budget per chunk. */
    public static final int MAX_BODY_BYTES = 6 * 1024;
    public static final int MIN_BATCH = 50;

    /** Approximate wire cost of one event besides its detail JSON. */
    private static final int PER_EVENT_OVERHEAD_BYTES = 80;

    /**
     * Decides whether a flush should fire now. Nothing pending -> never due. After failures, due
     * once the oldest row has waited {@link #backoffMs}; otherwise due at {@link #BATCH_SIZE}
     * pending rows or once the oldest has waited {@link #MAX_INTERVAL_MS}.
     *
     * @param pending          rows not yet uploaded
     * @param pendingAgeMs     age of the oldest pending row
     * @param consecutiveFails failed flushes since the last success
     */
    public static boolean isDue(int pending, long pendingAgeMs, int consecutiveFails) {
        if (pending <= 0) {
            return false;
        }
        if (consecutiveFails > 0) {
            // While backing off, reaching BATCH_SIZE rows does not trigger a flush. Only the age
            // of the oldest row does.
            return pendingAgeMs >= backoffMs(consecutiveFails);
        }
        return pending >= BATCH_SIZE || pendingAgeMs >= MAX_INTERVAL_MS;
    }

    /** MAX_INTERVAL_MS doubling per consecutive failure, capped at MAX_BACKOFF_MS; backoff(1) is
     *  MAX_INTERVAL_MS. Zero or fewer failures -> 0. */
    public static long backoffMs(int consecutiveFails) {
        if (consecutiveFails <= 0) {
            return 0L;
        }
        long b = MAX_INTERVAL_MS;                  // backoff(1) -- the first retry waits one ordinary interval
        // Examples: 1 failure waits 300,000 ms, 2 wait 600,000 ms and 3 wait 1,200,000 ms. At 4
        // the value of 2,400,000 ms is capped to 1,800,000 ms. The loop stops at the cap, so huge
        // counts cannot overflow.
        for (int i = 1; i < consecutiveFails && b < MAX_BACKOFF_MS; i++) {
            b *= 2;
        }
        return Math.min(b, MAX_BACKOFF_MS);
    }

    /**
     * The longest prefix of {@code events} whose estimated wire size stays within
     * {@link #MAX_BODY_BYTES}, with a floor of one row so a single oversized event cannot wedge
     * the window. Dropped rows stay in the store for the next chunk.
     */
    public static List<TelemetryEvent> trimToBudget(List<TelemetryEvent> events) {
        int bytes = 2;                             // the enclosing brackets
        for (int i = 0; i < events.size(); i++) {
            // Counts detail characters, not encoded bytes, so the size is only an estimate.
            int cost = PER_EVENT_OVERHEAD_BYTES
                    + (events.get(i).getDetailJson() == null ? 0 : events.get(i).getDetailJson().length());
            // Example: with the 6,144 budget and each row costing 280, 21 rows reach 5,882 and a
            // 22nd would reach 6,162, so 21 rows are sent. Row 0 is always sent, even if it alone
            // exceeds the budget.
            if (bytes + cost > MAX_BODY_BYTES && i > 0) {
                return events.subList(0, i);
            }
            bytes += cost;
        }
        return events;
    }

    /** Sends one chunk. Throws {@link IOException} when the send fails. */
    public interface Shipper {
        void ship(List<TelemetryEvent> chunk) throws IOException;
    }

    private final TelemetryStore store;
    private final Shipper shipper;

    public TelemetryDrain(TelemetryStore store, Shipper shipper) {
        this.store = store;
        this.shipper = shipper;
    }

    /**
     * Drains in a loop until the store is empty or a send fails. Returns the number of rows
     * shipped. A failed send deletes nothing, so the same rows are sent again next time.
     */
    public int drain() {
        int acked = 0;
        for (;;) {
            // Relies on peek returning rows in id order, oldest first.
            List<TelemetryEvent> chunk = trimToBudget(store.peek(BATCH_SIZE));
            if (chunk.isEmpty()) {
                return acked;
            }
            try {
                // Only IOException halts the drain quietly. Any other exception leaves drain()
                // with that chunk not deleted.
                shipper.ship(chunk);                       // returns -> proceed; throws -> halt
            } catch (IOException networkFailure) {
                return acked;
            }
            // Delete exactly through the highest id just shipped (the peek is ordered by id),
            // never rows appended after the peek.
            store.deleteUpTo(chunk.get(chunk.size() - 1).getId());
            acked += chunk.size();
        }
    }
}
