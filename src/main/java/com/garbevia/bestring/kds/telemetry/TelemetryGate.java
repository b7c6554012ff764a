package com.garbevia.bestring.kds.telemetry;

import com.garbevia.bestring.kds.net.IndicatorStatusTable;

import java.util.EnumMap;
import java.util.Map;

/**
 * Decides which network events are worth a row: layer states only when they change, one
 * successful probe in {@link #PROBE_SAMPLE}, every failed one, and a heartbeat every
 * {@link #HEARTBEAT_MS}. Verbose lets everything through.
 */
public class TelemetryGate {
    /** One successful probe in this many is kept. */
    public static final int PROBE_SAMPLE = 10;
    /** The smallest gap between two heartbeats. */
    public static final long HEARTBEAT_MS = 15 * 60_000L;

    private final boolean verbose;
    private final Map<IndicatorStatusTable.Indicator, IndicatorStatusTable.State> lastStates =
            new EnumMap<>(IndicatorStatusTable.Indicator.class);
    private int okProbes;
    private long lastHeartbeatMs;
    private boolean heartbeatSent;

    public TelemetryGate(boolean verbose) {
        this.verbose = verbose;
    }

    public synchronized boolean shouldEmitLayerState(IndicatorStatusTable.Indicator layer,
                                                     IndicatorStatusTable.State state) {
        if (!verbose && state == lastStates.get(layer)) return false;
        lastStates.put(layer, state);
        return true;
    }

    public synchronized boolean shouldEmitProbe(boolean ok) {
        if (verbose || !ok) return true;
        return okProbes++ % PROBE_SAMPLE == 0;
    }

    public synchronized boolean shouldEmitHeartbeat(long nowMs) {
        if (heartbeatSent && nowMs - lastHeartbeatMs < HEARTBEAT_MS) return false;
        heartbeatSent = true;
        lastHeartbeatMs = nowMs;
        return true;
    }
}
