/*
 * Models one queued order whose identity, pickup code and status are fixed at construction, while
 * timings, destination, items and handover details are attached afterwards through the chainable
 * with-methods and setHandoverDetail. Null inputs to these become empty strings, empty lists or
 * OrderTimings.DEFAULT, so their getters never return null. Time in the current stage is measured
 * from stateSinceMs, which starts at placedAtMs.
 */
package com.garbevia.bestring.kds.queue;

import java.util.Collections;
import java.util.List;

/**
 * One order in the queue.
 */
public class QueueOrder {

    /**
     * Status codes in stage order; OrderTimings gives per-stage limits for 0 to 2, and its
     * deadline for 3 is 0.
     */
    public static final int PLACED = 0;
    public static final int PREPARING = 1;
    public static final int READY_FOR_PICKUP = 2;
    public static final int PICKED_UP = 3;

    private final String orderId;
    private final String pickupCode;
    private final String guestName;
    private final int fulfillmentStatus;
    private final long placedAtMs;
    /**
     * Only withTimings changes this after construction, and inStateMs measures from it.
     */
    private long stateSinceMs;
    private OrderTimings timings = OrderTimings.DEFAULT;
    private List<LineItem> items = Collections.emptyList();
    private String destinationName = "";
    /**
     * Stays 0, and voided stays false, until setHandoverDetail is called.
     */
    private long fulfilledAtMs;
    private boolean voided;
    private List<FulfillmentStep> history = Collections.emptyList();
    private List<GuestMessage> guestMessages = Collections.emptyList();

    public QueueOrder(String orderId, String pickupCode, String guestName,
                      int fulfillmentStatus, long placedAtMs) {
        this.orderId = orderId;
        this.pickupCode = pickupCode;
        this.guestName = guestName;
        this.fulfillmentStatus = fulfillmentStatus;
        this.placedAtMs = placedAtMs;
        this.stateSinceMs = placedAtMs;
    }

    public String getOrderId() { return orderId; }
    public String getPickupCode() { return pickupCode; }
    public String getGuestName() { return guestName; }
    /** Human-readable destination name; empty when none was set. */
    public String getDestinationName() { return destinationName; }
    public int getFulfillmentStatus() { return fulfillmentStatus; }
    public long getPlacedAtMs() { return placedAtMs; }
    /** The ordered line items; empty when none were set. */
    public List<LineItem> getItems() { return items; }

    /**
     * Keeps the history and message lists as given, without the read-only wrapper withItems uses.
     */
    public void setHandoverDetail(long fulfilledAtMs, boolean voided,
                                  List<FulfillmentStep> history,
                                  List<GuestMessage> guestMessages) {
        this.fulfilledAtMs = fulfilledAtMs;
        this.voided = voided;
        this.history = history == null ? Collections.emptyList() : history;
        this.guestMessages = guestMessages == null
                ? Collections.emptyList() : guestMessages;
    }
    public long getStateSinceMs() { return stateSinceMs; }
    public long getFulfilledAtMs() { return fulfilledAtMs; }
    public boolean isVoided() { return voided; }
    /** Empty rather than null when no history was given. */
    public List<FulfillmentStep> getHistory() { return history; }
    public List<GuestMessage> getGuestMessages() { return guestMessages; }
    public OrderTimings getTimings() { return timings; }

    /**
     * Milliseconds since this order last changed state, never negative.
     */
    public long inStateMs(long nowMs) {
        // Clamped so a clock behind the state change gives 0: since 1_500 and now 1_000 yields 0,
        // not -500.
        return Math.max(0, nowMs - stateSinceMs);
    }

    /**
     * Sets when the order last changed state and the timings it is measured against. A
     * non-positive time falls back to {@code placedAtMs}, and null timings to
     * {@link OrderTimings#DEFAULT}.
     */
    public QueueOrder withTimings(long fulfillmentChangedAtMs, OrderTimings orderTimings) {
        // A change time of 0 or below falls back to the placing time, so 0 with placedAtMs 5_000
        // sets 5_000.
        this.stateSinceMs = fulfillmentChangedAtMs <= 0 ? placedAtMs : fulfillmentChangedAtMs;
        this.timings = orderTimings == null ? OrderTimings.DEFAULT : orderTimings;
        return this;
    }

    public QueueOrder withDestination(String destination) {
        this.destinationName = destination == null ? "" : destination;
        return this;
    }

    public QueueOrder withItems(List<LineItem> items) {
        // A read-only view over the caller's list, not a copy.
        this.items = items == null ? Collections.emptyList()
                : Collections.unmodifiableList(items);
        return this;
    }

    public long elapsedMs(long nowMs) {
        // Unlike inStateMs this is not clamped, so a nowMs before placedAtMs gives a negative
        // value.
        return nowMs - placedAtMs;
    }
}
