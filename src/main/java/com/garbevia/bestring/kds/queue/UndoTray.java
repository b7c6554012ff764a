package com.garbevia.bestring.kds.queue;

import java.util.ArrayList;
import java.util.List;

/**
 * The tray of just-served orders, each with a short window to be undone,
 * newest first.
 *
 * Capped at a few rows so a burst of quick taps can never fill the screen.
 *
 * Currently disabled via {@link #ENABLED}.
 */
public final class UndoTray {

    /** Master switch. false = feature hidden, true = enabled. */
    public static final boolean ENABLED = false;

    /** Most rows the tray holds. */
    public static final int MAX_ROWS = 3;

    /** One tray entry: the order, its code, and the moment the window closes. */
    public static final class Entry {
        public final QueueOrder order;
        public final String code;        // the order's pickup code
        public final String guestName;
        public final long undoUntilMs;   // wall-clock instant the window closes

        Entry(QueueOrder order, long undoUntilMs) {
            this.order = order;
            this.code = order.getPickupCode();
            this.guestName = order.getGuestName();
            this.undoUntilMs = undoUntilMs;
        }
    }

    /**
     * Static, so one tray is shared by the whole process. Every access that touches it
     * synchronizes on the class.
     */
    private static final List<Entry> entries = new ArrayList<>();

    private UndoTray() {}

    /** Add a just-served order; the oldest row is dropped once past {@link #MAX_ROWS}. */
    public static synchronized void add(QueueOrder order, long undoUntilMs) {
        if (order == null) return;
        // The newest entry goes to index 0, and trimming from the end drops the oldest. Example: a
        // fourth add leaves the three newest.
        entries.add(0, new Entry(order, undoUntilMs));
        while (entries.size() > MAX_ROWS) entries.remove(entries.size() - 1);
    }

    /** Entries whose window is still open at {@code nowMs}, newest first, for display. */
    public static synchronized List<Entry> visible(long nowMs) {
        List<Entry> out = new ArrayList<>();
        // Expired entries are filtered out, not removed. They stay until add pushes them out or
        // remove or clear drops them.
        for (Entry e : entries) if (e.undoUntilMs > nowMs) out.add(e);
        return out;
    }

    /** Drop every entry for this order. */
    public static synchronized void remove(String orderId) {
        // Walks backwards so a removal does not skip the next entry.
        for (int i = entries.size() - 1; i >= 0; i--) {
            if (entries.get(i).order.getOrderId().equals(orderId)) entries.remove(i);
        }
    }

    /** Seconds left on an entry's window at {@code nowMs}, rounded up, floor 0. */
    public static int secondsLeft(Entry e, long nowMs) {
        long msLeft = e.undoUntilMs - nowMs;
        // Rounds up: 1500 ms gives 2, 1 ms gives 1, and 0 or negative gives 0.
        return (int) Math.max(0, (msLeft + 999) / 1000);
    }

    /** Clear everything. */
    public static synchronized void clear() { entries.clear(); }
}
