package com.garbevia.bestring.kds.telemetry;

import android.os.SystemClock;
import android.util.Log;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;

/**
 * Logging + the recent-events ring. Only warnings reach Logcat; they are also kept in a small
 * in-memory ring ({@link #recent()}). {@code info} and {@code http} are no-ops in this build.
 */
public final class KdsLog {
    private KdsLog() {}

    public static final String TAG = "KDS";

    private static final int RECENT_LIMIT = 8;

    private static final Deque<String> RECENT = new ArrayDeque<>(RECENT_LIMIT);
    /**
     * Timestamps kept in step with RECENT. Both deques change only under the RECENT lock, so the
     * two iterators stay paired.
     */
    private static final Deque<long[]> RECENT_AT = new ArrayDeque<>(RECENT_LIMIT);

    /** The last eight retained events, each prefixed with how long ago it happened. */
    public static List<String> recent() {
        // Read once, so every line is aged against the same instant.
        long now = SystemClock.elapsedRealtime();
        List<String> out = new ArrayList<>();
        synchronized (RECENT) {
            Iterator<String> it = RECENT.iterator();
            Iterator<long[]> at = RECENT_AT.iterator();
            while (it.hasNext()) out.add(ago(now - at.next()[0]) + " " + it.next());
        }
        return out;
    }

    /**
     * Elapsed since boot, not wall-clock: it can never go backwards.
     */
    private static String ago(long ms) {
        // Each unit is truncated. 59,999 ms gives "59s ago", 3,599 s gives "59m ago", and 7,200 s
        // gives "2h ago".
        long s = ms / 1000;
        if (s < 60) return s + "s ago";
        if (s < 3600) return (s / 60) + "m ago";
        return (s / 3600) + "h ago";
    }

    private static void retain(String tag, String msg) {
        synchronized (RECENT) {
            // At eight entries the oldest entry and its timestamp are dropped together.
            if (RECENT.size() >= RECENT_LIMIT) {
                RECENT.removeFirst();
                RECENT_AT.removeFirst();
            }
            RECENT.addLast(tag + ": " + msg);
            RECENT_AT.addLast(new long[]{SystemClock.elapsedRealtime()});
        }
    }

    /**
     * Warning with a throwable: logged with its stack, retained to the ring with the throwable's type.
     */
    public static void warn(String site, String msg, Throwable t) {
        Log.w(TAG, site + ": " + msg, t);
        // The ring keeps only the throwable's simple class name, not its stack. t must be
        // non-null.
        retain(site, msg + " (" + t.getClass().getSimpleName() + ")");
    }

    /** Warning, message-only: logged and retained to the ring. */
    public static void warn(String site, String msg) {
        Log.w(TAG, site + ": " + msg);
        retain(site, msg);
    }

    /** Info-level message; suppressed in this build. */
    public static void info(String site, String msg) { }

    /** HTTP traffic note; suppressed in this build. */
    public static void http(String site, String method, String path, int status) { }
}
