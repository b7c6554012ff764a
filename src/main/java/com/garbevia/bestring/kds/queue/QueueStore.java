package com.garbevia.bestring.kds.queue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/** Holds the latest fetched KDS queue in memory and tracks its freshness. */
public class QueueStore {

    /** Whether the store has ever been populated, and if so, how fresh it is. */
    public enum Freshness {
        /** Never had a successful fetch. */
        NEVER_FETCHED,
        /** Has data, from a poll or a restored snapshot. Staleness is derived from lastSuccessfulFetchMs. */
        FETCHED
    }

    /** Age beyond which the queue counts as stale. */
    public static final long STALE_THRESHOLD_MS = 180_000L; // 3 min

    /**
     * The live queue, oldest placedAtMs first after every restore, fetch or reinstate. It may
     * still hold status 3 rows, which getOrders hides.
     */
    private final List<QueueOrder> orders = new ArrayList<>();

    /**
     * Kept in the order given; never sorted.
     */
    private final List<QueueOrder> recent = new ArrayList<>();

    private Freshness freshness = Freshness.NEVER_FETCHED;

    private long lastSuccessfulFetchMs = 0L;

    public QueueStore() {
    }

    /** Back to power-on: no orders, never fetched. */
    public synchronized void clear() {
        orders.clear();
        recent.clear();
        freshness = Freshness.NEVER_FETCHED;
        lastSuccessfulFetchMs = 0L;
    }

    /**
     * Warm start from the on-disk snapshot so a restart doesn't flash the empty/
     * "Loading…" state before the first live fetch lands. Ignored when the
     * snapshot is empty or has no fetch time.
     */
    public synchronized void restore(List<QueueOrder> savedOrders, long savedFetchedAtMs) {
        // A non-empty snapshot overwrites whatever is held. Calling this after onFetched would
        // bring back the older saved data.
        if (savedOrders == null || savedOrders.isEmpty() || savedFetchedAtMs <= 0) return;
        orders.clear();
        orders.addAll(savedOrders);
        // Collections.sort is stable, so orders with equal placedAtMs keep their incoming order.
        Collections.sort(orders, Comparator.comparingLong(QueueOrder::getPlacedAtMs));
        freshness = Freshness.FETCHED;
        lastSuccessfulFetchMs = savedFetchedAtMs;
    }

    /** A poll came back; replace the queue and mark fresh. */
    public synchronized void onFetched(List<QueueOrder> incoming, long nowMs) {
        orders.clear();
        // null counts as an empty but successful fetch.
        if (incoming != null) orders.addAll(incoming);
        Collections.sort(orders, Comparator.comparingLong(QueueOrder::getPlacedAtMs));
        freshness = Freshness.FETCHED;
        // nowMs must come from the same clock later passed to getAgeMs and isStale.
        lastSuccessfulFetchMs = nowMs;
    }

    /** A poll failed. Intentionally does not mark failure on the store; kept as
     *  an explicit no-op. */
    public synchronized void onFetchFailed() {
        // no-op by design
    }

    /**
     * Moves the row for orderId to the status this device just tapped, so the
     * screen updates before the next poll. Does nothing if the order is not
     * here or if toStatus would not move the order forward.
     *
     * Returns true when the status was advanced, false otherwise.
     */
    public synchronized boolean applyLocalStatus(String orderId, int toStatus) {
        for (int i = 0; i < orders.size(); i++) {
            QueueOrder o = orders.get(i);
            if (!o.getOrderId().equals(orderId)) continue;
            // Forward only. With a row at 2, a toStatus of 1 or 2 returns false, so a late tap
            // cannot pull back a newer status.
            if (toStatus <= o.getFulfillmentStatus()) return false;
            // Items and destination are copied; timings are not, unlike reinstate.
            orders.set(i, new QueueOrder(o.getOrderId(), o.getPickupCode(),
                    o.getGuestName(), toStatus, o.getPlacedAtMs()).withItems(o.getItems()).withDestination(o.getDestinationName()));
            return true;
        }
        return false;
    }

    /**
     * True if there is at least one open order and every one of them shows a
     * delivery destination.
     */
    public synchronized boolean everyOpenOrderIsDelivered() {
        // An empty queue returns false, so an empty screen never reads as all delivered.
        if (orders.isEmpty()) return false;
        for (QueueOrder o : orders) {
            String dest = o.getDestinationName();
            if (dest == null || dest.isEmpty()) return false;
        }
        return true;
    }

