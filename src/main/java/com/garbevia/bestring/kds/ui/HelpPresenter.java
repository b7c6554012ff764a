package com.garbevia.bestring.kds.ui;

import com.garbevia.bestring.kds.net.IndicatorStatusTable;

/**
 * Decides which issue the Help screen shows. Pure logic: no views or resources in here.
 */
public class HelpPresenter {

    private HelpPresenter() {}

    /**
     * Priority: a red link, then a link not reporting, then a degraded link, then a closed station,
     * then overdue orders, then no new orders.
     */
    public static Detected detect(IndicatorStatusTable table, long nowMs, boolean storeOpen,
                                  TimelinessPresenter.Level timeliness, boolean noSignalToActOn) {
        // The order of these checks is the priority. A worse state wins even on a later indicator:
        // WIFI YELLOW with CLOUD RED reports LINK_DOWN for CLOUD.
        IndicatorStatusTable.Indicator red = first(table, nowMs, IndicatorStatusTable.State.RED);
        if (red != null) return new Detected(Issue.LINK_DOWN, red);

        IndicatorStatusTable.Indicator unknown = first(table, nowMs, IndicatorStatusTable.State.UNKNOWN);
        if (unknown != null) return new Detected(Issue.LINK_NOT_REPORTING, unknown);

        IndicatorStatusTable.Indicator yellow = first(table, nowMs, IndicatorStatusTable.State.YELLOW);
        if (yellow != null) return new Detected(Issue.LINK_DEGRADED, yellow);

        // Reached only when no indicator is RED, UNKNOWN or YELLOW.
        if (!storeOpen) return new Detected(Issue.STATION_CLOSED, null);

        if (timeliness == TimelinessPresenter.Level.OVERDUE)
            return new Detected(Issue.ORDERS_RUNNING_LONG, null);

        // Only consulted when the station is open and timeliness is not OVERDUE.
        if (noSignalToActOn) return new Detected(Issue.NO_NEW_ORDERS, null);

        return new Detected(Issue.NOTHING_DETECTED, null);
    }

    /**
     * True when any indicator is RED or UNKNOWN.
     */
    public static boolean willBeHeldLocally(IndicatorStatusTable table, long nowMs) {
        // A YELLOW indicator alone does not make this true.
        return first(table, nowMs, IndicatorStatusTable.State.RED) != null
                || first(table, nowMs, IndicatorStatusTable.State.UNKNOWN) != null;
    }

    private static IndicatorStatusTable.Indicator first(IndicatorStatusTable table, long nowMs,
                                                        IndicatorStatusTable.State wanted) {
        // Enum declaration order breaks ties between indicators in the same state, so reordering
        // the enum changes which link is reported.
        for (IndicatorStatusTable.Indicator i : IndicatorStatusTable.Indicator.values()) {
            if (table.getDisplayState(i, nowMs) == wanted) return i;
        }
        // Null when no indicator is in the wanted state.
        return null;
    }

    /** The issue, plus which indicator reported it. */
    public static final class Detected {
        public final Issue issue;
        /** The reporting indicator, or null when none applies. */
        public final IndicatorStatusTable.Indicator link;

        Detected(Issue issue, IndicatorStatusTable.Indicator link) {
            this.issue = issue;
            this.link = link;
        }
    }

    /** The one thing the screen reports. */
    public enum Issue {
        /** An indicator is RED. */
        LINK_DOWN,
        /** An indicator is UNKNOWN. */
        LINK_NOT_REPORTING,
        /** An indicator is YELLOW — degraded, not dead. */
        LINK_DEGRADED,
        /** All indicators report and the station is closed. */
        STATION_CLOSED,
        /** Orders are overdue. */
        ORDERS_RUNNING_LONG,
        /** No new orders are arriving. */
        NO_NEW_ORDERS,
        /** Nothing detected. */
        NOTHING_DETECTED
    }
}
