package com.garbevia.bestring.kds.ui;

import com.garbevia.bestring.kds.queue.OrderTimings;
import com.garbevia.bestring.kds.queue.QueueOrder;

/** Whether an order is running late. */
public class TimelinessPresenter {

    public enum Level { OK, LATE, OVERDUE }

    private TimelinessPresenter() { }

    /**
     * OVERDUE is checked first, so an order past both limits reads OVERDUE.
     */
    public static Level level(QueueOrder order, long nowMs) {
        OrderTimings t = order.getTimings();
        int status = order.getFulfillmentStatus();

        int deadline = t.deadlineSecondsFor(status);
        // A deadline of 0 or less turns the check off. The 1000L keeps the arithmetic in long; for
        // example, a 600 s deadline trips once the order is more than 600000 ms old.
        if (deadline > 0 && order.elapsedMs(nowMs) > deadline * 1000L) {
            return Level.OVERDUE;
        }
        // LATE measures time in the current state, while OVERDUE measures the order's whole
        // elapsed time.
        int stateMax = t.maxSecondsFor(status);
        if (stateMax > 0 && order.inStateMs(nowMs) > stateMax * 1000L) {
            return Level.LATE;
        }
        return Level.OK;
    }

    public static Level worst(Iterable<QueueOrder> orders, long nowMs) {
        Level worst = Level.OK;
        for (QueueOrder order : orders) {
            Level l = level(order, nowMs);
            // Relies on the Level declaration order OK, LATE, OVERDUE. An empty input yields OK.
            if (l.ordinal() > worst.ordinal()) {
                worst = l;
            }
        }
        return worst;
    }

    /**
     * Longest time any order outside fulfillment status 3 has spent in its current state;
     * 0 when there is none.
     */
    public static long worstInStateMs(Iterable<QueueOrder> orders, long nowMs) {
        // 0 when the input is empty or every order has status 3.
        long worst = 0L;
        for (QueueOrder order : orders) {
            if (order.getFulfillmentStatus() == QueueOrder.PICKED_UP) {
                continue;
            }
            worst = Math.max(worst, order.inStateMs(nowMs));
        }
        return worst;
    }
}
