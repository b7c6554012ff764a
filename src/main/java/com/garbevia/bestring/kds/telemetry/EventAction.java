package com.garbevia.bestring.kds.telemetry;

/** What a telemetry row records; sent to the server by name. */
public enum EventAction {
    ORDER_STARTED,
    ORDER_READY,
    ORDER_PICKED_UP,
    PICKUP_UNDONE,
    ORDER_VOIDED,
    WRITE_ABANDONED,
    HELP_REQUESTED,
    WIFI_LAYER_STATE,
    LOCAL_NETWORK_LAYER_STATE,
    INTERNET_LAYER_STATE,
    SERVERS_LAYER_STATE,
    PROBE_TCP_OK,
    PROBE_TCP_FAIL,
    PROBE_DNS_OK,
    PROBE_DNS_FAIL,
    NETWORK_HEARTBEAT,
    TELEMETRY_DROPPED
}
