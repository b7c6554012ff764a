/*
 * Carries one telemetry row as read back from the store, with every field fixed at construction.
 */
package com.garbevia.bestring.kds.telemetry;

/** One stored telemetry row. */
public class TelemetryEvent {
    /**
     * The row id is what TelemetryStore.deleteUpTo takes, so rows up to the last one shipped can
     * be dropped.
     */
    private final long id;
    private final EventAction action;
    private final long occurredAtMs;
    private final String detailJson;

    public TelemetryEvent(long id, EventAction action, long occurredAtMs, String detailJson) {
        this.id = id;
        this.action = action;
        this.occurredAtMs = occurredAtMs;
        this.detailJson = detailJson;
    }

    public long getId() { return id; }
    public EventAction getAction() { return action; }
    public long getOccurredAtMs() { return occurredAtMs; }
    public String getDetailJson() { return detailJson; }
}
