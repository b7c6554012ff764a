package com.garbevia.bestring.kds.net;

import android.content.Context;
import android.content.Intent;

import com.garbevia.bestring.kds.R;
import com.garbevia.bestring.kds.telemetry.Telemetry;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Public facade of the network state monitor.
 *
 * <p>Owns the single in-memory {@link IndicatorStatusTable} for the process. Each pass runs
 * synchronously on its own worker thread, off the main thread.
 */
public final class NetworkMonitor {

    /** Broadcast the diagnostics UI listens for. Fired after each settled pass. */
    public static final String BROADCAST_NETWORK_CHANGED = "com.garbevia.bestring.kds.NETWORK_CHANGED";

    private static final IndicatorStatusTable TABLE = new IndicatorStatusTable();
    /**
     * Prevents overlapping passes; cleared only in the worker's finally block.
     */
    private static final AtomicBoolean running = new AtomicBoolean(false);

    private NetworkMonitor() {}

    /** @return the process wide indicator status table */
    public static IndicatorStatusTable table() {
        return TABLE;
    }

    /** Runs one pass on a background worker thread, unless a pass is already in flight. */
    public static void runCycleAsync(Context context) {
        // The application context outlives the caller, so the worker never holds an Activity.
        final Context app = context.getApplicationContext();
        // A call that arrives while a pass runs is dropped, not queued; it schedules no follow-up.
        if (!running.compareAndSet(false, true)) {
            return; // coalesced: a pass is already in flight
        }
        Thread worker = new Thread(() -> {
            try {
                // One timestamp for the whole pass, shared by every record, the telemetry sink and
                // the heartbeat.
                long now = System.currentTimeMillis();
                NetworkCycle.run(
                        TABLE,
                        new AndroidNetworkFacts(app),
                        NetworkCycle.REAL,
                        MonitoredHosts.parse(app.getString(R.string.online_ordering_api_url)),
                        now,
                        Telemetry.sink(now),
                        // The backend's own last answer, used as evidence for the Internet and
                        // Cloud layers.
                        ApiReachability.lastSuccessMs());
                Telemetry.logger().logHeartbeatIfDue(TABLE, now);
                // Sent only after the table holds every layer; setPackage keeps the broadcast
                // inside this app.
                app.sendBroadcast(new Intent(BROADCAST_NETWORK_CHANGED).setPackage(app.getPackageName()));
            } finally {
                // Released on every exit, exceptions included, or no later pass could start.
                running.set(false);
            }
        }, "KdsNetworkCycle");
        worker.setDaemon(true);
        worker.start();
    }

    /** The OS reported the Wi-Fi connection lost. Pushed, not polled. */
    public static void onPlatformWifiLost(Context context) {
        // Written directly without probing; the next pass overwrites WIFI with measured facts.
        TABLE.record(IndicatorStatusTable.Indicator.WIFI, IndicatorStatusTable.State.RED,
                "Wi-Fi lost (system event)", System.currentTimeMillis(), true);
        context.getApplicationContext().sendBroadcast(
                new Intent(BROADCAST_NETWORK_CHANGED).setPackage(context.getApplicationContext().getPackageName()));
    }

    /** The OS reported Wi-Fi available. Triggers one pass. */
    public static void onPlatformWifiAvailable(Context context) {
        runCycleAsync(context);
    }
}
