/*
 * Keeps pending writes in memory in first-in, first-out order, with every operation synchronized
 * on the store so adding, snapshotting, removing the head and recording an attempt on it never
 * interleave.
 */
package com.garbevia.bestring.kds.queue;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

public class InMemoryOutboxStore implements OutboxStore {
    private final Deque<PendingWrite> queue = new ArrayDeque<>();

    @Override public synchronized void enqueue(PendingWrite write) { queue.addLast(write); }
    /**
     * Returns a copy, so a caller can walk it while other threads enqueue or remove.
     */
    @Override public synchronized List<PendingWrite> peekAll() { return new ArrayList<>(queue); }
    @Override public synchronized void removeFirst() { queue.pollFirst(); }
    /**
     * On an empty queue this does nothing.
     */
    @Override public synchronized void recordAttemptOnFirst() {
        PendingWrite head = queue.peekFirst();
        if (head != null) head.recordAttempt();
    }
    @Override public synchronized int size() { return queue.size(); }
}
