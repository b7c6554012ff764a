package com.garbevia.bestring.kds.net;

import java.util.EnumMap;
import java.util.Map;

/** The in-memory state for the status indicator. One {@link Row} per {@link Indicator}
 *  layer, each carrying the last reported {@link State} (green/yellow/red/unknown), {@code updatedAtMs},
 *  a short {@code reason}, and a downgrade-streak counter.
 *
 *  <p><b>Single mutator.</b> All mutation funnels through {@link #record}, which is {@code synchronized}.
 *
 *  <p><b>Anti-flicker, asymmetric.</b> A <em>downgrade</em> (toward a more severe state) from a reporter is
 *  applied after two <em>consecutive</em> downgrading reports, so one transient failure can't flash red;
 *  {@code updatedAtMs} tracks every report meanwhile. An <em>upgrade</em> or same-severity report applies
 *  immediately.
 *
 *  <p><b>Stale-on-read.</b> {@link #getDisplayState} returns {@link State#UNKNOWN} (never a stale
 *  green) when a row hasn't been updated within {@link #STALE_THRESHOLD_MS}. */
public final class IndicatorStatusTable {

    public enum Indicator { WIFI, LOCAL_NETWORK, INTERNET, CLOUD }

    public enum State { GREEN, YELLOW, RED, UNKNOWN }

    /** A row older than this reads as UNKNOWN. 3 minutes. */
    public static final long STALE_THRESHOLD_MS = 3 * 60_000L;

    private final Map<Indicator, Row> rows = new EnumMap<>(Indicator.class);

    /** Record @p state for @p indicator at @p nowMs with a short @p reason.
     *  @param confirmedRed when true a downgrade applies immediately, skipping the anti-flicker streak. */
    public synchronized void record(Indicator indicator, State state, String reason, long nowMs,
                                    boolean confirmedRed) {
        Row row = rows.get(indicator);
        if (row == null) {
            row = new Row();
            rows.put(indicator, row);
            row.state = state;
            row.reason = reason;
            row.updatedAtMs = nowMs;
            return; // first report displays immediately (no prior colour to damp against)
        }
        // Any move to a higher severity is damped, including UNKNOWN over GREEN and RED over
        // UNKNOWN. confirmedRed skips damping for any downgrade, not only one to RED.
        if (severity(state) > severity(row.state) && !confirmedRed) {
            // Downgrade: count toward the streak; keep showing the previous colour until it confirms.
            row.pendingDowngrades++;
            // This keeps a damped row from going stale, so the previous colour stays shown until
            // the confirming report.
            row.updatedAtMs = nowMs;    // the row is heard from even while we damp its colour
            if (row.pendingDowngrades >= 2) {
                row.state = state;
                row.reason = reason;
                row.updatedAtMs = nowMs;
                row.pendingDowngrades = 0;
            }
            return;
        }
        // Upgrade (or same severity): apply immediately and reset the streak.
        row.state = state;
        row.reason = reason;
        row.updatedAtMs = nowMs;
        row.pendingDowngrades = 0;
    }

    /** The colour the UI should render for @p indicator at @p nowMs — UNKNOWN if never reported or the
     *  row is stale past {@link #STALE_THRESHOLD_MS}. */
    public synchronized State getDisplayState(Indicator indicator, long nowMs) {
        Row row = rows.get(indicator);
        // Example: a row updated at 0 still shows at 180000 and reads UNKNOWN from 180001.
        if (row == null || nowMs - row.updatedAtMs > STALE_THRESHOLD_MS) return State.UNKNOWN;
        return row.state;
    }

    /** The earliest instant (ms) after @p nowMs at which a row will turn stale, or
     *  {@link Long#MAX_VALUE} when there is none. */
    public synchronized long nextStaleAtMs(long nowMs) {
        long best = Long.MAX_VALUE;
        for (Row row : rows.values()) {
            if (row == null) continue;
            // Example: updatedAtMs 1000 gives staleAt 181001. Rows already stale are skipped.
            long staleAt = row.updatedAtMs + STALE_THRESHOLD_MS + 1; // +1 so nowMs-updatedAtMs > threshold
            if (staleAt > nowMs) best = Math.min(best, staleAt);
        }
        return best;
    }

    /** The short last-reason string for @p indicator, or null if never reported or stale. */
    public synchronized String getReason(Indicator indicator, long nowMs) {
        Row row = rows.get(indicator);
        return (row == null || nowMs - row.updatedAtMs > STALE_THRESHOLD_MS) ? null : row.reason;
    }

    /** The worst effective colour across all four layers. */
    public synchronized State worst(long nowMs) {
        // Rows never reported read UNKNOWN, so an empty table yields UNKNOWN, not GREEN.
        State worst = State.GREEN;
        for (Indicator indicator : Indicator.values()) {
            State s = getDisplayState(indicator, nowMs);
            if (severity(s) > severity(worst)) worst = s;
        }
        return worst;
    }

    /** The highest-priority failing layer (priority = declaration order: Wi-Fi → Local → Internet →
     *  Cloud), or null if all are GREEN. */
    public synchronized Indicator firstFailing(long nowMs) {
        for (Indicator indicator : Indicator.values()) {
            // YELLOW and UNKNOWN count as failing here, as well as RED.
            if (getDisplayState(indicator, nowMs) != State.GREEN) return indicator;
        }
        return null;
    }

    /** GREEN = 0 < YELLOW = 1 < UNKNOWN = 2 < RED = 3. */
    private static int severity(State state) {
        // UNKNOWN ranks above YELLOW, so a stale or missing layer outweighs a degraded one. A null
        // state throws NullPointerException here.
        switch (state) {
            case RED: return 3;
            case UNKNOWN: return 2;
            case YELLOW: return 1;
            default: return 0;       // GREEN
        }
    }

    private static final class Row {
        State state;
        String reason;
        long updatedAtMs;
        int pendingDowngrades;
    }
}
