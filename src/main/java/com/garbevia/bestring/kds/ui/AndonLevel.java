package com.garbevia.bestring.kds.ui;

import com.garbevia.bestring.kds.net.IndicatorStatusTable;

/** A status level on the andon strip, declared in rising severity. */
public enum AndonLevel {
    OK, OFF, WARN, UNKNOWN, STOP;

    public static AndonLevel of(IndicatorStatusTable.State state) {
        switch (state) {
            case GREEN:  return OK;
            case YELLOW: return WARN;
            case RED:    return STOP;
            default:     return UNKNOWN;
        }
    }

    public boolean worseThan(AndonLevel other) {
        return compareTo(other) > 0;
    }
}
