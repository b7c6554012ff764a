package com.garbevia.bestring.kds.ui;

import com.garbevia.bestring.kds.net.IndicatorStatusTable;

import java.util.ArrayList;
import java.util.List;

/**
 * The health panel's rows as a pure function of the strip and the indicator
 * table: Order flow and Timeliness (the service areas), then the
 * connectivity chain Wi-Fi ▸ Local network ▸ Internet ▸ Cloud.
 */
public class HealthPanelPresenter {

    /** The six areas, in panel order. */
    public enum Area {
        ORDER_FLOW, TIMELINESS,
        WIFI, LOCAL_NETWORK, INTERNET, CLOUD
    }

    /** One area's verdict row. */
    public static final class Row {
        public final Area area;
        public final AndonLevel level;
        Row(Area area, AndonLevel level) { this.area = area; this.level = level; }
    }

    private HealthPanelPresenter() {}

    /** Order flow and timeliness are service areas, not connectivity links. */
    public static boolean isService(Area area) {
        // Only these two areas are skipped by firstBrokenLink.
        return area == Area.ORDER_FLOW || area == Area.TIMELINESS;
    }

    /** One row per area, in panel order. */
    public static List<Row> rows(StripPresenter strip, IndicatorStatusTable posted, long now) {
        // The order here matters. firstBrokenLink scans in list order, so the earliest failing
        // link in the chain Wi-Fi, Local network, Internet, Cloud is the one reported.
        List<Row> rows = new ArrayList<>();
        rows.add(new Row(Area.ORDER_FLOW, strip.flowLevel(now)));
        rows.add(new Row(Area.TIMELINESS, strip.timelinessLevel(now)));
        rows.add(new Row(Area.WIFI, AndonLevel.of(
                posted.getDisplayState(IndicatorStatusTable.Indicator.WIFI, now))));
        rows.add(new Row(Area.LOCAL_NETWORK, AndonLevel.of(
                posted.getDisplayState(IndicatorStatusTable.Indicator.LOCAL_NETWORK, now))));
        rows.add(new Row(Area.INTERNET, AndonLevel.of(
                posted.getDisplayState(IndicatorStatusTable.Indicator.INTERNET, now))));
        rows.add(new Row(Area.CLOUD, AndonLevel.of(
                posted.getDisplayState(IndicatorStatusTable.Indicator.CLOUD, now))));
        return rows;
    }

    /**
     * The first connectivity row whose level is not OK; service rows are
     * skipped. Null when every connectivity row is OK.
     */
    public static Row firstBrokenLink(List<Row> rows) {
        for (Row row : rows) {
            // Any level other than OK counts as broken. Service rows never count, whatever their
            // level.
            if (isService(row.area) || row.level == AndonLevel.OK) continue;
            return row;
        }
        return null;
    }
}
