package com.garbevia.bestring.kds.ui;

import android.content.Context;

import com.garbevia.bestring.kds.R;
import com.garbevia.bestring.kds.queue.QueueOrder;
import com.garbevia.bestring.kds.queue.QueueStore;

/** The shared composer of the strip's words, and the two queue facts they are built from. */
public final class AndonWords {

    private AndonWords() {}

    /**
     * Whole minutes since the youngest open order was placed; 0 with no open order, and -1 while
     * the store has never fetched.
     */
    public static int minutesSinceLastArrival(QueueStore store, long now) {
        if (store.getFreshness() == QueueStore.Freshness.NEVER_FETCHED) return -1;
        long youngest = Long.MAX_VALUE;
        for (QueueOrder o : store.getOrders()) {
            youngest = Math.min(youngest, o.elapsedMs(now));
        }
        return youngest == Long.MAX_VALUE ? 0 : (int) (youngest / 60_000L);
    }

    /** The longest wait among the open orders; 0 when none is open. */
    public static long oldestOpenMs(QueueStore store, long now) {
        long oldest = 0L;
        for (QueueOrder o : store.getOrders()) {
            oldest = Math.max(oldest, o.elapsedMs(now));
        }
        return oldest;
    }

    /** The ORDER FLOW tile's word for the level the strip gave. */
    public static String flow(Context context, QueueStore store, AndonLevel level, long now) {
        switch (level) {
            case OK:   return context.getString(R.string.kds_flow_ok);
            case WARN: return context.getString(R.string.kds_flow_warn, minutesSinceLastArrival(store, now));
            case STOP: return context.getString(R.string.kds_flow_stop, store.getOrders().size());
            case OFF:  return context.getString(R.string.kds_flow_off);
            default:   return context.getString(R.string.kds_flow_unknown);
        }
    }

    /** The TIMELINESS tile's word for the level the strip gave. */
    public static String timeliness(Context context, QueueStore store, AndonLevel level, long now) {
        switch (level) {
            case OK:   return context.getString(R.string.kds_time_ok);
            case WARN: return context.getString(R.string.kds_time_warn);
            case STOP: return context.getString(R.string.kds_time_stop,
                    QueuePresenter.formatElapsed(oldestOpenMs(store, now)));
            default:   return context.getString(R.string.kds_time_unknown);
        }
    }
}
