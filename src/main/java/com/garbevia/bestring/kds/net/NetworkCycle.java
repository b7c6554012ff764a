package com.garbevia.bestring.kds.net;

import java.util.List;

/**
 * The network layer cycle, logic body.
 *
 * <p>All the work is parameterised over {@link WifiFacts} and {@link Prober} so the whole cycle is
 * testable on the plain JVM without an Android runtime or a radio.
 *
 * <p>Layers run in dependency order and each short-circuits on failure: if Wi-Fi is RED there is
 * no network, so the rest are UNKNOWN, which is truthful rather than optimistic.
 */
public final class NetworkCycle {

    private NetworkCycle() {}

    /** Every raw fact the cycle reads from the platform, so the layers can be tested in isolation. */
    public interface WifiFacts {
        boolean isWifiEnabled();
        boolean isAssociated();
        /** Signal strength in dBm. */
        int rssiDbm();
        boolean hasIpAddress();
        boolean hasGateway();
        boolean isDhcpLeaseValid();
        /** The DHCP-supplied DNS server, or {@code null} if none. */
        String dnsServer();
    }

    /** The network probes, replaceable so the cycle can run against test doubles. */
    public interface Prober {
        NetworkProbe.Result dns(String host, int timeoutMs);
        NetworkProbe.Result tcp(String host, int port, int timeoutMs);
    }

    /**
     * Delegates straight to the static probes; tests pass their own Prober instead.
     */
    public static final Prober REAL = new Prober() {
        @Override public NetworkProbe.Result dns(String host, int timeoutMs) {
            return NetworkProbe.dns(host, timeoutMs);
        }
        @Override public NetworkProbe.Result tcp(String host, int port, int timeoutMs) {
            return NetworkProbe.tcp(host, port, timeoutMs);
        }
    };

    /**
     * Applies to each probe separately, so one pass can wait several times this long. With both
     * anchors timing out on connect, the Internet layer alone takes about 12000 ms, before the
     * local DNS and per-host probes.
     */
    public static final int PROBE_TIMEOUT_MS = 6000;

    /**
     * Reference points for the Internet layer, independent of the venue's own backend, so a backend
     * outage does not read as an Internet outage. Probed over TCP/443. The system property
     * {@code kds.internet.anchors} ("host:port,host:port") points them elsewhere.
     */
    static final MonitoredHosts.HostAndPort[] INTERNET_ANCHORS =
            anchors(System.getProperty("kds.internet.anchors", "1.1.1.1:443,8.8.8.8:443"));

    private static MonitoredHosts.HostAndPort[] anchors(String setting) {
        String[] entries = setting.split(",");
        MonitoredHosts.HostAndPort[] out = new MonitoredHosts.HostAndPort[entries.length];
        for (int i = 0; i < entries.length; i++) {
            String entry = entries[i].trim();
            int colon = entry.lastIndexOf(':');
            out[i] = new MonitoredHosts.HostAndPort(entry.substring(0, colon),
                    Integer.parseInt(entry.substring(colon + 1)));
        }
        return out;
    }

    /** Set on a layer whose predecessor is RED, so the observability surface says why, not just red. */
    public static final String NOT_CHECKED = "Not checked: an earlier link is down";

    /** How recently the backend must have answered for it to be treated as reachable. */
    public static final long API_EVIDENCE_FRESH_MS = 45_000;

    /** A queue fetch at or below this keeps the Internet layer GREEN; a slower one makes it YELLOW. */
    public static final long QUEUE_FETCH_COMFORTABLE_MS = 10_000;

    /** Receives probe results and per-layer states as the cycle runs. */
    public interface EventSink {
        /** A TCP connect when isTcp is true, a DNS lookup otherwise. */
        void probe(boolean isTcp, String target, boolean success, long latencyMs);

        /** One indicator's state for this pass. Fired for every layer, GREEN included. */
        void layerState(IndicatorStatusTable.Indicator indicator, IndicatorStatusTable.State state,
                        String detail);
    }

