package com.garbevia.bestring.kds.queue;

import com.garbevia.bestring.kds.telemetry.EventAction;
import com.garbevia.bestring.kds.telemetry.EventLogger;
import com.garbevia.bestring.kds.telemetry.InMemoryTelemetryStore;
import com.garbevia.bestring.kds.telemetry.KdsLog;
import com.garbevia.bestring.kds.telemetry.TelemetryGate;

import java.io.IOException;
import java.util.List;

public class StateTapHandler {

    private static final String WHERE = "writes";

    public interface Listener {
        void onLocalChange();
    }

    public interface Drain {
        void request();
    }

    public interface WriteSender {
        void send(PendingWrite write) throws IOException;
    }

    private final QueueStore store;
    private final WriteSender sender;
    private final Listener listener;
    private final OutboxStore outbox;
    private final EventLogger telemetry;
    /**
     * The default drain flushes synchronously on the caller's thread. Writes replaces it with a
     * background send thread.
     */
    private Drain drain = new Drain() { public void request() { flush(); } };
    /**
     * -1 means not counted yet. countChanged refreshes it after each outbox change, so
     * pendingCount usually skips the database.
     */
    private volatile int cachedPending = -1;
    public void setDrain(Drain drain) { this.drain = drain; }

    /** Full constructor with an explicit outbox and telemetry logger. */
    public StateTapHandler(QueueStore store, WriteSender sender, Listener listener,
                           OutboxStore outbox, EventLogger telemetry) {
        this.store = store;
        this.sender = sender;
        this.listener = listener;
        this.outbox = outbox;
        this.telemetry = telemetry;
    }

    /** In-memory outbox and a disabled telemetry log. */
    public StateTapHandler(QueueStore store, WriteSender sender, Listener listener) {
        this(store, sender, listener, new InMemoryOutboxStore());
    }

    /** The given outbox with a disabled, in-memory telemetry log. */
    public StateTapHandler(QueueStore store, WriteSender sender, Listener listener,
                           OutboxStore outbox) {
        this(store, sender, listener, outbox,
                new EventLogger(new InMemoryTelemetryStore(64),
                        new TelemetryGate(false)));
    }

    /**
     * Move the order one step forward along the fulfillment workflow and
     * queue the write.
     *
     * @return true if the order changed, false if there was nowhere to go
     */
    public boolean tap(QueueOrder order, long userId, long nowMs) {
        return moveTo(order, nextStatus(order.getFulfillmentStatus()), userId, nowMs);
    }

    /** Put the order at an explicit status. */
    public boolean advanceTo(QueueOrder order, int status, long userId, long nowMs) {
        return moveTo(order, status, userId, nowMs);
    }

    /** Put the order at status 2 (waiting / cooked). */
    public boolean tapReady(QueueOrder order, long userId, long nowMs) {
        // An order already ready or picked up is refused.
        return moveTo(order, QueueOrder.READY_FOR_PICKUP, order.getFulfillmentStatus(), userId, nowMs);
    }

    private boolean moveTo(QueueOrder order, int target, long userId, long nowMs) {
        return moveTo(order, target, order.getFulfillmentStatus(), userId, nowMs);
    }

    private void countChanged() { cachedPending = outbox.size(); }

    private boolean moveTo(QueueOrder order, int target, int fromStatus, long userId, long nowMs) {
        // Forward only. nextStatus maps 2 and above to themselves, so tapping an order at 2
        // returns false.
        if (target <= fromStatus) {
            return false;
        }
        // The local row moves before the network write. The result is ignored, so the write is
        // queued even if the order is not in the store.
        store.applyLocalStatus(order.getOrderId(), target);
        // Enqueued before drain.request so the flush finds this row.
        outbox.enqueue(new PendingWrite(order.getOrderId(), target, userId, nowMs));
        countChanged();
        listener.onLocalChange();
        // Every target other than READY_FOR_PICKUP is logged as ORDER_STARTED.
        telemetry.log(target == QueueOrder.READY_FOR_PICKUP ? EventAction.ORDER_READY : EventAction.ORDER_STARTED,
                nowMs, "{\"orderId\":\"" + order.getOrderId() + "\"}");
        drain.request();
        return true;
    }

    /**
     * Send everything queued, oldest first. Stops at the first network error
     * (the server is unreachable, so everything behind that row would fail
     * too) and gives up on any row that has already failed too many times.
     */
    public void flush() {
        // The head is re-read each pass, because rows may be enqueued while the flush runs.
        while (outbox.size() > 0) {
            List<PendingWrite> rows = outbox.peekAll();
            if (rows.isEmpty()) break;
            PendingWrite next = rows.get(0);

            // An exhausted row is dropped without sending. Its telemetry uses queuedAtMs as the
            // event time.
            if (!next.shouldRetry()) {
                KdsLog.warn(WHERE, "gave up on " + next.getOrderId() + " -> "
                        + next.getToStatus() + " after " + next.getAttempts()
                        + " attempts; the next poll will put it back where the"
                        + " server has it");
                telemetry.log(EventAction.WRITE_ABANDONED, next.getQueuedAtMs(),
                        "{\"orderId\":\"" + next.getOrderId() + "\","
                        + "\"toStatus\":\"" + next.getToStatus() + "\"}");
                outbox.removeFirst();
                countChanged();
                continue;
            }

            // Counted before sending, so a send that fails, or a process that dies mid-send, still
            // uses up an attempt.
            outbox.recordAttemptOnFirst();
            // Only IOException stops the loop quietly. Any other exception escapes flush with the
            // row left in place and its attempt counted.
            try {
                sender.send(next);
                outbox.removeFirst();
                countChanged();
            } catch (IOException e) {
                // Network is down. Leave the row in place and try it next
                // time, ideally when the signal comes back.
                return;
            }
        }
    }

    public void enqueue(PendingWrite write) {
        outbox.enqueue(write);
        countChanged();
        drain.request();
    }

    /** Thread-safe; safe to call on the UI thread. */
    public int pendingCount() {
        int c = cachedPending;
        // The first call queries the outbox; later calls read the cached value.
        return c >= 0 ? c : (cachedPending = outbox.size());
    }

    /** A snapshot of what is queued, in order. */
    public List<PendingWrite> pending() {
        return outbox.peekAll();
    }

    /** 0 (new) → 1 (cooking) → 2 (waiting). */
    public static int nextStatus(int currentStatus) {
        // Status 2, 3 and any unknown value map to themselves.
        switch (currentStatus) {
            case QueueOrder.PLACED: return QueueOrder.PREPARING;
            case QueueOrder.PREPARING: return QueueOrder.READY_FOR_PICKUP;
            default: return currentStatus;
        }
    }
}
