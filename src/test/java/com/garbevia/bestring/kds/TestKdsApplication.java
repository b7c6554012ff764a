/*
 * Resets the app's process-wide static state before each Robolectric test's application start, so
 * each test begins as a newly launched process would. onCreate waits for the last test's
 * background work, closes its databases, nulls or replaces static fields by reflection, empties
 * the holders that have clear methods, and only then runs the real start. The get and set helpers
 * reach private fields by name and turn any reflection failure into an AssertionError. A renamed
 * or removed field therefore stops the run at once instead of leaving stale state behind.
 */
package com.garbevia.bestring.kds;

import android.database.sqlite.SQLiteOpenHelper;

import com.garbevia.bestring.kds.net.ApiReachability;
import com.garbevia.bestring.kds.net.IndicatorStatusTable;
import com.garbevia.bestring.kds.net.NetworkMonitor;
import com.garbevia.bestring.kds.net.NetworkStateMonitor;
import com.garbevia.bestring.kds.net.VendorApiHolder;
import com.garbevia.bestring.kds.queue.QueuePollService;
import com.garbevia.bestring.kds.queue.StateTapHandler;
import com.garbevia.bestring.kds.queue.Writes;
import com.garbevia.bestring.kds.signin.SessionHolder;
import com.garbevia.bestring.kds.station.StationHolder;
import com.garbevia.bestring.kds.telemetry.EventLogger;
import com.garbevia.bestring.kds.telemetry.InMemoryTelemetryStore;
import com.garbevia.bestring.kds.telemetry.Telemetry;
import com.garbevia.bestring.kds.telemetry.TelemetryGate;
import com.garbevia.bestring.kds.ui.QueueActivity;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import standin.AndroidKeyStoreStandIn;

/**
 * The host's side of each test's process start: Robolectric keeps one class loader across tests,
 * so the app's process-wide singletons are put back to a fresh process's state, and the device
 * keystore stand-in is installed, before the real application starts.
 */
public class TestKdsApplication extends KdsApplication {

    @Override
    public void onCreate() {
        AndroidKeyStoreStandIn.install();
        // The wait must come before the closes and resets, or a thread from the last test could
        // still be writing into a database that is about to be closed, or into fields that are
        // about to be cleared.
        finishLastTestsWork();
        // The previous test's databases are closed, as a process ending would.
        if (Telemetry.store() != null) ((SQLiteOpenHelper) Telemetry.store()).close();
        // The outbox is reached only through the handler that Writes holds; with no handler there
        // is no outbox to close.
        Object taps = get(Writes.class, "handler");
        if (taps != null) ((SQLiteOpenHelper) get(StateTapHandler.class, taps, "outbox")).close();
        set(VendorApiHolder.class, "instance", null);
        set(VendorApiHolder.class, "credentials", null);
        set(Writes.class, "handler", null);
        set(Writes.class, "pickups", null);
        set(Writes.class, "listener", null);
        set(Telemetry.class, "store", null);
        set(Telemetry.class, "logger",
                new EventLogger(new InMemoryTelemetryStore(500), new TelemetryGate(false)));
        set(QueueActivity.QueueHolder.class, "instance", null);
        set(QueuePollService.class, "lastTelemetryDrainMs", 0L);
        set(QueuePollService.class, "telemetryFailures", 0);
        ((AtomicBoolean) get(NetworkStateMonitor.class, "started")).set(false);
        ((Map<?, ?>) get(IndicatorStatusTable.class, NetworkMonitor.table(), "rows")).clear();
        // These holders are emptied through their own clear methods rather than by reflection.
        SessionHolder.clear();
        StationHolder.clear();
        ApiReachability.reset();
        // The real start runs last, over the reset state.
        super.onCreate();
    }

    /** Lets the work the previous test left on background threads end, as a process's would. */
    private static void finishLastTestsWork() {
        // Both flags belong to static objects shared across tests, so the last test's cycle or
        // poll can still be running here.
        AtomicBoolean cycle = (AtomicBoolean) get(NetworkMonitor.class, "running");
        AtomicBoolean poll = (AtomicBoolean) get(QueuePollService.class, "pollInFlight");
        // The five-second cap keeps a stuck flag from hanging the run; once it expires, the reset
        // goes ahead with that work still going.
        long end = System.currentTimeMillis() + 5_000;
        while ((cycle.get() || poll.get()) && System.currentTimeMillis() < end) {
            Thread.yield();
        }
        // A null executor means that one was never made, so nothing is waited for. Each executor
        // that exists is given an empty task, and the wait is on that task; a timeout or a failure
        // stops the run.
        for (String name : new String[] {"thread", "sendThread"}) {
            ExecutorService executor = (ExecutorService) get(Writes.class, name);
            if (executor == null) continue;
            try {
                executor.submit(() -> { }).get(5, TimeUnit.SECONDS);
            } catch (Exception e) {
                throw new AssertionError("the last test's writes did not finish", e);
            }
        }
    }

    /**
     * Writes a static field by passing a null receiver; a null value clears it.
     */
    static void set(Class<?> owner, String name, Object value) {
        try {
            Field field = owner.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Static read, delegated with a null instance.
     */
    static Object get(Class<?> owner, String name) {
        return get(owner, null, name);
    }

    /**
     * With a null instance this reads a static field; with an object, as for the handler's outbox,
     * it reads that object's field.
     */
    static Object get(Class<?> owner, Object instance, String name) {
        try {
            Field field = owner.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(instance);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