    /**
     * Discards every event; used by the overload that takes no sink.
     */
    public static final EventSink NO_EVENTS = new EventSink() {
        @Override public void probe(boolean isTcp, String target, boolean success, long latencyMs) {}
        @Override public void layerState(IndicatorStatusTable.Indicator indicator,
                                         IndicatorStatusTable.State state, String detail) {}
    };

    /** Convenience overload with no event sink. */
    public static void run(IndicatorStatusTable table, WifiFacts facts, Prober prober,
                           List<MonitoredHosts.HostAndPort> hosts, long now) {
        run(table, facts, prober, hosts, now, NO_EVENTS);
    }

    /** Convenience overload with no backend evidence. */
    public static void run(IndicatorStatusTable table, WifiFacts facts, Prober prober,
                           List<MonitoredHosts.HostAndPort> hosts, long now, EventSink events) {
        // 0 means never heard from, so neither the Internet override nor the Cloud shortcut can
        // apply.
        run(table, facts, prober, hosts, now, events, 0L);
    }

    /**
     * Run one pass and record every layer into {@code table}.
     *
     * @param lastApiSuccessMs when the backend was last heard from, {@code 0} if never. It is used
     *        as evidence for the Internet and Cloud layers only, never for Local network or Wi-Fi.
     */
    public static void run(IndicatorStatusTable table, WifiFacts facts, Prober prober,
                           List<MonitoredHosts.HostAndPort> hosts, long now, EventSink events,
                           long lastApiSuccessMs) {
        // Layer 1, Wi-Fi. Short-circuits everything below when RED.
        IndicatorStatusTable.State wifiState = NetworkThresholds.wifi(
                facts.isWifiEnabled(),
                facts.isAssociated(),
                facts.rssiDbm(),
                facts.hasIpAddress(),
                facts.hasGateway());
        // The detail shows RSSI whenever associated, so a RED caused by a missing IP or a signal
        // below -90 dBm still reads as an RSSI figure.
        String wifiDetail = facts.isAssociated()
                ? "RSSI " + facts.rssiDbm() + " dBm" : "Wi-Fi not associated";
        table.record(IndicatorStatusTable.Indicator.WIFI, wifiState, wifiDetail, now, false);
        events.layerState(IndicatorStatusTable.Indicator.WIFI, wifiState, wifiDetail);
        // Only RED stops the pass; a YELLOW link, from weak signal or no gateway, still runs every
        // later layer.
        if (wifiState == IndicatorStatusTable.State.RED) {
            // Link down: nothing else is meaningful. Say so on every layer rather than leaving a
            // stale state behind.
            for (IndicatorStatusTable.Indicator dependent : new IndicatorStatusTable.Indicator[] {
                    IndicatorStatusTable.Indicator.LOCAL_NETWORK,
                    IndicatorStatusTable.Indicator.INTERNET,
                    IndicatorStatusTable.Indicator.CLOUD}) {
                // Recorded with the final flag true, as in the no-backend case, while measured
                // states pass false.
                table.record(dependent, IndicatorStatusTable.State.UNKNOWN, NOT_CHECKED, now, true);
                events.layerState(dependent, IndicatorStatusTable.State.UNKNOWN, NOT_CHECKED);
            }
            return;
        }

        // Layer 2, Local network: DHCP lease plus a DNS lookup against the DHCP-supplied server.
        String dnsServer = facts.dnsServer();
        // Without a resolver the lookup fails at 0 ms and no probe event is emitted, so
        // localNetwork returns RED even with a valid lease.
        NetworkProbe.Result localDns = dnsServer != null
                ? prober.dns(dnsServer, PROBE_TIMEOUT_MS)
                : NetworkProbe.Result.failed(0, "NoDnsHost", "No DHCP-supplied resolver");
        if (dnsServer != null) {
            events.probe(false, dnsServer, localDns.success, localDns.latencyMs);
        }
        IndicatorStatusTable.State localState = NetworkThresholds.localNetwork(
                facts.isDhcpLeaseValid(), localDns.success, localDns.latencyMs);
        String localDetail = "DHCP " + facts.isDhcpLeaseValid()
                + ", DNS " + localDns.success + " (" + localDns.latencyMs + "ms)";
        table.record(IndicatorStatusTable.Indicator.LOCAL_NETWORK, localState, localDetail, now, false);
        events.layerState(IndicatorStatusTable.Indicator.LOCAL_NETWORK, localState, localDetail);

        // Layer 3, Internet. Try anchors in order and stop at the first success, so one
        // misbehaving anchor does not make a live Internet look dead.
        MonitoredHosts.HostAndPort usedAnchor = INTERNET_ANCHORS[0];
        // Stays null until an anchor answers and is otherwise filled from firstFailure, which
        // relies on INTERNET_ANCHORS holding at least one entry.
        NetworkProbe.Result net = null;
        NetworkProbe.Result firstFailure = null;
        for (MonitoredHosts.HostAndPort anchor : INTERNET_ANCHORS) {
            NetworkProbe.Result attempt = prober.tcp(anchor.host, anchor.port, PROBE_TIMEOUT_MS);
            events.probe(true, anchor.toString(), attempt.success, attempt.latencyMs);
            if (attempt.success) {
                usedAnchor = anchor;
                net = attempt;
                break;
            }
            // Only the first failure is kept, and usedAnchor follows it so the detail names the
            // anchor whose result is shown; a later success replaces both.
            if (firstFailure == null) {
                firstFailure = attempt;
                usedAnchor = anchor;
            }
        }
        if (net == null) {
            net = firstFailure; // every anchor failed: report the first one
        }
        IndicatorStatusTable.State netState = NetworkThresholds.internet(net.success, net.latencyMs);
        String netDetail = "anchor " + usedAnchor + " " + net.success + " (" + net.latencyMs + "ms)";
        // A fresh backend answer outranks the anchor probe, but only when the backend is reached
        // over a public address; a backend on the local network proves nothing about the Internet.
        boolean backendFresh = lastApiSuccessMs > 0
                && now - lastApiSuccessMs <= API_EVIDENCE_FRESH_MS;
        // Only the first configured host decides; a private or loopback first host disables the
        // override even if later hosts are public.
        boolean backendOverInternet = !hosts.isEmpty()
                && isPublicHost(hosts.get(0).host);
        if (backendFresh && backendOverInternet && !ApiReachability.lastQueueFetchFailed()) {
            // A measured queue fetch decides the layer by its duration.
            long trip = ApiReachability.lastQueueFetchMs();
            // A negative trip means no fetch duration was measured. Example: 10000 ms gives GREEN
            // and 10001 ms gives YELLOW, whatever the anchors said.
            if (trip >= 0) {
                netState = trip <= QUEUE_FETCH_COMFORTABLE_MS
                        ? IndicatorStatusTable.State.GREEN : IndicatorStatusTable.State.YELLOW;
                netDetail = "queue fetch " + trip + "ms of a 20000ms interval";
            } else if (netState == IndicatorStatusTable.State.RED) {
                // No trip measured: the recent backend answer still shows the Internet is up,
                // whatever the anchors reported.
                netState = NetworkThresholds.internet(true, NetworkThresholds.INTERNET_RED_MS);
                // A latency of exactly INTERNET_RED_MS is not above it, so this override
                // yields YELLOW. An anchor result that was already GREEN or YELLOW is left as it
                // was.
                netDetail = "backend answered " + (now - lastApiSuccessMs)
                        + "ms ago, so the internet is up however the anchors read";
            }
        }
        table.record(IndicatorStatusTable.Indicator.INTERNET, netState, netDetail, now, false);
        events.layerState(IndicatorStatusTable.Indicator.INTERNET, netState, netDetail);

        // Layer 4, Cloud. A recent backend answer counts as reachable without probing again.
        if (hosts.isEmpty()) {
            // An empty host list leaves Cloud UNKNOWN; it also made backendOverInternet false, so
            // the Internet layer relied on the anchors alone.
            table.record(IndicatorStatusTable.Indicator.CLOUD, IndicatorStatusTable.State.UNKNOWN,
                    "no backend configured for this build", now, true);
            events.layerState(IndicatorStatusTable.Indicator.CLOUD,
                    IndicatorStatusTable.State.UNKNOWN, "no backend configured for this build");
            return;
        }
        // Unlike the Internet override, this shortcut does not require a public host: a backend on
        // the local network that answered recently still marks Cloud GREEN.
        if (lastApiSuccessMs > 0 && now - lastApiSuccessMs <= API_EVIDENCE_FRESH_MS) {
            String evidenceDetail = "backend answered " + (now - lastApiSuccessMs) + "ms ago";
            table.record(IndicatorStatusTable.Indicator.CLOUD, IndicatorStatusTable.State.GREEN,
                    evidenceDetail, now, false);
            events.layerState(IndicatorStatusTable.Indicator.CLOUD,
                    IndicatorStatusTable.State.GREEN, evidenceDetail);
            return;
        }

        // Every host is probed even after a failure, so the detail lists all unreachable hosts,
        // not only the first. Example: hosts a, b, c with b and c failing give "unreachable: b, c"
        // and RED.
        int unreachable = 0;
        StringBuilder firstUnreachable = new StringBuilder();
        for (MonitoredHosts.HostAndPort host : hosts) {
            // Resolve first; a name that does not resolve is not probed over TCP.
            NetworkProbe.Result dnsCheck = prober.dns(host.host, PROBE_TIMEOUT_MS);
            events.probe(false, host.host, dnsCheck.success, dnsCheck.latencyMs);
            // A failed lookup counts the host as unreachable, with no TCP attempt and no TCP probe
            // event.
            NetworkProbe.Result tcpCheck = dnsCheck.success
                    ? prober.tcp(host.host, host.port, PROBE_TIMEOUT_MS)
                    : NetworkProbe.Result.failed(0, "DnsFailed", null);
            if (dnsCheck.success) {
                events.probe(true, host.toString(), tcpCheck.success, tcpCheck.latencyMs);
            }
            if (!tcpCheck.success) {
                unreachable++;
                if (firstUnreachable.length() > 0) {
                    firstUnreachable.append(", ");
                }
                firstUnreachable.append(host);
            }
        }
        // Any single unreachable host makes Cloud RED.
        IndicatorStatusTable.State cloudState = NetworkThresholds.cloud(unreachable);
        String cloudDetail = unreachable == 0
                ? hosts.size() + " host(s) reachable"
                : "unreachable: " + firstUnreachable;
        table.record(IndicatorStatusTable.Indicator.CLOUD, cloudState, cloudDetail, now, false);
        events.layerState(IndicatorStatusTable.Indicator.CLOUD, cloudState, cloudDetail);
    }
    /**
     * Whether the host is reached over the Internet: {@code false} for localhost, loopback,
     * private and link-local IPv4 prefixes, {@code true} for everything else, names included.
     */
    static boolean isPublicHost(String host) {
        // Null or empty counts as not public, so it never enables the backend override.
        if (host == null || host.isEmpty()) {
            return false;
        }
        // Trimmed and lowercased so " LocalHost " matches. Only IPv4 literal prefixes are
        // recognised; IPv6 literals and names fall through to true.
        String h = host.trim().toLowerCase();
        if (h.equals("localhost")
                || h.startsWith("127.")
                || h.startsWith("10.")
                || h.startsWith("192.168.")
                || h.startsWith("169.254.")) {
            return false;
        }
        // The 172.16/12 block is checked by its second octet, since a string prefix cannot
        // tell 172.16-31 from the public rest of 172.x.
        if (h.startsWith("172.")) {
            int dot = h.indexOf('.', 4);
            String octet = dot > 0 ? h.substring(4, dot) : h.substring(4);
            try {
                int n = Integer.parseInt(octet);
                if (n >= 16 && n <= 31) {
                    return false;
                }
            } catch (NumberFormatException ignored) {
                // Not numeric: a name, and names are public.
            }
        }
        return true;
    }
}
