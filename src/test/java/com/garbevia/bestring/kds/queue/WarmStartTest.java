/*
 * Checks that a queue fetched before a restart is still shown after it. The host comes up, a grill
 * clerk signs in, and the vendor server is stopped before the application start runs again. The
 * restored queue can then only come from what the app saved, not from a new fetch.
 */
package com.garbevia.bestring.kds.queue;

import static org.junit.Assert.assertEquals;

import com.garbevia.bestring.kds.Host;
import com.garbevia.bestring.kds.ui.QueueActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WarmStartTest {

    @Test
    public void aRestartedAppShowsTheLastFetchedQueueBeforeItsFirstFetch() throws Exception {
        Host.up();
        Host.benAtTheGrill();
        Host.vendor.stop();
        // A new process: the application starts again over the same files.
        RuntimeEnvironment.getApplication().onCreate();
        // The test application's start nulls the QueueHolder instance, so this store is the one
        // rebuilt from saved files.
        QueueStore restored = QueueActivity.QueueHolder.store();
        assertEquals(QueueStore.Freshness.FETCHED, restored.getFreshness());
        assertEquals(3, restored.getOrders().size());
        assertEquals("EF5N", restored.getOrders().get(0).getPickupCode());
    }
}
