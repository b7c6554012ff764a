/*
 * Plain JUnit tests with no Robolectric runner. The presenter tests record states into a fresh
 * IndicatorStatusTable at the fixed NOW and pass that table to StripPresenter or BandPresenter.
 * For the strip, the other inputs come from a Facts object whose answers are fixed by the
 * arguments. The arrival-clock test feeds fetches straight into a QueueStore.
 */
package com.garbevia.bestring.kds.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.garbevia.bestring.kds.net.IndicatorStatusTable;
import com.garbevia.bestring.kds.net.IndicatorStatusTable.Indicator;
import com.garbevia.bestring.kds.net.IndicatorStatusTable.State;
import com.garbevia.bestring.kds.queue.QueueOrder;
import com.garbevia.bestring.kds.queue.QueueStore;

import org.junit.Test;

import java.util.Collections;
import java.util.List;

/** The strip's ranking, the band's priority and the arrival clock the words are built from. */
public class StripRulesTest {

    /**
     * A fixed clock keeps every age exact. It is large enough that order times 20 minutes earlier,
     * at NOW - 1,200,000 ms, stay positive.
     */
    private static final long NOW = 50_000_000L;
    private final IndicatorStatusTable table = new IndicatorStatusTable();

    private void all(State state) {
        // Gives every indicator the same state, with an empty detail and a time of NOW.
        for (Indicator i : Indicator.values()) table.record(i, state, "", NOW, true);
    }

    /**
     * Facts is answered from the arguments. oldestOpenMs is fixed at 0, so the worst-area results
     * here do not depend on order age.
     */
    private StripPresenter strip(boolean open, int orders, int minutesSinceArrival,
                                 TimelinessPresenter.Level timeliness) {
        return new StripPresenter(table, new StripPresenter.Facts() {
            @Override public int minutesSinceLastArrival() { return minutesSinceArrival; }
            @Override public int openOrderCount() { return orders; }
            @Override public boolean isStationOpen() { return open; }
            @Override public TimelinessPresenter.Level worstTimeliness() { return timeliness; }
            @Override public long oldestOpenMs() { return 0; }
        });
    }

    @Test
    public void theWorstAreaFollowsTheLevelsRanking() {
        all(State.GREEN);
        // With everything green, an open station, 2 orders, the last arrival 1 minute ago and
        // timeliness OK, no area is worse than the others, and CONNECTION, the first area, is
        // reported.
        assertEquals(StripPresenter.AreaName.CONNECTION,
                strip(true, 2, 1, TimelinessPresenter.Level.OK).worstArea(NOW).name);
        StripPresenter.Area late = strip(true, 2, 9, TimelinessPresenter.Level.OVERDUE).worstArea(NOW);
        assertEquals(StripPresenter.AreaName.TIMELINESS, late.name);
        assertEquals(AndonLevel.STOP, late.level);
        // A closed station with no orders gives ORDER_FLOW at OFF rather than an alarm.
        StripPresenter.Area closed = strip(false, 0, 1, TimelinessPresenter.Level.OK).worstArea(NOW);
        assertEquals(StripPresenter.AreaName.ORDER_FLOW, closed.name);
        assertEquals(AndonLevel.OFF, closed.level);
        table.record(Indicator.INTERNET, State.YELLOW, "", NOW, true);
        // A WARN connection and a WARN flow tie: the earlier area keeps it.
        assertEquals(StripPresenter.AreaName.CONNECTION,
                strip(true, 2, 9, TimelinessPresenter.Level.OK).worstArea(NOW).name);
        table.record(Indicator.INTERNET, State.UNKNOWN, "", NOW, true);
        // A closed station with open orders (STOP) outranks a connection not reporting (UNKNOWN).
        assertEquals(StripPresenter.AreaName.ORDER_FLOW,
                strip(false, 3, 1, TimelinessPresenter.Level.OK).worstArea(NOW).name);
    }

    @Test
    public void theBandNamesTheWorstLinkFirstInChainOrder() {
        BandPresenter bands = new BandPresenter(table);
        all(State.GREEN);
        assertEquals(BandPresenter.Band.NONE, bands.band(NOW).band);
        assertNull(bands.band(NOW).link);
        // With Wi-Fi and internet both yellow, the guidance names Wi-Fi, the earlier link in the
        // chain.
        table.record(Indicator.WIFI, State.YELLOW, "", NOW, true);
        table.record(Indicator.INTERNET, State.YELLOW, "", NOW, true);
        assertEquals(BandPresenter.Guidance.WIFI_WARN, bands.band(NOW).guidance);
        // An UNKNOWN cloud outranks the two yellow links: the band becomes CONNECTION_UNKNOWN and
        // names CLOUD.
        table.record(Indicator.CLOUD, State.UNKNOWN, "", NOW, true);
        assertEquals(BandPresenter.Band.CONNECTION_UNKNOWN, bands.band(NOW).band);
        assertEquals(Indicator.CLOUD, bands.band(NOW).link);
        // A red link outranks all the rest, so the band turns to CONNECTION_DOWN on the local
        // network with its STOP guidance.
        table.record(Indicator.LOCAL_NETWORK, State.RED, "", NOW, true);
        BandPresenter.Result down = bands.band(NOW);
        assertEquals(BandPresenter.Band.CONNECTION_DOWN, down.band);
        assertEquals(Indicator.LOCAL_NETWORK, down.link);
        assertEquals(BandPresenter.Guidance.LOCAL_STOP, down.guidance);
    }

    @Test
    public void minutesSinceTheLastArrivalAreUnknownUntilTheFirstFetch() {
        QueueStore store = new QueueStore();
        // Before any fetch the store has no arrival time, which is reported as -1.
        assertEquals(-1, AndonWords.minutesSinceLastArrival(store, NOW));
        store.onFetched(Collections.emptyList(), NOW);
        // An empty fetch at NOW counts as the latest arrival time, so the clock reads 0 minutes.
        // With nothing open, the oldest age is 0.
        assertEquals(0, AndonWords.minutesSinceLastArrival(store, NOW));
        assertEquals(0L, AndonWords.oldestOpenMs(store, NOW));
        // Order b arrived 179,999 ms ago, about 2.99998 minutes. The expected 2 shows that minutes
        // are cut down to whole numbers, not rounded. The oldest age is order a's 20 × 60,000 =
        // 1,200,000 ms.
        store.onFetched(List.of(new QueueOrder("a", "A", "Old", 0, NOW - 20 * 60_000L),
                new QueueOrder("b", "B", "New", 1, NOW - 179_999L)), NOW);
        assertEquals(2, AndonWords.minutesSinceLastArrival(store, NOW));
        assertEquals(20 * 60_000L, AndonWords.oldestOpenMs(store, NOW));
    }
}
