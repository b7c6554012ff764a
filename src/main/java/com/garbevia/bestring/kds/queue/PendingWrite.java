package com.garbevia.bestring.kds.queue;

/** One queued fulfillment write, with how often sending it has been tried. */
public class PendingWrite {

    /** Attempts after which a write is given up. */
    public static final int MAX_ATTEMPTS = 10;

    private final String orderId;
    private final int toStatus;
    private final long userId;
    private final long queuedAtMs;
    private int attempts;

    public PendingWrite(String orderId, int toStatus, long userId, long queuedAtMs) {
        this.orderId = orderId;
        this.toStatus = toStatus;
        this.userId = userId;
        this.queuedAtMs = queuedAtMs;
    }

    public String getOrderId() { return orderId; }
    public int getToStatus() { return toStatus; }
    public long getUserId() { return userId; }
    public long getQueuedAtMs() { return queuedAtMs; }
    public int getAttempts() { return attempts; }

    public void recordAttempt() { attempts++; }

    /** False once the attempts reach {@link #MAX_ATTEMPTS}. */
    public boolean shouldRetry() { return attempts < MAX_ATTEMPTS; }
}
