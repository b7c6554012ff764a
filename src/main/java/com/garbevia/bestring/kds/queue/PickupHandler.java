package com.garbevia.bestring.kds.queue;

import com.garbevia.bestring.kds.telemetry.EventAction;
import com.garbevia.bestring.kds.telemetry.EventLogger;
import com.garbevia.bestring.kds.telemetry.InMemoryTelemetryStore;
import com.garbevia.bestring.kds.telemetry.KdsLog;
import com.garbevia.bestring.kds.telemetry.TelemetryGate;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Marks an order picked up, and offers to undo it.
 *
 * <p>{@link #UNDO_WINDOW_MS} is sixty seconds from the tap.
 */
public class PickupHandler {

    public static final long UNDO_WINDOW_MS = 60_000L;

    /** Outcome of an undo attempt. */
    public enum UndoResult {
        UNDONE,
        TOO_LATE,
        NOTHING_TO_UNDO,
        /** The undo never reached the server. */
        UNREACHABLE
    }

    /**
     * Sends mark-picked-up and the undo. The server's refusal of an undo is surfaced as
     * {@link UndoRefused}; a dropped connection is a plain {@link IOException}.
     */
    public interface PickupSender {
        void markPickedUp(String orderId, long userId) throws IOException;

        void undoPickup(String orderId, long userId) throws IOException;
    }

    /**
     * The server refused the undo, and {@link #reason} is what it said.
     */
    public static class UndoRefused extends IOException {
        public final UndoResult reason;

        public UndoRefused(UndoResult reason) {
            super(reason.name());
            this.reason = reason;
        }
    }

    private final QueueStore store;
    private final PickupSender sender;
    private final EventLogger telemetry;
    private final StateTapHandler outbox;

    /**
     * With no outbox, a failed send is not queued, and the order stays picked up locally only.
     */
    public PickupHandler(QueueStore store, PickupSender sender) {
        this(store, sender, new EventLogger(
                new InMemoryTelemetryStore(64), new TelemetryGate(false)));
    }

    public PickupHandler(QueueStore store, PickupSender sender, EventLogger telemetry) {
        this(store, sender, telemetry, null);
    }

    public PickupHandler(QueueStore store, PickupSender sender, EventLogger telemetry,
                         StateTapHandler outbox) {
        this.store = store;
        this.sender = sender;
        this.telemetry = telemetry;
        this.outbox = outbox;
    }

    /**
     * All orders whose pickup code matches, ignoring case and surrounding blanks. Several matches
     * are returned as they are, for the caller to deal with.
     */
    public List<QueueOrder> findByCode(String pickupCode) {
        List<QueueOrder> matches = new ArrayList<>();
        if (pickupCode == null) return matches;
        // Locale.US keeps the upper-casing the same on every device locale. For example, " ab12 "
        // matches a stored "AB12".
        String wanted = pickupCode.trim().toUpperCase(Locale.US);
        if (wanted.isEmpty()) return matches;
        for (QueueOrder o : store.getOrders()) {
            String theirs = o.getPickupCode();
            if (theirs != null && theirs.trim().toUpperCase(Locale.US).equals(wanted)) {
                matches.add(o);
            }
        }
        return matches;
    }

    /**
     * Marks picked up locally at once, then sends. Returns the deadline for the undo offer.
     *
     * <p>{@code userId} is the clerk the server is told handed the order over; {@code nowMs}
     * anchors the undo deadline and the telemetry row.
     */
    public long markPickedUp(QueueOrder order, long userId, long nowMs) {
        // The local status changes first, so the order leaves the queue on screen even when the
        // send below fails.
        store.applyLocalStatus(order.getOrderId(), QueueOrder.PICKED_UP);
        try {
            sender.markPickedUp(order.getOrderId(), userId);
        } catch (IOException e) {
            // Without an outbox the failure is swallowed here, and the server is not told.
            if (outbox != null) {
                KdsLog.info("pickup", "handover of " + order.getPickupCode() + " could not be sent; queued");
                // Queued with the same clerk, so a later flush sends what this call would have
                // sent.
                outbox.enqueue(new PendingWrite(order.getOrderId(),
                        QueueOrder.PICKED_UP, userId, nowMs));
            }
        }
        telemetry.log(EventAction.ORDER_PICKED_UP, nowMs,
                "{\"orderId\":\"" + order.getOrderId() + "\"}");
        // Counted from nowMs. A tap at 1_000_000 keeps the undo offered until
        // 1_060_000.
        return nowMs + UNDO_WINDOW_MS;
    }

    /**
     * Undoes a pickup. On success the order is restored to READY in the ordinary queue.
     */
    public UndoResult undo(QueueOrder order, long userId) {
        try {
            // Whether the undo is still allowed is for the server to decide.
            sender.undoPickup(order.getOrderId(), userId);
        } catch (UndoRefused refused) {
            // The server's reason is returned as is, and the local store is left untouched.
            return refused.reason;
        } catch (IOException e) {
            // The order stays picked up locally; nothing here retries the undo.
            return UndoResult.UNREACHABLE;
        }

        // The order is put back only after the server accepted the undo.
        store.reinstate(order, QueueOrder.READY_FOR_PICKUP);
        telemetry.log(EventAction.PICKUP_UNDONE,
                System.currentTimeMillis(), "{\"orderId\":\"" + order.getOrderId() + "\"}");
        return UndoResult.UNDONE;
    }

    /** Whether the undo offer is still on screen. */
    public boolean undoStillOffered(long undoDeadlineMs, long nowMs) {
        // Strictly less, so at exactly the deadline the offer is gone.
        return nowMs < undoDeadlineMs;
    }
}
