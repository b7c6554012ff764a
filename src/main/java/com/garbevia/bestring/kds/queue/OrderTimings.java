package com.garbevia.bestring.kds.queue;

/**
 * The fulfillment timing thresholds for one order, in seconds.
 */
public class OrderTimings {

    /** Used when an order has no timings of its own. */
    public static final OrderTimings DEFAULT = new OrderTimings(300, 0, 300, 900);

    private final int newToStartMaxSeconds;
    /**
     * Neither maxSecondsFor nor deadlineSecondsFor reads this; it is reached only through its
     * getter.
     */
    private final int startToReadyMinSeconds;
    private final int startToReadyMaxSeconds;
    private final int readyToPickupMaxSeconds;

    public OrderTimings(int newToStartMaxSeconds, int startToReadyMinSeconds,
                        int startToReadyMaxSeconds, int readyToPickupMaxSeconds) {
        this.newToStartMaxSeconds = newToStartMaxSeconds;
        this.startToReadyMinSeconds = startToReadyMinSeconds;
        this.startToReadyMaxSeconds = startToReadyMaxSeconds;
        this.readyToPickupMaxSeconds = readyToPickupMaxSeconds;
    }

    public int getNewToStartMaxSeconds() { return newToStartMaxSeconds; }
    public int getStartToReadyMinSeconds() { return startToReadyMinSeconds; }
    public int getStartToReadyMaxSeconds() { return startToReadyMaxSeconds; }
    public int getReadyToPickupMaxSeconds() { return readyToPickupMaxSeconds; }

    /** The max for the given status's stage, or 0 if that stage has none. */
    public int maxSecondsFor(int fulfillmentStatus) {
        // Only PLACED, PREPARING and READY_FOR_PICKUP have a stage max. PICKED_UP and any unknown
        // value give 0.
        switch (fulfillmentStatus) {
            case QueueOrder.PLACED: return newToStartMaxSeconds;
            case QueueOrder.PREPARING: return startToReadyMaxSeconds;
            case QueueOrder.READY_FOR_PICKUP: return readyToPickupMaxSeconds;
            default: return 0;
        }
    }

    /**
     * The deadline for the order as a whole, counted from when it was placed: the new-to-start
     * and start-to-ready maxima, plus the ready-to-pickup max once the order is ready, and 0 once
     * it has been picked up.
     */
    public int deadlineSecondsFor(int fulfillmentStatus) {
        if (fulfillmentStatus == QueueOrder.PICKED_UP) return 0;
        // With DEFAULT this is 300 + 300 = 600 for PLACED or PREPARING, and 600 + 900 = 1500 once
        // READY_FOR_PICKUP. Unknown statuses also get 600.
        int deadline = newToStartMaxSeconds + startToReadyMaxSeconds;
        if (fulfillmentStatus == QueueOrder.READY_FOR_PICKUP) deadline += readyToPickupMaxSeconds;
        return deadline;
    }
}
