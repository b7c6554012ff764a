/*
 * Checks EventLogger's filters by counting stored events per action in an in-memory store that
 * holds 500. A gate built with false drops repeated layer states and samples successful probes. A
 * gate built with true keeps every probe.
 */
package com.garbevia.bestring.kds.telemetry;

import static org.junit.Assert.assertEquals;

import com.garbevia.bestring.kds.net.IndicatorStatusTable;
import com.garbevia.bestring.kds.net.IndicatorStatusTable.Indicator;
import com.garbevia.bestring.kds.net.IndicatorStatusTable.State;

import org.junit.Test;

public class TelemetryGateTest {

    private final InMemoryTelemetryStore store = new InMemoryTelemetryStore(500);
    private final EventLogger logger = new EventLogger(store, new TelemetryGate(false));

    /**
     * Peeking 500, the store's capacity, counts every event held.
     */
    private long count(EventAction action) {
        return store.peek(500).stream().filter(e -> e.getAction() == action).count();
    }

    @Test
    public void layerStatesAreLoggedOnlyWhenTheyChange() {
        logger.logLayerState(Indicator.WIFI, State.GREEN, "ok", 1);
        logger.logLayerState(Indicator.WIFI, State.GREEN, "ok", 2);
        logger.logLayerState(Indicator.CLOUD, State.GREEN, "ok", 3);
        logger.logLayerState(Indicator.WIFI, State.RED, "lost", 4);
        logger.logLayerState(Indicator.WIFI, State.GREEN, "back", 5);
        // The WIFI GREEN at time 2 repeats the one before and is dropped; the RED at 4 and the
        // GREEN at 5 are changes and are kept, giving 3. CLOUD is logged as SERVERS_LAYER_STATE.
        assertEquals(3, count(EventAction.WIFI_LAYER_STATE));
        assertEquals(1, count(EventAction.SERVERS_LAYER_STATE));
    }

    @Test
    public void successfulProbesAreSampledAndFailuresAlwaysKept() {
        for (int i = 0; i < 20; i++) logger.logProbe(true, "anchor", true, 30, i);
        for (int i = 0; i < 3; i++) logger.logProbe(false, "resolver", false, 6000, i);
        // Of 20 successful TCP probes only 2 are kept, while all 3 failed DNS probes are kept.
        assertEquals(2, count(EventAction.PROBE_TCP_OK));
        assertEquals(3, count(EventAction.PROBE_DNS_FAIL));
        // It shares the same store, so its DNS successes add to the counts above; all 5 are kept.
        EventLogger verbose = new EventLogger(store, new TelemetryGate(true));
        for (int i = 0; i < 5; i++) verbose.logProbe(false, "resolver", true, 10, i);
        assertEquals(5, count(EventAction.PROBE_DNS_OK));
    }

    @Test
    public void theHeartbeatComesFirstThenEveryFifteenMinutes() {
        IndicatorStatusTable table = new IndicatorStatusTable();
        long start = 10_000_000L;
        logger.logHeartbeatIfDue(table, start);
        logger.logHeartbeatIfDue(table, start + 14 * 60_000L);
        logger.logHeartbeatIfDue(table, start + 15 * 60_000L);
        // The call at start logs; the one at 14 minutes does not; the one at 15 minutes does,
        // which gives 2.
        assertEquals(2, count(EventAction.NETWORK_HEARTBEAT));
    }
}
