package com.garbevia.bestring.kds.telemetry;

import com.garbevia.bestring.kds.net.IndicatorStatusTable;

import java.util.Locale;

/**
 * The thin seam every network producer calls. It throws nothing: a store that throws is
 * swallowed, never propagated. Probe sampling and state coalescing are decided by the
 * {@link TelemetryGate}.
 */
public class EventLogger {
    private final TelemetryStore store;
    private final TelemetryGate gate;

    public EventLogger(TelemetryStore store, TelemetryGate gate) {
        this.store = store;
        this.gate = gate;
    }

    public void log(EventAction action, long nowMs, String detailJson) {
        try {
            // The count is how many of the oldest rows this append pushed out of the window.
            int dropped = store.append(action, nowMs, detailJson);
            if (dropped > 0) {
                // The breadcrumb can itself push out one more row. That loss is not reported.
                noteDropped(dropped, nowMs);
            }
        } catch (Exception e) {
            // A store fault must not reach the caller.
        }
    }

    /** A layer's state, when the gate lets it through. */
    public void logLayerState(IndicatorStatusTable.Indicator layer, IndicatorStatusTable.State state,
                              String reason, long nowMs) {
        if (!gate.shouldEmitLayerState(layer, state)) {
            return;
        }
        // A null reason is written as an empty one.
        log(actionFor(layer), nowMs, detail("state", state.name(), "reason", reason == null ? "" : reason));
    }

    /** A sampled probe outcome. */
    public void logProbe(boolean isTcp, String target, boolean ok, long latencyMs, long nowMs) {
        if (!gate.shouldEmitProbe(ok)) {
            return;
        }
        EventAction action = isTcp ? (ok ? EventAction.PROBE_TCP_OK : EventAction.PROBE_TCP_FAIL)
                : (ok ? EventAction.PROBE_DNS_OK : EventAction.PROBE_DNS_FAIL);
        log(action, nowMs, detail("target", target, "latencyMs", String.valueOf(latencyMs)));
    }

    /** The periodic heartbeat with every layer's display state. */
    public void logHeartbeatIfDue(IndicatorStatusTable table, long nowMs) {
        if (!gate.shouldEmitHeartbeat(nowMs)) {
            return;
        }
        log(EventAction.NETWORK_HEARTBEAT, nowMs, detail(
                "wifi", table.getDisplayState(IndicatorStatusTable.Indicator.WIFI, nowMs).name(),
                "localNetwork", table.getDisplayState(IndicatorStatusTable.Indicator.LOCAL_NETWORK, nowMs).name(),
                "internet", table.getDisplayState(IndicatorStatusTable.Indicator.INTERNET, nowMs).name(),
                "cloud", table.getDisplayState(IndicatorStatusTable.Indicator.CLOUD, nowMs).name()));
    }

    private void noteDropped(int count, long nowMs) {
        // A breadcrumb: the window overflowed. A failure here must never throw either.
        try {
            // Appends to the store directly rather than through log. A drop caused by the
            // breadcrumb therefore cannot trigger another breadcrumb.
            store.append(EventAction.TELEMETRY_DROPPED, nowMs, detail("count", String.valueOf(count)));
        } catch (Exception ignore) {
            // nothing more to salvage
        }
    }

    /**
     * CLOUD, and any indicator not listed, is logged as SERVERS_LAYER_STATE.
     */
    private static EventAction actionFor(IndicatorStatusTable.Indicator layer) {
        switch (layer) {
            case WIFI:
                return EventAction.WIFI_LAYER_STATE;
            case LOCAL_NETWORK:
                return EventAction.LOCAL_NETWORK_LAYER_STATE;
            case INTERNET:
                return EventAction.INTERNET_LAYER_STATE;
            case CLOUD:
            default:
                return EventAction.SERVERS_LAYER_STATE;
        }
    }

    /**
     * Builds a tiny flat JSON object from string key/value pairs, escaping the values so one can
     * never break the envelope.
     */
    private static String detail(String... kv) {
        StringBuilder b = new StringBuilder("{");
        // Pairs are read two at a time, so an unpaired trailing key is dropped. For example,
        // detail("a","1","b") gives {"a":"1"}.
        for (int i = 0; i + 1 < kv.length; i += 2) {
            if (i > 0) {
                b.append(',');
            }
            // Only values are escaped. Keys are written as they are, so they must not contain
            // quotes or backslashes.
            b.append('"').append(kv[i]).append("\":\"").append(escape(kv[i + 1])).append('"');
        }
        return b.append('}').toString();
    }

    private static String escape(String v) {
        if (v == null) {
            // A null value is written as "".
            return "";
        }
        StringBuilder o = new StringBuilder(v.length());
        for (int i = 0; i < v.length(); i++) {
            char c = v.charAt(i);
            switch (c) {
                case '"': o.append("\\\""); break;
                case '\\': o.append("\\\\"); break;
                case '\n': o.append("\\n"); break;
                case '\r': o.append("\\r"); break;
                case '\t': o.append("\\t"); break;
                default:
                    if (c < 0x20) {
                        o.append(String.format(Locale.US, "\\u%04x", (int) c));
                    } else {
                        o.append(c);
                    }
            }
        }
        return o.toString();
    }
}
