package com.garbevia.bestring.kds.ui;

import com.garbevia.bestring.kds.station.StationState;

/**
 * The station panel as pure functions of {@code StationState}: which action the station control offers,
 * which status line it shows, and whether closing warns about orders still on the board.
 */
public class StationPresenter {

    private StationPresenter() { }

  /** What the station control offers: CLOSE an open station, OPEN one that can be reopened here, or
   * OPEN_BLOCKED when it is closed and cannot be reopened from this station. */
  public enum Action { CLOSE, OPEN, OPEN_BLOCKED }

  /** Which status line the station panel shows. */
  public enum StatusLine { OPEN, CLOSED_HERE, CLOSED_BY_OPS }

  public static Action action(StationState state) {
    // An open station always offers CLOSE, whatever its reopenable flag.
    if (state.isOpen()) return Action.CLOSE;
    return state.isReopenableHere() ? Action.OPEN : Action.OPEN_BLOCKED;
  }

  public static StatusLine statusLine(StationState state) {
    // Only the two closed statuses have their own line; every other status reads as OPEN.
    switch (state.getStatus()) {
      case CLOSED_AT_SERVER:
        return StatusLine.CLOSED_BY_OPS;
      case CLOSED_AT_STATION:
        return StatusLine.CLOSED_HERE;
      default:
        return StatusLine.OPEN;
    }
  }

  /** Closing an open station with orders still on it warrants a warning. */
  public static boolean warnsAboutOpenOrders(StationState state, int openOrders) {
    // A closed station never warns, and neither does an open one with zero orders.
    return state.isOpen() && openOrders > 0;
  }
}
