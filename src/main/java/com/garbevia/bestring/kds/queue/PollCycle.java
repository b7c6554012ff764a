package com.garbevia.bestring.kds.queue;

/**
 * One poll-and-flush cycle: read the queue, then - only if that succeeded - flush the queued
 * writes, and read again if the flush delivered any of them.
 *
 * <p>The pending count is read BEFORE the flush so the cycle can tell whether the flush
 * delivered anything.
 */
public class PollCycle {

    public interface Outbox {
        int pendingCount();
        void flush();
    }

    private final QueuePoller poller;
    private final Outbox outbox;
    private final Runnable onNetworkConfirmed;

    public PollCycle(QueuePoller poller, Outbox outbox, Runnable onNetworkConfirmed) {
        this.poller = poller;
        this.outbox = outbox;
        this.onNetworkConfirmed = onNetworkConfirmed;
    }

    /** @return whether the queue read succeeded. */
    public boolean runOnce(long nowMs) {
        boolean networkLooksAlive = poller.pollOnce(nowMs);
        // On a failed read the outbox is left alone, so queued writes wait for a cycle that
        // reached the server.
        if (!networkLooksAlive) return false;

        // Only a successful queue read counts as network confirmation.
        if (onNetworkConfirmed != null) onNetworkConfirmed.run();

        int pendingBefore = outbox.pendingCount();
        if (pendingBefore == 0) return true;

        outbox.flush();
        // For example, 3 pending before and 1 after means something was delivered. The second
        // read's result is not checked; the cycle returns true either way.
        if (outbox.pendingCount() < pendingBefore) {
            // Some writes went out; read again so the queue reflects them.
            poller.pollOnce(nowMs);
        }
        return true;
    }
}
