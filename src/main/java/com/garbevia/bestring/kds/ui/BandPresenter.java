package com.garbevia.bestring.kds.ui;

import com.garbevia.bestring.kds.net.IndicatorStatusTable;

/**
 * The connection band over the queue: the worst link state wins, and among links in that state
 * the first in declaration order (the priority {@link HelpPresenter#detect} uses).
 */
public class BandPresenter {

    public enum Band { NONE, CONNECTION_WARN, CONNECTION_UNKNOWN, CONNECTION_DOWN }

    /** What the band tells the station to do. */
    public enum Guidance {
        WIFI_WARN, WIFI_STOP, LOCAL_WARN, LOCAL_STOP,
        INTERNET_WARN, INTERNET_STOP, CLOUD_WARN, CLOUD_STOP, UNKNOWN
    }

    /** The band, the link it is about (null with NONE) and its guidance. */
    public static final class Result {
        public final Band band;
        public final IndicatorStatusTable.Indicator link;
        public final Guidance guidance;

        Result(Band band, IndicatorStatusTable.Indicator link, Guidance guidance) {
            this.band = band;
            this.link = link;
            this.guidance = guidance;
        }
    }

    private final IndicatorStatusTable table;

    public BandPresenter(IndicatorStatusTable table) {
        this.table = table;
    }

    public Result band(long now) {
        IndicatorStatusTable.Indicator red = first(IndicatorStatusTable.State.RED, now);
        if (red != null) return new Result(Band.CONNECTION_DOWN, red, guidance(red, true));
        IndicatorStatusTable.Indicator unknown = first(IndicatorStatusTable.State.UNKNOWN, now);
        if (unknown != null) return new Result(Band.CONNECTION_UNKNOWN, unknown, Guidance.UNKNOWN);
        IndicatorStatusTable.Indicator yellow = first(IndicatorStatusTable.State.YELLOW, now);
        if (yellow != null) return new Result(Band.CONNECTION_WARN, yellow, guidance(yellow, false));
        return new Result(Band.NONE, null, null);
    }

    private IndicatorStatusTable.Indicator first(IndicatorStatusTable.State wanted, long now) {
        for (IndicatorStatusTable.Indicator i : IndicatorStatusTable.Indicator.values()) {
            if (table.getDisplayState(i, now) == wanted) return i;
        }
        return null;
    }

    private static Guidance guidance(IndicatorStatusTable.Indicator link, boolean stop) {
        switch (link) {
            case WIFI:          return stop ? Guidance.WIFI_STOP : Guidance.WIFI_WARN;
            case LOCAL_NETWORK: return stop ? Guidance.LOCAL_STOP : Guidance.LOCAL_WARN;
            case INTERNET:      return stop ? Guidance.INTERNET_STOP : Guidance.INTERNET_WARN;
            default:            return stop ? Guidance.CLOUD_STOP : Guidance.CLOUD_WARN;
        }
    }
}
