package com.garbevia.bestring.kds;

import android.app.Application;

import com.garbevia.bestring.kds.net.NetworkStateMonitor;
import com.garbevia.bestring.kds.queue.QueueSnapshotStore;
import com.garbevia.bestring.kds.telemetry.CrashReporting;
import com.garbevia.bestring.kds.telemetry.Telemetry;
import com.garbevia.bestring.kds.ui.QueueActivity;
import com.garbevia.bestring.kds.ui.ThemeMode;

/** Starts, once per process, what the rest of the app expects to be running. */
public class KdsApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        Telemetry.start(this);
        NetworkStateMonitor.start(this);
        ThemeMode.applyStored(this);
        CrashReporting.applyIdentity(this);
        // Warm start: show the last saved queue until the first fetch lands.
        QueueSnapshotStore snapshot = new QueueSnapshotStore(this);
        QueueActivity.QueueHolder.store().restore(snapshot.load(), snapshot.loadFetchedAtMs());
        snapshot.close();
    }
}
