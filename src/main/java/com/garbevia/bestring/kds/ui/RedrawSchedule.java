/*
 * Works out how long the redraw loop may sleep. nextChangeAtMs takes the earliest future instant
 * at which something visible can change: a ticket's elapsed minute rolls over, an order crosses a
 * timeliness band, a status goes stale, or the queue data reaches its stale or poll age. Each
 * candidate passes through after, which drops instants already past. sleepMs then clamps the gap
 * to the two bounds. No state is kept between calls.
 */
package com.garbevia.bestring.kds.ui;

import androidx.annotation.NonNull;

import com.garbevia.bestring.kds.net.IndicatorStatusTable;
import com.garbevia.bestring.kds.queue.OrderTimings;
import com.garbevia.bestring.kds.queue.QueueOrder;
import com.garbevia.bestring.kds.queue.QueuePoller;
import com.garbevia.bestring.kds.queue.QueueStore;

/** Pure derivation of the redraw schedule from the derived timers that can change visible state. */
public final class RedrawSchedule {
    public static final long MIN_SLEEP_MS = 100L;
    public static final long MAX_SLEEP_MS = 60_000L;

    private RedrawSchedule() { }

    /** Sleep until the nearest instant when any visible ticket/status can change, clamped to the bounds. */
    public static long sleepMs(@NonNull QueueStore queue,
                               @NonNull IndicatorStatusTable statuses,
                               long nowMs) {
        long next = nextChangeAtMs(queue, statuses, nowMs);
        // With no pending change, sleep the full 60 s ceiling.
        if (next == Long.MAX_VALUE) return MAX_SLEEP_MS;
        long delta = next - nowMs;
        // For example, a change 30 ms away gives 100 ms, and one 90 s away gives 60 000 ms.
        return Math.max(MIN_SLEEP_MS, Math.min(MAX_SLEEP_MS, delta));
    }

    /** Exposed for focused tests; returns Long.MAX_VALUE when no bounded timer exists. */
    public static long nextChangeAtMs(@NonNull QueueStore queue,
                                      @NonNull IndicatorStatusTable statuses,
                                      long nowMs) {
        long next = Long.MAX_VALUE;
        for (QueueOrder order : queue.getOrders()) {
            next = Math.min(next, nextMinuteBoundaryMs(order, nowMs));
            next = Math.min(next, nextBandCrossingMs(order, nowMs));
        }
        next = Math.min(next, statuses.nextStaleAtMs(nowMs));
        long ageMs = queue.getAgeMs(nowMs);
        // A negative age skips the two data-age candidates.
        if (ageMs >= 0) {
            // Data-age thresholds, measured from the last successful fetch.
            long successMs = nowMs - ageMs;
            next = Math.min(next, after(successMs + QueueStore.STALE_THRESHOLD_MS + 1L, nowMs));
            next = Math.min(next, after(successMs + QueuePoller.POLL_INTERVAL_MS, nowMs));
        }
        return next;
    }

    static long nextMinuteBoundaryMs(@NonNull QueueOrder order, long nowMs) {
        long elapsed = order.elapsedMs(nowMs);
        // Example: 125 000 ms elapsed is 2 whole minutes, so the next boundary is 180 000 ms after
        // placement.
        long next = ((elapsed / 60_000L) + 1L) * 60_000L;
        return after(order.getPlacedAtMs() + next, nowMs);
    }

    static long nextBandCrossingMs(@NonNull QueueOrder order, long nowMs) {
        OrderTimings timings = order.getTimings();
        int state = order.getFulfillmentStatus();
        long next = Long.MAX_VALUE;
        int deadline = timings.deadlineSecondsFor(state);
        if (deadline > 0) {
            // The deadline counts from placement and the max time from entering the current state.
            // A value of zero or less adds no candidate. The 1000L widens to long before the
            // multiply.
            next = Math.min(next, after(order.getPlacedAtMs() + deadline * 1000L + 1L, nowMs));
        }
        int maxTime = timings.maxSecondsFor(state);
        if (maxTime > 0) {
            next = Math.min(next, after(order.getStateSinceMs() + maxTime * 1000L + 1L, nowMs));
        }
        return next;
    }

    private static long after(long candidateMs, long nowMs) {
        // An instant at or before now becomes Long.MAX_VALUE, so a threshold already passed cannot
        // pull the sleep down to the floor.
        return candidateMs <= nowMs ? Long.MAX_VALUE : candidateMs;
    }
}
