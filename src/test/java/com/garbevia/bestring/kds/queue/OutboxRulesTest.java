/*
 * Drives StateTapHandler over an in-memory outbox and telemetry store. Its sender throws while
 * reachable is false and records "orderId->toStatus" once it is true. One test counts a failing
 * write's attempts up to PendingWrite.MAX_ATTEMPTS and checks that it is then dropped. The other
 * checks that writes queued while the server is down go out in the order tapped.
 */
package com.garbevia.bestring.kds.queue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.garbevia.bestring.kds.telemetry.EventAction;
import com.garbevia.bestring.kds.telemetry.EventLogger;
import com.garbevia.bestring.kds.telemetry.InMemoryTelemetryStore;
import com.garbevia.bestring.kds.telemetry.TelemetryGate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class OutboxRulesTest {

    private final QueueStore store = new QueueStore();
    private final InMemoryTelemetryStore events = new InMemoryTelemetryStore(100);
    private final List<String> sent = new ArrayList<>();
    private boolean reachable;

    private StateTapHandler handler(OutboxStore outbox) {
        // A thrown IOException is a failed send, so the write stays in the outbox with one more
        // attempt counted.
        return new StateTapHandler(store, write -> {
            if (!reachable) throw new IOException("down");
            sent.add(write.getOrderId() + "->" + write.getToStatus());
        }, () -> { }, outbox, new EventLogger(events, new TelemetryGate(false)));
    }

    private QueueOrder order(String id, int status) {
        // The last argument is a fixed 1,000 ms timestamp, matching the fetch time used in the
        // tests.
        return new QueueOrder(id, "C" + id, "Guest " + id, status, 1_000L);
    }

    @Test
    public void aWriteThatKeepsFailingIsGivenUpAfterTenAttempts() {
        InMemoryOutboxStore outbox = new InMemoryOutboxStore();
        StateTapHandler taps = handler(outbox);
        QueueOrder order = order("1", 0);
        store.onFetched(Collections.singletonList(order), 1_000L);
        taps.tap(order, 7, 2_000L);                     // first attempt, on the tap
        for (int i = 0; i < 9; i++) taps.flush();        // attempts two to ten
        assertEquals(1, outbox.size());
        assertEquals(PendingWrite.MAX_ATTEMPTS, outbox.peekAll().get(0).getAttempts());
        // With attempts already at the maximum, one more flush drops the write. WRITE_ABANDONED
        // becomes the second event, stamped 2,000 ms, which is the tap's time and not the flush's.
        taps.flush();
        assertEquals(0, outbox.size());
        assertEquals(EventAction.WRITE_ABANDONED, events.peek(10).get(1).getAction());
        assertEquals(2_000L, events.peek(10).get(1).getOccurredAtMs());
    }

    @Test
    public void queuedWritesGoOutInOrderOnceTheServerIsBack() {
        InMemoryOutboxStore outbox = new InMemoryOutboxStore();
        StateTapHandler taps = handler(outbox);
        QueueOrder first = order("1", 0);
        QueueOrder second = order("2", 1);
        store.onFetched(List.of(first, second), 1_000L);
        taps.tap(first, 7, 2_000L);
        // A tap moves the first order from 0 to 1, and tapReady moves the second from 1 to 2, as
        // the sent list "1->1", "2->2" shows.
        taps.tapReady(second, 7, 3_000L);
        assertFalse(taps.tapReady(store.find("2"), 7, 4_000L)); // already ready: nowhere to go
        assertEquals(2, taps.pendingCount());
        reachable = true;
        // A single flush sends both queued writes, in tap order.
        taps.flush();
        assertEquals(List.of("1->1", "2->2"), sent);
        assertEquals(0, taps.pendingCount());
    }
}
