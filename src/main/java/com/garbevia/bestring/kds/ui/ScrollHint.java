package com.garbevia.bestring.kds.ui;

import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ScrollView;

/**
 * Scroll-hint wiring: shows a hint view while a scroll pane's content continues below its visible
 * bottom edge.
 */
final class ScrollHint {

  private ScrollHint() {}

  /**
   * {@code hint} is shown while {@code pane}'s content extends more than {@link #SLACK_PX} below the visible bottom
   * edge and hidden otherwise. The check runs on scroll, on the pane's layout changes, and once after
   * attaching.
   */
  static void attach(final ScrollView pane, final View hint) {
    final Runnable update = new Runnable() {
      @Override
      public void run() {
        // With no child the overflow is 0 and the hint is hidden.
        View child = pane.getChildAt(0);
        // Example: child 1000, scrollY 200, pane 600 and no padding leave 200 px below the edge,
        // so the hint shows.
        int overflow =
            child == null
                ? 0
                : child.getHeight() - pane.getScrollY() - pane.getHeight() + pane.getPaddingTop()
                    + pane.getPaddingBottom();
        hint.setVisibility(overflow > SLACK_PX ? View.VISIBLE : View.GONE);
      }
    };
    // The view tree observer also reports scrolls elsewhere in the window; the check recomputes
    // from the pane each time.
    pane.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
          @Override
          public void onScrollChanged() {
            update.run();
          }
        });
    // content can resize while the scroll position stays put
    pane.addOnLayoutChangeListener(
        new View.OnLayoutChangeListener() {
          @Override
          public void onLayoutChange(
              View v, int l, int t, int r, int b, int ol, int ot, int or, int ob) {
            pane.post(update); // after the layout pass the child's height is real
          }
        });
    pane.post(update); // initial check
  }

  /** Overflow, in pixels, that is tolerated before the hint shows. */
  private static final int SLACK_PX = 48;
}
