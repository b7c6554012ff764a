package com.garbevia.bestring.kds.net;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Parses a configured URL into the {@code host:port} target the TCP reachability prober checks.
 *  Pure (no Android). The scheme's default port is used when none is given. */
public final class MonitoredHosts {

    private MonitoredHosts() { }

    /** One TCP reachability target. */
    public static final class HostAndPort {
        public final String host;
        public final int port;

        public HostAndPort(String host, int port) {
            this.host = host;
            this.port = port;
        }

        @Override
        public String toString() {
            return host + ':' + port;
        }
    }

    /** Parse an absolute URL into at most one host:port target. Returns an immutable list, empty when
     *  there is nothing parseable. */
    public static List<HostAndPort> parse(String value) {
        List<HostAndPort> out = new ArrayList<>();
        // Never returns null: blank or null input gives an empty list.
        if (value == null || value.trim().isEmpty()) return Collections.unmodifiableList(out);
        try {
            // An unknown scheme throws MalformedURLException here and yields an empty list.
            URL u = new URL(value.trim());
            // An IPv6 host keeps its brackets, so toString gives "[::1]:443".
            String host = u.getHost();
            // A URL without a host, such as "file:/x", yields no target.
            if (host == null || host.isEmpty()) return Collections.unmodifiableList(out);
            int port = u.getPort();
            if (port == -1) {
                port = u.getDefaultPort();
            }
            out.add(new HostAndPort(host, port));
        } catch (Exception ignored) {
            // A malformed URL yields no targets.
        }
        return Collections.unmodifiableList(out);
    }
}
