package com.garbevia.bestring.kds.station;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This station's open/closed state, as read from a {@code station} JSON block.
 *
 * <p>A pure value class.</p>
 */
public class StationState {

    public enum Status { OPEN, CLOSED_AT_STATION, CLOSED_AT_SERVER }

    /** Before anything has been read: assume open. */
    public static final StationState UNKNOWN_ASSUME_OPEN = new StationState(Status.OPEN, true);

    private final Status status;
    private final boolean reopenableHere;

    public StationState(Status status, boolean reopenableHere) {
        this.status = status;
        this.reopenableHere = reopenableHere;
    }

    public Status getStatus() {
        return status;
    }

    /** Whether the station is open. */
    public boolean isOpen() {
        return status == Status.OPEN;
    }

    /** Whether a closed state here may be reopened from the KDS. */
    public boolean isReopenableHere() {
        return reopenableHere;
    }

    /**
     * Reads a {@code station} block. A missing or unknown {@code status} reads as open, and a
     * missing {@code reopenableHere} as true.
     */
    public static StationState from(JSONObject stationJson) throws JSONException {
        Status derived;
        // The match is exact and case-sensitive. "closed_at_server" closes the station, but
        // "CLOSED_AT_SERVER" or any other text reads as OPEN.
        switch (stationJson.optString("status", "open")) {
            case "closed_at_server":  derived = Status.CLOSED_AT_SERVER; break;
            case "closed_at_station": derived = Status.CLOSED_AT_STATION; break;
            default:                  derived = Status.OPEN; break;
        }
        // A missing key reads as true, matching UNKNOWN_ASSUME_OPEN.
        return new StationState(derived, stationJson.optBoolean("reopenableHere", true));
    }
}
