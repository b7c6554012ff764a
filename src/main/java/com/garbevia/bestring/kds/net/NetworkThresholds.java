package com.garbevia.bestring.kds.net;

/**
 * Pure mapping from raw measurements to the layer indicator colour, so the threshold matrix can
 * be unit-tested without Android.
 *
 * <ul>
 *   <li>Wi-Fi: GREEN needs enabled + associated + IP + gateway + signal &gt;= {@code WIFI_YELLOW_DBM}.
 *       YELLOW is weaker signal or no gateway. RED is disabled, not associated, no IP, or signal
 *       below {@code WIFI_RED_DBM}.</li>
 *   <li>Internet: RED = failure or latency &gt; {@code INTERNET_RED_MS}; YELLOW = latency &gt;
 *       {@code INTERNET_YELLOW_MS}; GREEN otherwise.</li>
 *   <li>Cloud: all monitored backend hosts reachable = GREEN; else RED.</li>
 * </ul>
 */
public final class NetworkThresholds {

    private NetworkThresholds() {}

    /** Signal at or above which the Wi-Fi link can be GREEN (RSSI in dBm). */
    public static final int WIFI_YELLOW_DBM = -80;
    /** Signal below which the Wi-Fi link is RED. */
    public static final int WIFI_RED_DBM = -90;

    /** Internet latency above which the layer is YELLOW (ms). */
    public static final long INTERNET_YELLOW_MS = 500;
    /** Hard ceiling: latency past this on a reachable probe is RED (ms). */
    public static final long INTERNET_RED_MS = 2_000;

    /** DNS latency past this turns the local network YELLOW (ms). */
    public static final long LOCAL_DNS_YELLOW_MS = 1_000;

    public static IndicatorStatusTable.State wifi(boolean wifiEnabled, boolean associated, int rssiDbm,
                                                  boolean hasIp, boolean hasGateway) {
        // The checks run in order, so an unassociated link is RED whatever its signal or IP.
        if (!wifiEnabled || !associated) {
            return IndicatorStatusTable.State.RED;
        }
        // Boundary: -90 dBm is not below WIFI_RED_DBM and falls through; -91 dBm is RED.
        if (!hasIp || rssiDbm < WIFI_RED_DBM) {
            return IndicatorStatusTable.State.RED;
        }
        // Example: -85 dBm gives YELLOW and -80 dBm gives GREEN when a gateway is present; a
        // missing gateway gives YELLOW even at full signal.
        if (!hasGateway || rssiDbm < WIFI_YELLOW_DBM) {
            return IndicatorStatusTable.State.YELLOW; // weak signal or no gateway
        }
        return IndicatorStatusTable.State.GREEN;
    }

    public static IndicatorStatusTable.State localNetwork(boolean dhcpValid, boolean localDnsOk,
                                                          long localDnsMs) {
        // A lease alone is not enough. Example: DNS at 1000 ms is GREEN, 1001 ms is YELLOW.
        if (!dhcpValid || !localDnsOk) {
            return IndicatorStatusTable.State.RED;
        }
        // Reachable but slow resolver.
        return localDnsMs > LOCAL_DNS_YELLOW_MS
                ? IndicatorStatusTable.State.YELLOW : IndicatorStatusTable.State.GREEN;
    }

    public static IndicatorStatusTable.State internet(boolean reachable, long latencyMs) {
        if (!reachable) {
            return IndicatorStatusTable.State.RED;
        }
        // The boundaries are exclusive: 500 ms is GREEN, 501 ms YELLOW, 2000 ms YELLOW, 2001 ms
        // RED.
        if (latencyMs > INTERNET_RED_MS) {
            return IndicatorStatusTable.State.RED;
        }
        if (latencyMs > INTERNET_YELLOW_MS) {
            return IndicatorStatusTable.State.YELLOW;
        }
        return IndicatorStatusTable.State.GREEN;
    }

    /** @param unreachableHosts number of monitored backend hosts that failed */
    public static IndicatorStatusTable.State cloud(int unreachableHosts) {
        // A zero or negative count is GREEN.
        return unreachableHosts <= 0 ? IndicatorStatusTable.State.GREEN : IndicatorStatusTable.State.RED;
    }

    /** @return true when Wi-Fi is enabled, associated and has a link. */
    public static boolean associated(boolean wifiEnabled, boolean associated, boolean hasLink) {
        return wifiEnabled && associated && hasLink;
    }
}
