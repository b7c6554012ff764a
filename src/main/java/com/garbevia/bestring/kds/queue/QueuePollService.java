package com.garbevia.bestring.kds.queue;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import com.garbevia.bestring.kds.net.NetworkMonitor;
import com.garbevia.bestring.kds.net.VendorApiHolder;
import com.garbevia.bestring.kds.signin.SessionHolder;
import com.garbevia.bestring.kds.station.StationHolder;
import com.garbevia.bestring.kds.telemetry.KdsLog;
import com.garbevia.bestring.kds.telemetry.Telemetry;
import com.garbevia.bestring.kds.telemetry.TelemetryDrain;
import com.garbevia.bestring.kds.telemetry.TelemetryEvent;
import com.garbevia.bestring.kds.telemetry.TelemetryStore;
import com.garbevia.bestring.kds.ui.QueueActivity;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Wakes on an alarm and polls the queue, outside the foreground activity.
 *
 * <p>Chains its own alarm from one start to the next. The decisions live in {@link PollCycle}
 * and {@link QueuePoller}; this class only wires them up.
 */
public class QueuePollService extends Service {

    /**
     * Sent after every poll attempt, success or failure, because QueuePoller fires its listener
     * both ways.
     */
    public static final String BROADCAST_QUEUE_CHANGED = "com.garbevia.bestring.kds.QUEUE_CHANGED";

    /** Length of the window passed to setWindow. */
    private static final long POLL_WINDOW_MS = 5_000L;

    /**
     * These statics are shared by every instance of the service in the process. At 0, the first
     * check sees a very large sinceMs.
     */
    private static volatile long lastTelemetryDrainMs = 0L;
    // Reset only after a drain that shipped something.
    private static volatile int telemetryFailures = 0;

    // Concurrency guard: at most one poll runs at a time.
    private static final AtomicBoolean pollInFlight = new AtomicBoolean(false);

    /**
     * When the in-flight poll started, so a skipped tick can say how long it has been running.
     */
    private static volatile long pollStartedAtMs = 0L;

