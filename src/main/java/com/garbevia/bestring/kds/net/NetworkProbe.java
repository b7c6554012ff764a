package com.garbevia.bestring.kds.net;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Low level network probes used by the layer indicator.
 *
 * <p>The DNS probe runs the lookup on a short-lived worker thread and {@code join}s with a
 * timeout; a result that arrives after the timeout is ignored. The TCP probe relies on the socket's
 * own connect timeout.
 */
public final class NetworkProbe {

    /** How long the TCP probe listens after connecting. */
    private static final int VERIFY_READ_TIMEOUT_MS = 200;

    private NetworkProbe() {}

    /** Outcome of a single probe, with a short failure classifier for the diagnostics log. */
    public static final class Result {
        public final boolean success;
        public final long latencyMs;
        /** A short classification of the failure (e.g. an exception class name), or {@code null} on success. */
        public final String failureClass;
        /** A detail such as the exception message, or {@code null} if none. */
        public final String failureMessage;

        public Result(boolean success, long latencyMs, String failureClass, String failureMessage) {
            this.success = success;
            this.latencyMs = latencyMs;
            this.failureClass = failureClass;
            this.failureMessage = failureMessage;
        }

        public static Result ok(long latencyMs) {
            return new Result(true, latencyMs, null, null);
        }

        public static Result failed(long latencyMs, String failureClass, String failureMessage) {
            return new Result(false, latencyMs, failureClass, failureMessage);
        }
    }

    /** DNS lookup of a host within the timeout; a lookup that does not finish in time fails as "DnsTimeout". */
    public static Result dns(final String host, final int timeoutMs) {
        final long start = System.currentTimeMillis();
        // Atomic so a value set on the worker thread is visible to the caller after join returns.
        final AtomicReference<Result> holder = new AtomicReference<>();
        Thread worker = new Thread(() -> {
            try {
                InetAddress.getByName(host);
                holder.set(Result.ok(System.currentTimeMillis() - start));
            } catch (Exception e) {
                holder.set(Result.failed(System.currentTimeMillis() - start,
                        e.getClass().getName(), e.getMessage()));
            }
        }, "KdsDnsProbe-" + host);
        // Daemon because a lookup past the timeout is abandoned, not stopped, and must not keep
        // the process alive.
        worker.setDaemon(true);
        worker.start();
        try {
            worker.join(timeoutMs);
        } catch (InterruptedException ie) {
            // Restores the interrupt flag; with no result yet, an interrupted wait reports
            // DnsTimeout.
            Thread.currentThread().interrupt();
        }
        // Read once: a result set after this point is never seen, however shortly after the
        // timeout it arrives.
        Result result = holder.get();
        return result != null
                ? result
                : Result.failed(System.currentTimeMillis() - start, "DnsTimeout", "DNS lookup exceeded " + timeoutMs + "ms");
    }

    /**
     * TCP connect to a host:port within the timeout.
     *
     * <p>After connecting, the probe briefly reads: a peer that closes the connection right away
     * fails as "EarlyEOF", while data or silence counts as success.
     */
    public static Result tcp(final String host, final int port, final int timeoutMs) {
        final long start = System.currentTimeMillis();
        Socket socket = null;
        try {
            socket = new Socket();
            socket.connect(new InetSocketAddress(host, port), timeoutMs);
            // Set after connect, so it bounds only the verify read; a successful probe can take up
            // to timeoutMs + 200 ms.
            socket.setSoTimeout(VERIFY_READ_TIMEOUT_MS);
            try {
                // Consumes at most one byte, and the socket is closed afterwards either way. A TLS
                // server on 443 waits for the client to speak first, so it lands in the timeout
                // branch.
                int read = socket.getInputStream().read();
                if (read == -1) {
                    return Result.failed(System.currentTimeMillis() - start, "EarlyEOF",
                            "Connection closed immediately after accept");
                }
                return Result.ok(System.currentTimeMillis() - start);
            } catch (SocketTimeoutException quiet) {
                // Silence after the handshake: the peer is waiting for the client to speak.
                return Result.ok(System.currentTimeMillis() - start);
            }
        } catch (Exception e) {
            return Result.failed(System.currentTimeMillis() - start, e.getClass().getName(), e.getMessage());
        } finally {
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException ignored) {
                    // best effort
                }
            }
        }
    }
}
