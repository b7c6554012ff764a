package com.garbevia.bestring.kds.queue;

/**
 * One entry in an order's fulfillment history: a single state transition and who
 * performed it.
 */
public class FulfillmentStep {
    private final int toStatus;
    private final long occurredAtMs;
    private final String clerk;
    private final String deviceId;
    private final String stationName;

    public FulfillmentStep(int toStatus, long occurredAtMs,
                           String clerk, String deviceId, String stationName) {
        this.toStatus = toStatus;
        this.occurredAtMs = occurredAtMs;
        this.clerk = clerk;
        this.deviceId = deviceId;
        this.stationName = stationName;
    }

    public int getToStatus() { return toStatus; }
    public long getOccurredAtMs() { return occurredAtMs; }
    public String getClerk() { return clerk; }
    public String getDeviceId() { return deviceId; }
    public String getStationName() { return stationName; }

    /**
     * The label to show for this step's origin: the station name, falling back to the
     * raw {@code deviceId} when the name is unknown, and null when neither is present.
     */
    public String describeStation() {
        // Empty strings count as absent, so an empty station name still falls back to the device
        // id, and two empty values give null.
        if (stationName != null && !stationName.isEmpty()) return stationName;
        if (deviceId != null && !deviceId.isEmpty()) return deviceId;
        return null;
    }
}
