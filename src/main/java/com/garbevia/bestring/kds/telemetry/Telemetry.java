package com.garbevia.bestring.kds.telemetry;

import android.content.Context;

import com.garbevia.bestring.kds.net.IndicatorStatusTable;
import com.garbevia.bestring.kds.net.NetworkCycle;
import com.garbevia.bestring.kds.net.VendorApiHolder;

import java.io.IOException;
import java.util.List;

/**
 * Process-wide telemetry singleton. The durable store is created on {@link #start} (it needs a
 * Context); until then an in-memory logger keeps producers safe.
 */
public final class Telemetry {
    private static volatile TelemetryStore store;
    /**
     * start replaces this logger. Rows held in its 500-row window are not copied into the durable
     * store.
     */
    private static volatile EventLogger logger =
            new EventLogger(new InMemoryTelemetryStore(500), new TelemetryGate(false));

    private Telemetry() {
    }

    /** Opens the durable SQLite-backed window. Idempotent (a second call is a no-op). */
    public static synchronized void start(Context context) {
        // A non-null store marks the telemetry as started.
        if (store != null) {
            return;
        }
        store = new SqliteTelemetryStore(context);
        // The store is published before the logger. store() can return the durable window slightly
        // before logger() switches to it.
        logger = new EventLogger(store, new TelemetryGate(false));
    }

    public static EventLogger logger() {
        return logger;
    }

    /** The durable window, or null before {@link #start}. */
    public static TelemetryStore store() {
        return store;
    }

    /**
     * Ships the durable window now, on the caller's thread. Does nothing before {@link #start};
     * a failure is logged and left for a later drain.
     */
    public static void drainNow(Context context) {
        // Read once from the volatile field, so a concurrent start cannot change it in the middle
        // of the drain.
        TelemetryStore s = store;
        if (s == null) {
            return;
        }
        try {
            // Blocks the caller until the store empties or a send fails.
            new TelemetryDrain(s, new TelemetryDrain.Shipper() {
                @Override
                public void ship(List<TelemetryEvent> chunk) throws IOException {
                    VendorApiHolder.get(context).postTelemetry(chunk);
                }
            }).drain();
        } catch (Exception e) {
            KdsLog.warn("telemetry", "opportunistic drain failed; the poll will retry", e);
        }
    }

    /**
     * Adapts this singleton to {@link NetworkCycle.EventSink}, closing over the given poll instant.
     */
    public static NetworkCycle.EventSink sink(final long nowMs) {
        return new NetworkCycle.EventSink() {
            @Override
            public void layerState(IndicatorStatusTable.Indicator indicator,
                                   IndicatorStatusTable.State state, String detail) {
                // Reads the static logger at call time. A sink created before start writes to the
                // durable logger once start has run.
                logger.logLayerState(indicator, state, detail, nowMs);
            }

            @Override
            public void probe(boolean isTcp, String target, boolean ok, long latencyMs) {
                logger.logProbe(isTcp, target, ok, latencyMs, nowMs);
            }
        };
    }
}
