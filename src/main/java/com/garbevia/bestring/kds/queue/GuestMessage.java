package com.garbevia.bestring.kds.queue;

/** One text message to the guest about an order: what kind it was and how it went. */
public class GuestMessage {
    private final int kind;
    private final int outcome;
    private final long occurredAtMs;

    public GuestMessage(int kind, int outcome, long occurredAtMs) {
        this.kind = kind;
        this.outcome = outcome;
        this.occurredAtMs = occurredAtMs;
    }

    public int getKind() { return kind; }
    public int getOutcome() { return outcome; }
}
