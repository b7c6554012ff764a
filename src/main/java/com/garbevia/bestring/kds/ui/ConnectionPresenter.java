/*
 * Turns the network indicator table into the connection tile's level, its short word and a detail
 * reason, each evaluated at a time the caller supplies.
 */
package com.garbevia.bestring.kds.ui;

import com.garbevia.bestring.kds.net.IndicatorStatusTable;

// The connection word for the top-bar tile: the first failing indicator named, so a glance says which link is down.
public class ConnectionPresenter {

    private final IndicatorStatusTable table;

    public ConnectionPresenter(IndicatorStatusTable table) {
        this.table = table;
    }

    public IndicatorStatusTable.State level(long now) {
        // The worst indicator state at that moment, used as the connection level.
        return table.worst(now);
    }

    public String word(long now) {
        IndicatorStatusTable.Indicator failing = table.firstFailing(now);
        // With no failing indicator the word is the fixed text "Connected".
        if (failing == null) return "Connected";
        IndicatorStatusTable.State state = table.getDisplayState(failing, now);
        // The failing indicator's name plus a suffix for its shown state, for example WIFI at
        // YELLOW gives "Wi-Fi weak".
        return name(failing) + " " + suffix(failing, state);
    }

    // The first failing indicator's reason, or null while everything passes.
    public String detail(long now) {
        IndicatorStatusTable.Indicator failing = table.firstFailing(now);
        // The reason is looked up for the same first failing indicator that word names.
        return failing == null ? null : table.getReason(failing, now);
    }

    private static String name(IndicatorStatusTable.Indicator indicator) {
        switch (indicator) {
            case WIFI:
                return "Wi-Fi";
            case LOCAL_NETWORK:
                return "Local network";
            case INTERNET:
                return "Internet";
            case CLOUD:
                return "Cloud";
            default:
                // Indicators not listed above read as "Connection".
                return "Connection";
        }
    }

    private static String suffix(IndicatorStatusTable.Indicator indicator, IndicatorStatusTable.State state) {
        // UNKNOWN is checked first. YELLOW means "weak" for Wi-Fi and "slow" for other links, and
        // every other state reads "down", for example CLOUD at RED gives "Cloud down".
        if (state == IndicatorStatusTable.State.UNKNOWN) return "unknown";
        if (state == IndicatorStatusTable.State.YELLOW) {
            return indicator == IndicatorStatusTable.Indicator.WIFI ? "weak" : "slow";
        }
        return "down";
    }
}
