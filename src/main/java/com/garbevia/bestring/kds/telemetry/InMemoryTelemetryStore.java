/*
 * Keeps events in a bounded first-in-first-out deque, with ids from a counter that starts at 1 and
 * only grows, so the deque stays ordered by id. Append adds at the tail, then trims the head until
 * the size is within capacity, and returns how many rows were dropped. Peek copies the oldest rows
 * without removing them, and deleteUpTo trims from the head. Every method locks the instance.
 */
package com.garbevia.bestring.kds.telemetry;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

/** Thread-safe in-memory bounded window (drop-oldest past capacity). Backs the logger until the
 *  durable SQLite store ({@link SqliteTelemetryStore}) is started. */
public class InMemoryTelemetryStore implements TelemetryStore {
    private final Deque<TelemetryEvent> rows = new ArrayDeque<>();
    private final int capacity;
    private long nextId = 1L;

    public InMemoryTelemetryStore(int capacity) {
        this.capacity = capacity;
    }

    @Override
    public synchronized int append(EventAction action, long occurredAtMs, String detailJson) {
        rows.addLast(new TelemetryEvent(nextId++, action, occurredAtMs, detailJson));
        int dropped = 0;
        // With a capacity of 0, the row just added is removed again and 1 is returned.
        while (rows.size() > capacity) {
            rows.removeFirst();
            dropped++;
        }
        return dropped;
    }

    @Override
    public synchronized List<TelemetryEvent> peek(int limit) {
        List<TelemetryEvent> out = new ArrayList<>();
        for (TelemetryEvent e : rows) {
            if (out.size() >= limit) {
                break;
            }
            out.add(e);
        }
        return out;
    }

    @Override
    public synchronized void deleteUpTo(long ackedId) {
        // The deque is ordered by id, so the first id above ackedId ends the loop.
        while (!rows.isEmpty() && rows.peekFirst().getId() <= ackedId) {
            rows.removeFirst();
        }
    }

    @Override
    public synchronized int size() {
        return rows.size();
    }
}
