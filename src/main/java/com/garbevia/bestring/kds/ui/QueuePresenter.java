package com.garbevia.bestring.kds.ui;

import androidx.annotation.NonNull;

import com.garbevia.bestring.kds.net.IndicatorStatusTable;
import com.garbevia.bestring.kds.queue.QueueOrder;
import com.garbevia.bestring.kds.queue.QueueStore;

import java.util.List;
import java.util.Locale;

/**
 * Read-only view of the queue store for the queue screen: the visible orders, why the list is empty,
 * and how late each order is. This class only reads the store.
 */
public class QueuePresenter {

    /** Why the queue has nothing on it right now. */
    public enum EmptyReason {
        /** There are orders to show — NOT empty. */
        NOT_EMPTY,
        /** The indicator state is RED. */
        UNREACHABLE,
        /** The indicator state is UNKNOWN. */
        UNKNOWN,
        /** The indicator state is YELLOW. */
        DEGRADED,
        /** The store has never fetched. */
        NEVER_FETCHED,
        /** The store's data is stale. */
        STALE,
        /** A fresh fetch that returned no orders. */
        GENUINELY_EMPTY,
    }

    /**
     * Derives the reason for an empty visible list from the indicator state first, then from the
     * store's freshness.
     */
    public EmptyReason emptyReason(long nowMs, @NonNull IndicatorStatusTable.State state) {
        // This tests the store's orders, which are also what visibleOrders returns.
        if (!store.getOrders().isEmpty()) return EmptyReason.NOT_EMPTY;
        // The indicator state outranks freshness, so an empty store with a RED indicator reads as
        // unreachable even if it has never fetched.
        switch (state) {
            case UNKNOWN: return EmptyReason.UNKNOWN;
            case RED: return EmptyReason.UNREACHABLE;
            case YELLOW: return EmptyReason.DEGRADED;
            default:
                break;
        }
        // NEVER_FETCHED is checked before staleness, so a store that has never fetched is never
        // reported as STALE.
        if (store.getFreshness() == QueueStore.Freshness.NEVER_FETCHED) return EmptyReason.NEVER_FETCHED;
        if (store.isStale(nowMs)) return EmptyReason.STALE;
        return EmptyReason.GENUINELY_EMPTY;
    }

    /** Timeliness band for one order's elapsed wait. See {@link #timeliness(QueueOrder, long)}. */
    public enum Timeliness {
        NORMAL,  // plain elapsed
        WARN,    // the order is late
        ALERT,   // the order is overdue
    }

    private final QueueStore store;

    public QueuePresenter(@NonNull QueueStore store) {
        this.store = store;
    }

    /** The orders to draw, in draw order — the store's orders as they are. */
    @NonNull
    public List<QueueOrder> visibleOrders() {
        return store.getOrders();
    }

    /**
     * Buckets one order's wait: ALERT when overdue, WARN when late, else NORMAL.
     */
    @NonNull
    public Timeliness timeliness(@NonNull QueueOrder order, long nowMs) {
        switch (TimelinessPresenter.level(order, nowMs)) {
            case OVERDUE: return Timeliness.ALERT;
            case LATE:    return Timeliness.WARN;
            default:      return Timeliness.NORMAL;
        }
    }

    /**
     * The single worst timeliness across the queue — ALERT if any order is overdue, else WARN if any is
     * late, else NORMAL.
     */
    @NonNull
    public Timeliness worstTimeliness(long nowMs) {
        Timeliness worst = Timeliness.NORMAL;
        for (QueueOrder order : store.getOrders()) {
            Timeliness t = timeliness(order, nowMs);
            // Nothing ranks above ALERT, so the scan stops at the first one.
            if (t == Timeliness.ALERT) return Timeliness.ALERT; // cannot get worse
            if (t == Timeliness.WARN) worst = Timeliness.WARN;
        }
        return worst;
    }

    /**
     * "&lt;1m" / "7m" / "1h 05m" / "2d 3h 05m". Under an hour the minutes are bare; once a day or hour
     * part is present the minutes are zero-padded to two digits.
     */
    @NonNull
    public static String formatElapsed(long elapsedMs) {
        // A negative elapsed time clamps to 0 and shows "<1m".
        long minutes = Math.max(0, elapsedMs / 60_000);
        if (minutes < 1) {
            return "<1m";
        }
        // Worked: 3065 min gives 2 days (2880), 185 left gives 3 h, 5 min, so the result is "2d 3h
        // 05m".
        long days = minutes / 1440;
        long hours = (minutes % 1440) / 60;
        long mins = minutes % 60;
        StringBuilder sb = new StringBuilder();
        if (days > 0) sb.append(days).append("d ");
        // A zero hour part is dropped, so 1445 min reads "1d 05m".
        if (hours > 0) sb.append(hours).append("h ");
        if (sb.length() == 0) return mins + "m";
        // Locale.US keeps the digits ASCII whatever the device locale.
        return sb.append(String.format(Locale.US, "%02dm", mins)).toString();
    }
}
