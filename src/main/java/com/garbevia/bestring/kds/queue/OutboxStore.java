package com.garbevia.bestring.kds.queue;

import java.util.List;

/** The queue of writes still to send, oldest first. */
public interface OutboxStore {
    void enqueue(PendingWrite write);
    List<PendingWrite> peekAll();
    void removeFirst();
    void recordAttemptOnFirst();
    int size();
}
