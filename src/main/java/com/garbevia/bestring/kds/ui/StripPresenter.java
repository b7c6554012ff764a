package com.garbevia.bestring.kds.ui;

import com.garbevia.bestring.kds.net.IndicatorStatusTable;

/** The top strip: connection, order flow and timeliness. */
public class StripPresenter {

    /** Minutes the oldest open order may wait before it is flagged. */
    public static final int OLDEST_WARN_MINUTES = 8;

    /** Minutes the oldest open order may wait before it reads as STOP. */
    public static final int OLDEST_STOP_MINUTES = 15;

    /** Minutes without a new arrival before order flow turns WARN. */
    public static final int FLOW_WARN_MINUTES = 8;

    /** The inputs the strip reads. */
    public interface Facts {
        /** Minutes since the last order arrived, negative when not yet known. */
        int minutesSinceLastArrival();

        int openOrderCount();

        boolean isStationOpen();

        TimelinessPresenter.Level worstTimeliness();

        /** How long the oldest open order has been waiting. */
        long oldestOpenMs();
    }

    /** The three areas the strip draws, in strip order. */
    public enum AreaName { CONNECTION, ORDER_FLOW, TIMELINESS }

    /**
     * One strip area paired with its current level.
     */
    public static final class Area {
        public final AreaName name;
        public final AndonLevel level;

        Area(AreaName name, AndonLevel level) {
            this.name = name;
            this.level = level;
        }
    }

    private final IndicatorStatusTable table;
    private final Facts facts;

    public StripPresenter(IndicatorStatusTable table, Facts facts) {
        this.table = table;
        this.facts = facts;
    }

    /**
     * ORDER FLOW.
     *
     * <ol>
     *   <li>Station closed: STOP while orders are still open, otherwise OFF.</li>
     *   <li>UNKNOWN when the connection is unusable or no arrival has been seen yet.</li>
     *   <li>WARN once FLOW_WARN_MINUTES have passed since the last arrival, otherwise OK.</li>
     * </ol>
     */
    public AndonLevel flowLevel(long nowMs) {
        // A closed station is checked before the connection, so it reads STOP or OFF even while
        // offline.
        if (!facts.isStationOpen()) {
            return facts.openOrderCount() > 0 ? AndonLevel.STOP : AndonLevel.OFF;
        }

        if (!connectionUsable(nowMs)) {
            return AndonLevel.UNKNOWN;
        }

        int minutes = facts.minutesSinceLastArrival();
        // A negative value means no arrival has been seen yet.
        if (minutes < 0) {
            return AndonLevel.UNKNOWN;
        }
        // The bound is inclusive: exactly 8 minutes since the last arrival reads WARN.
        if (minutes >= FLOW_WARN_MINUTES) {
            return AndonLevel.WARN;
        }
        return AndonLevel.OK;
    }

    /**
     * TIMELINESS: OVERDUE reads STOP, LATE reads WARN, otherwise OK.
     */
    public AndonLevel timelinessLevel(long nowMs) {
        if (!connectionUsable(nowMs)) {
            return AndonLevel.UNKNOWN;
        }
        // With a usable connection and no open orders, the result is OK whatever worstTimeliness
        // returns.
        if (facts.openOrderCount() == 0) {
            return AndonLevel.OK;
        }
        switch (facts.worstTimeliness()) {
            case OVERDUE: return AndonLevel.STOP;
            case LATE:    return AndonLevel.WARN;
            case OK:
            default:      return AndonLevel.OK;
        }
    }

    /** CONNECTION, from the worst state in the indicator table. */
    public AndonLevel connectionLevel(long nowMs) {
        return AndonLevel.of(table.worst(nowMs));
    }

    /**
     * The area in the worst state. Ties keep the earlier area in strip order.
     */
    public Area worstArea(long nowMs) {
        Area connection = new Area(AreaName.CONNECTION, connectionLevel(nowMs));
        // Until an arrival time is known, only the connection area counts.
        if (!isMonitoring()) {
            return connection;
        }

        Area worst = connection;
        Area flow = new Area(AreaName.ORDER_FLOW, flowLevel(nowMs));

        Area timeliness = new Area(AreaName.TIMELINESS, timelinessLevel(nowMs));
        // Checked in strip order. A later area replaces the current one only when worseThan
        // returns true.
        if (flow.level.worseThan(worst.level)) {
            worst = flow;
        }

        if (timeliness.level.worseThan(worst.level)) {
            worst = timeliness;
        }
        return worst;
    }

    /** True once an arrival time is known. */
    public boolean isMonitoring() {
        return facts.minutesSinceLastArrival() >= 0;
    }

    /**
     * A RED or UNKNOWN connection turns both flow and timeliness UNKNOWN.
     */
    private boolean connectionUsable(long nowMs) {
        IndicatorStatusTable.State s = table.worst(nowMs);
        return s != IndicatorStatusTable.State.RED && s != IndicatorStatusTable.State.UNKNOWN;
    }
}