    @Override
    public void onCreate() {
        super.onCreate();
        // Cancel any alarm left from an earlier start before a new one is chained.
        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        if (alarmManager != null) {
            // Same request code and intent as getPendingIntent, so this matches and removes the
            // alarm a previous scheduleNext set.
            alarmManager.cancel(getPendingIntent());
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        NetworkMonitor.runCycleAsync(this);
        pollAsync();
        // Scheduled as soon as the poll starts, not when it ends. The next tick comes either way,
        // and pollInFlight skips it if this poll is still running.
        scheduleNext();
        // START_STICKY has the system restart the service after its process is killed, and that
        // restart chains the alarm again.
        return START_STICKY;
    }

    private void pollAsync() {
        if (!VendorApiHolder.credentials(this).isEnrolled()) {
            // Nothing is polled until the device is enrolled. The alarm is still chained, so
            // polling starts on its own once it is.
            KdsLog.warn("poll", "not enrolled, so not polling");
            return;
        }
        if (!SessionHolder.isSignedIn()) {
            // Signed out: only the outbox is drained; the queue is not polled.
            drainOutboxWhileSignedOut();
            return;
        }
        // Static, so the guard holds across service instances. It is released only in the finally
        // of the worker thread.
        if (!pollInFlight.compareAndSet(false, true)) {
            KdsLog.warn("poll", "skipped: a poll from "
                    + (System.currentTimeMillis() - pollStartedAtMs) + "ms ago is still running");
            return;
        }
        // Set only after winning the flag, so a skipped tick reports the age of the poll that
        // holds it.
        pollStartedAtMs = System.currentTimeMillis();

        // The store is read on the calling thread, before the worker starts.
        final QueueStore store = QueueActivity.QueueHolder.store();
        // Off the main thread: the fetch is blocking network.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    QueuePoller poller = new QueuePoller(VendorApiHolder.get(QueuePollService.this).asFetcher(), store,
                            new QueuePoller.Listener() {
                                @Override
                                public void onQueueChanged() {
                                    // Package-scoped, so only this app receives it.
                                    sendBroadcast(new Intent(BROADCAST_QUEUE_CHANGED)
                                            .setPackage(getPackageName()));
                                }
                            });

                    PollCycle cycle = new PollCycle(poller, outbox(), new Runnable() {
                        @Override
                        public void run() {
                            onNetworkConfirmed();
                        }
                    });

                    long now = System.currentTimeMillis();
                    if (!cycle.runOnce(now)) {
                        KdsLog.warn("poll", "fetch failed; the queue on screen is now stale");
                    } else {
                        // Saved so a restarted app shows this queue before its first fetch.
                        QueueSnapshotStore snapshot = new QueueSnapshotStore(QueuePollService.this);
                        snapshot.save(store.getAll(), now);
                        snapshot.close();
                    }
                } finally {
                    // Released in finally so an exception in the cycle cannot block polling for
                    // good.
                    pollInFlight.set(false);
                }
            }
        }, "KdsQueuePoll").start();
    }

    /**
     * Runs only after a queue read succeeded: refreshes the station and ships due telemetry.
     */
    private void onNetworkConfirmed() {
        try {
            // A failed station read keeps the previous station and still lets telemetry ship.
            StationHolder.set(VendorApiHolder.get(this).readStation());
        } catch (Exception e) {
            KdsLog.warn("poll", "station read failed; keeping the last known state", e);
        }
        shipDueTelemetry();
    }

    /**
     * Ships telemetry when {@link TelemetryDrain} says a drain is due. A drain that ships nothing
     * while rows are waiting counts as a failure, which lengthens the back-off before the next.
     */
    private void shipDueTelemetry() {
        final TelemetryStore store = Telemetry.store();
        if (store == null) return;

        final long nowMs = System.currentTimeMillis();
        final long sinceMs = nowMs - lastTelemetryDrainMs;
        final int stored = store.size();
        if (!TelemetryDrain.isDue(stored, sinceMs, telemetryFailures)) return;
        // Stamped before draining, so a drain that ships nothing also waits a full interval before
        // it is due again.
        lastTelemetryDrainMs = nowMs;

        int shipped = new TelemetryDrain(store, new TelemetryDrain.Shipper() {
            @Override
            public void ship(List<TelemetryEvent> contents) throws IOException {
                VendorApiHolder.get(QueuePollService.this).postTelemetry(contents);
            }
        }).drain();

        // When nothing shipped and nothing was stored, the failure count stays as it was.
        if (shipped > 0) {
            // The only place a failure streak ends.
            telemetryFailures = 0;
            KdsLog.info("poll", "shipped " + shipped + " event(s)");
        } else if (stored > 0) {
            // Rows were waiting and none shipped: count a failure so the next drain backs off.
            telemetryFailures++;
            KdsLog.warn("poll", "telemetry drain refused with " + stored + " row(s) waiting; backing off "
                    + (TelemetryDrain.backoffMs(telemetryFailures) / 1000L) + "s");
        }
    }

    /**
     * Flushes the outbox without polling the queue, for a signed-out device.
     */
    private void drainOutboxWhileSignedOut() {
        final PollCycle.Outbox outbox = outbox();
        // With nothing queued, no thread is started.
        if (outbox.pendingCount() <= 0) return;
        // Off the main thread, and not via PollCycle: there is no queue poll here.
        new Thread(new Runnable() {
            @Override
            public void run() {
                KdsLog.info("poll", "signed out; draining the outbox only");
                // This flush runs outside pollInFlight, so it can overlap a poll started by a
                // later tick after sign-in.
                outbox.flush();
            }
        }, "KdsOutboxSignedOut").start();
    }

    /**
     * A new adapter on each call. It holds no state; every count is read from Writes.
     */
    private PollCycle.Outbox outbox() {
        return new PollCycle.Outbox() {
            @Override
            public int pendingCount() {
                return Writes.pendingCount(QueuePollService.this);
            }

            @Override
            public void flush() {
                // The logged count is read separately from the drain, so it can differ from what
                // the drain sends.
                KdsLog.info("poll", "draining " + Writes.pendingCount(QueuePollService.this)
                        + " queued write(s)");
                Writes.drainBlocking(QueuePollService.this);
            }
        };
    }

    private void scheduleNext() {
        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        if (alarmManager == null) return;
        // RTC_WAKEUP wakes the device. The alarm fires 20 to 25 seconds from now: POLL_INTERVAL_MS
        // plus the 5 s window.
        alarmManager.setWindow(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + QueuePoller.POLL_INTERVAL_MS,
                POLL_WINDOW_MS, getPendingIntent());
    }

    private PendingIntent getPendingIntent() {
        int flags = 0;
        // Immutable from API 31, where a mutability flag is required.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        // Request code 0 and the same explicit intent every time, so each call yields an equal
        // PendingIntent. This lets cancel find the one that is scheduled.
        return PendingIntent.getService(this, 0, new Intent(this, QueuePollService.class), flags);
    }
}
