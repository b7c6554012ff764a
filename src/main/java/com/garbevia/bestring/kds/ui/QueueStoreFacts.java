/*
 * Answers the strip's questions from a QueueStore: the open flag comes from the station holder,
 * and counts and ages come from the store's current orders.
 */
package com.garbevia.bestring.kds.ui;

import com.garbevia.bestring.kds.queue.QueueStore;
import com.garbevia.bestring.kds.station.StationHolder;

public final class QueueStoreFacts implements StripPresenter.Facts {
    private final QueueStore store;

    public QueueStoreFacts(QueueStore store) {
        this.store = store;
    }

    @Override public boolean isStationOpen() {
        return StationHolder.get().isOpen();
    }

    @Override public int openOrderCount() {
        return store.getOrders().size();
    }

    /**
     * Each age method reads the clock on its own, so answers from two calls can use instants a few
     * milliseconds apart.
     */
    @Override public int minutesSinceLastArrival() {
        return Chrome.minutesSinceLastArrival(store, System.currentTimeMillis());
    }

    @Override public long oldestOpenMs() {
        return Chrome.oldestOpenMs(store, System.currentTimeMillis());
    }

    @Override public TimelinessPresenter.Level worstTimeliness() {
        return TimelinessPresenter.worst(store.getOrders(), System.currentTimeMillis());
    }
}
