/*
 * Logs 60 events through the app's telemetry logger, runs the poll service, and checks that the
 * vendor server received all 60. It then stops the server, logs one more event, and forces a
 * drain. The stored rows must stay, and the new event must be among them.
 */
package com.garbevia.bestring.kds.telemetry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.garbevia.bestring.kds.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TelemetryShippingTest {

    @Test
    public void thePollShipsDueTelemetryAndAFailedSendKeepsTheRows() throws Exception {
        Host.up();
        Host.signedIn(9001, "Grill", 302, "Ben Okafor", false);
        for (int i = 0; i < 60; i++) {
            Telemetry.logger().log(EventAction.ORDER_STARTED, 1_000L + i, "{\"n\":" + i + "}");
        }
        // One poll run is enough to ship all 60 due events.
        Host.runPollService();
        assertEquals(60, Host.vendor.telemetry().stream()
                .filter(e -> "ORDER_STARTED".equals(e.optString("action"))).count());

        Host.vendor.stop();
        Telemetry.logger().log(EventAction.ORDER_READY, 2_000L, null);
        int waiting = Telemetry.store().size();
        Telemetry.drainNow(Host.context());
        // The row count must not fall, so a failed send removes nothing.
        assertTrue(Telemetry.store().size() >= waiting);
        assertTrue(Telemetry.store().peek(100).stream().anyMatch(e -> e.getAction() == EventAction.ORDER_READY));
    }
}