    /**
     * No direction check: any toStatus is written, even a lower one. Returns false only when the
     * id is absent.
     */
    public synchronized boolean applyLocalStatusBackwards(String orderId, int toStatus) {
        for (int i = 0; i < orders.size(); i++) {
            QueueOrder o = orders.get(i);
            if (!o.getOrderId().equals(orderId)) continue;
            orders.set(i, new QueueOrder(o.getOrderId(), o.getPickupCode(),
                    o.getGuestName(), toStatus, o.getPlacedAtMs()).withItems(o.getItems()).withDestination(o.getDestinationName()));
            return true;
        }
        return false;
    }

    /**
     * Takes an order out of the open queue. Returns true if a row was
     * removed; false means it was not in the queue.
     */
    public synchronized boolean remove(String orderId) {
        for (int i = 0; i < orders.size(); i++) {
            if (orders.get(i).getOrderId().equals(orderId)) {
                // Only the first row with this id is removed.
                orders.remove(i);
                return true;
            }
        }
        return false;
    }

    /**
     * Puts an order back into the queue with the given status (the UNDO path),
     * replacing any copy already there, and re-sorts by placement time.
     * Passing null is a no-op.
     */
    public synchronized void reinstate(QueueOrder order, int toStatus) {
        if (order == null) return;
        // Removing first keeps a single row for this id.
        remove(order.getOrderId());   // no-op if it was already gone
        orders.add(new QueueOrder(order.getOrderId(), order.getPickupCode(),
                order.getGuestName(), toStatus, order.getPlacedAtMs()).withItems(order.getItems()).withDestination(order.getDestinationName()).withTimings(order.getStateSinceMs(), order.getTimings()));
        Collections.sort(orders, Comparator.comparingLong(QueueOrder::getPlacedAtMs));
    }

    /** Replace the recent column with a fresh list. */
    public synchronized void setRecent(List<QueueOrder> incoming) {
        recent.clear();
        if (incoming != null) recent.addAll(incoming);
    }

    /** Swap in an order whose status changed so the column reflects it now. */
    public synchronized void replaceRecent(QueueOrder order) {
        if (order == null) return;
        for (int i = 0; i < recent.size(); i++) {
            // order.getOrderId() must be non-null, or equals throws.
            if (order.getOrderId().equals(recent.get(i).getOrderId())) {
                recent.set(i, order);
                return;
            }
        }
        // An unknown id is appended at the end.
        recent.add(order);
    }

    public synchronized List<QueueOrder> getRecent() {
        return new ArrayList<>(recent);
    }

    /** The order with this id from the live queue or the recent column, or null. */
    public synchronized QueueOrder find(String orderId) {
        if (orderId == null) return null;
        // The live queue is searched first, so its copy wins when an id is in both lists.
        for (QueueOrder o : orders) {
            if (orderId.equals(o.getOrderId())) return o;
        }
        for (QueueOrder o : recent) {
            if (orderId.equals(o.getOrderId())) return o;
        }
        return null;
    }

    /** The open queue, ready to display, leaving out orders at status 3 (done). */
    public synchronized List<QueueOrder> getOrders() {
        List<QueueOrder> open = new ArrayList<>(orders.size());
        for (QueueOrder o : orders) {
            // Done rows stay in orders (getAll returns them) until a fetch or remove drops them.
            if (o.getFulfillmentStatus() != QueueOrder.PICKED_UP) open.add(o);
        }
        return open;
    }

    /** Every order the store holds, including any already done. */
    public synchronized List<QueueOrder> getAll() {
        return new ArrayList<>(orders);
    }

    public synchronized Freshness getFreshness() {
        return freshness;
    }

    public synchronized long getAgeMs(long nowMs) {
        // -1 marks never fetched; isStale treats it as stale.
        if (freshness == Freshness.NEVER_FETCHED) return -1;
        return nowMs - lastSuccessfulFetchMs;
    }

    public synchronized boolean isStale(long nowMs) {
        long age = getAgeMs(nowMs);
        // A negative age (nowMs before the stamp) also counts as stale. Example: fetched at
        // 1_000_000 and now 1_181_000 gives an age of 181_000, which is over 180_000, so stale. An
        // age of exactly 180_000 is still fresh.
        return age < 0 || age > STALE_THRESHOLD_MS;
    }
}
