package com.garbevia.bestring.kds.station;

/**
 * Process-wide holder for this station's {@link StationState}.
 *
 * <p>{@link #clear()} resets it so the next operator does not inherit a previous
 * tenant's stale state.</p>
 */
public final class StationHolder {
    private StationHolder() {}

    /**
     * set writes state before everRead. A reader that sees everRead as true therefore also sees
     * the state that set wrote.
     */
    private static volatile StationState state = StationState.UNKNOWN_ASSUME_OPEN;
    private static volatile boolean everRead = false;

    /** The latest known state; starts as {@link StationState#UNKNOWN_ASSUME_OPEN}. */
    public static StationState get() {
        return state;
    }

    public static boolean hasBeenRead() {
        return everRead;
    }

    /** Swaps in a newly read state. A null is ignored. */
    public static void set(StationState next) {
        // A null neither replaces the last state nor marks anything as read.
        if (next == null) return;
        state = next;
        everRead = true;
    }

    /** Resets to "assume open" and forgets that anything was read. */
    public static void clear() {
        state = StationState.UNKNOWN_ASSUME_OPEN;
        everRead = false;
    }
}
