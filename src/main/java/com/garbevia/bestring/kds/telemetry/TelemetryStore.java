package com.garbevia.bestring.kds.telemetry;

import java.util.List;

/** A bounded window of telemetry rows waiting to be shipped, oldest first. */
public interface TelemetryStore {
    /** @return how many of the oldest rows this append pushed out */
    int append(EventAction action, long occurredAtMs, String detailJson);
    List<TelemetryEvent> peek(int limit);
    void deleteUpTo(long id);
    int size();
}
