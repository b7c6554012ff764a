/*
 * Shows a modal sheet that explains, one row per area (order flow, timeliness, and the Wi-Fi,
 * local network, internet and cloud links), what each status lamp means and what to do about it.
 * show builds a titleless Dialog and hands it to a Controller. Controller.start asks for a network
 * cycle, inflates and sizes the sheet, renders the rows, shows the dialog and posts a tick that
 * repeats on the main looper. Each tick rebuilds every row from the shared indicator table and the
 * queue store, and asks for a new cycle at most every REPROBE_MS. Ticking stops when the dialog is
 * dismissed in any way, or when the activity finishes or is destroyed.
 */
package com.garbevia.bestring.kds.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.garbevia.bestring.kds.R;
import com.garbevia.bestring.kds.net.IndicatorStatusTable;
import com.garbevia.bestring.kds.net.NetworkCycle;
import com.garbevia.bestring.kds.net.NetworkMonitor;
import com.garbevia.bestring.kds.queue.QueueStore;
import com.garbevia.bestring.kds.ui.andon.AndonStyler;

import java.util.List;

/**
 * Health panel — an on-demand explanation over the status strip. It does not drive the lamps
 * (that is {@link StripPresenter}); it re-evaluates the same facts so the message it shows agrees
 * with the strip it was opened from.
 *
 * <p>NetworkMonitor runs once on open and again every {@link #REPROBE_MS} while the sheet is up;
 * the rows are re-rendered every {@link #TICK_MS}.
 */
public class HealthSheet {

    /** How often the open sheet re-probes the links. */
    private static final long REPROBE_MS = 30000L;
    /** How often the open sheet re-renders its rows. */
    private static final long TICK_MS = 1000L;

    /**
     * No instances; show is the only entry point.
     */
    private HealthSheet() {}

    /**
     * Each call opens a new, independent sheet with its own Controller and ticker, and no static
     * state ties them together, so nothing here stops two sheets from being open at once.
     */
    public static void show(final Activity activity, final QueueStore store) {
        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        new Controller(activity, dialog, store).start();
    }

    /**
     * Holds all state for one open sheet. The indicator table is the one NetworkMonitor shares;
     * the strip presenter and store belong to this sheet.
     */
    private static final class Controller {
        private final Activity activity;
        private final Dialog dialog;
        private final QueueStore store;
        private final AndonStyler styler;
        private final StripPresenter strip;
        private final IndicatorStatusTable table;

        /** Host of the per-area rows, inside the scroll view. */
        private LinearLayout host;

        /**
         * Main-looper handler so each tick can rebuild views directly. It is bound to this dialog
         * through the remove calls on close and dismiss, and to the activity through the tick's
         * first check.
         */
        private final Handler ticker = new Handler(Looper.getMainLooper());
        /**
         * Wall-clock time of the last runCycleAsync request, set in start and in the tick; the
         * tick compares against it to space probes REPROBE_MS apart.
         */
        private long lastProbeMs;
        private final Runnable tick = new Runnable() {
            @Override public void run() {
                // The screen under the sheet went away: stop ticking, and close the dialog while
                // its window is still there (a destroyed activity's windows are already gone).
                if (activity.isDestroyed()) return;
                // The activity is finishing but its window still exists, so close it here;
                // returning without reposting ends the loop.
                if (activity.isFinishing()) { close(); return; }
                long now = System.currentTimeMillis();
                // Re-probe at most every REPROBE_MS; render every tick from the shared table.
                if (now - lastProbeMs >= REPROBE_MS) {
                    // Stamped before the request, so the next probe is due REPROBE_MS after this
                    // one however long the cycle itself takes. Example: opened at 0 ms, ticks at
                    // 1000, 2000 and so on probe again only once now reaches 30000.
                    lastProbeMs = now;
                    NetworkMonitor.runCycleAsync(activity);
                }
                // render reads whatever the table holds now, so a probe's outcome shows on the
                // first tick after the cycle has written it.
                render(now);
                // Reposts itself until the dialog is dismissed or its activity finishes or is
                // destroyed.
                ticker.postDelayed(this, TICK_MS);
            }
        };

        /**
         * The StripPresenter is built over the same table and the same store facts the status
         * strip uses, so the levels on these rows match the lamps that were tapped.
         */
        Controller(Activity activity, Dialog dialog, QueueStore store) {
            this.activity = activity;
            this.dialog = dialog;
            this.store = store;
            this.styler = new AndonStyler(activity);
            this.table = NetworkMonitor.table();
            this.strip = new StripPresenter(table, new QueueStoreFacts(store));
        }

        void start() {
            // Fresh evidence on open: the rows below should agree with the strip that was tapped.
            NetworkMonitor.runCycleAsync(activity);
            // Stamped after the open-time probe, so the tick posted at the end of start finds now
            // - lastProbeMs near 0 and does not probe twice.
            lastProbeMs = System.currentTimeMillis();

            // Inflated with no parent; setContentView attaches it to the dialog's window.
            View root = LayoutInflater.from(activity).inflate(R.layout.sheet_health, null);
            dialog.setContentView(root);

            // getWindow can return null; the sheet then keeps the default window size and
            // background.
            Window w = dialog.getWindow();
            if (w != null) {
                // Clears the dialog's default frame, so only the layout's own background is drawn.
                w.setBackgroundDrawableResource(android.R.color.transparent);
                w.setLayout(activity.getResources().getDimensionPixelSize(R.dimen.kds_sheet_width),
                        activity.getResources().getDimensionPixelSize(R.dimen.kds_health_sheet_h));
            }

            // Must be set before the first render, which clears and fills this container.
            host = root.findViewById(R.id.healthRows);

            root.findViewById(R.id.healthClose).setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) { close(); }
            });
            // Stop ticking on any dismissal — back key, outside tap, or close.
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                // The back key and outside taps dismiss without going through close, so this
                // listener is what stops the ticker in those cases.
                @Override public void onDismiss(DialogInterface d) { ticker.removeCallbacks(tick); }
            });

            // Filled before show so the sheet never appears empty.
            render(System.currentTimeMillis());   // populate the rows before the dialog shows
            dialog.show();
            // post, not postDelayed: the first tick runs as soon as the main looper is free and
            // then repeats every TICK_MS.
            ticker.post(tick);
        }

        /**
         * Removing the callbacks and then dismissing also fires the dismiss listener, which
         * removes them again; the second removal does nothing.
         */
        private void close() {
            ticker.removeCallbacks(tick);
            dialog.dismiss();
        }

        // ---- render ---------------------------------------------------------

        private void render(long now) {
            // The row order comes from HealthPanelPresenter; this method only adds group headers
            // around it.
            List<HealthPanelPresenter.Row> rows = HealthPanelPresenter.rows(strip, table, now);

            // Rebuilt on every tick.
            host.removeAllViews();
            // The connection header goes in once, before the first non-service row. Example: flow,
            // timeliness, Wi-Fi, local network gives service header, flow, timeliness, connection
            // header, Wi-Fi, local network. A service row placed after a link row would sit under
            // the connection header.
            boolean connectionHeaderAdded = false;
            // The service header is always added first with the small top margin, even when no
            // service rows follow.
            addGroup(R.string.kds_health_group_service, false);
            for (HealthPanelPresenter.Row r : rows) {
                // The connection group's header goes before its first row.
                if (!HealthPanelPresenter.isService(r.area) && !connectionHeaderAdded) {
                    addGroup(R.string.kds_health_group_connection, true);
                    connectionHeaderAdded = true;
                }
                addRow(r, now);
            }
        }

        /**
         * spaced selects the larger top margin, which separates the second group from the rows
         * above it.
         */
        private void addGroup(int textRes, boolean spaced) {
            TextView t = new TextView(activity);
            t.setText(textRes);
            t.setAllCaps(true);
            t.setLetterSpacing(0.12f);
            // Keeps the view's current typeface family and only makes it bold.
            t.setTypeface(t.getTypeface(), Typeface.BOLD);
            t.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f);
            t.setTextColor(color(R.color.kds_ink2));

            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.topMargin = dimen(spaced ? R.dimen.kds_sp3 : R.dimen.kds_sp1);
            lp.bottomMargin = dimen(R.dimen.kds_sp1);
            host.addView(t, lp);
        }

        /**
         * One area: label + state word, the plain-language meaning, and the action sentence.
         */
        private void addRow(HealthPanelPresenter.Row r, long now) {
            // Inflated against host with attachToRoot false so the layout's root attributes
            // resolve, then added below with explicit full-width params.
            View row = LayoutInflater.from(activity).inflate(R.layout.item_health_row, host, false);

            View lamp = row.findViewById(R.id.healthLamp);
            lamp.setBackground(styler.background(r.level, AndonStyler.PITCH_TILE_DP));

            View glyph = row.findViewById(R.id.healthGlyph);
            glyph.setBackground(styler.glyph(r.level));

            // One ink colour per level, shared by the label and the state word.
            int ink = styler.ink(r.level);
            TextView label = row.findViewById(R.id.healthLabel);
            TextView state = row.findViewById(R.id.healthWord);
            label.setText(areaLabel(r.area));
            label.setTextColor(ink);
            state.setText(stateWord(r, now));
            state.setTextColor(ink);

            ((TextView) row.findViewById(R.id.healthName)).setText(areaLabel(r.area));
            ((TextView) row.findViewById(R.id.healthMeaning)).setText(meaning(r, now));
            ((TextView) row.findViewById(R.id.healthAction)).setText(action(r));

            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.bottomMargin = dimen(R.dimen.kds_sp1);
            host.addView(row, lp);
        }

        // ---- copy -----------------------------------------------------------

        private int areaLabel(HealthPanelPresenter.Area a) {
            // default also covers CLOUD, so any area not listed gets the cloud label.
            switch (a) {
                case ORDER_FLOW:    return R.string.kds_area_flow;
                case TIMELINESS:    return R.string.kds_area_timeliness;
                case WIFI:          return R.string.kds_link_wifi;
                case LOCAL_NETWORK: return R.string.kds_link_local;
                case INTERNET:      return R.string.kds_link_internet;
                case CLOUD:
                default:            return R.string.kds_link_cloud;
            }
        }

        /** The state word on the label row. */
        private String stateWord(HealthPanelPresenter.Row r, long now) {
            // The service areas take their word from AndonWords, which also reads the store and
            // the current time; the link areas use fixed strings chosen by linkWord.
            switch (r.area) {
                case ORDER_FLOW:  return AndonWords.flow(activity, store, r.level, now);
                case TIMELINESS:  return AndonWords.timeliness(activity, store, r.level, now);
                default:          return activity.getString(linkWord(r));
            }
        }

        private int linkWord(HealthPanelPresenter.Row r) {
            // UNKNOWN is checked before the area, so every link shows the same word in that state.
            if (r.level == AndonLevel.UNKNOWN) return R.string.kds_link_unknown_word;
            switch (r.area) {
                case WIFI:
                    return r.level == AndonLevel.OK ? R.string.kds_wifi_ok
                            : r.level == AndonLevel.WARN ? R.string.kds_wifi_weak : R.string.kds_wifi_none;
                case CLOUD:
                    // The cloud has no middle word: any level other than OK, including WARN, reads
                    // as stopped.
                    return r.level == AndonLevel.OK ? R.string.kds_cloud_ok : R.string.kds_cloud_stop;
                default:
                    // Local network and internet: OK is up, WARN is slow, and any other level is
                    // down.
                    return r.level == AndonLevel.OK ? R.string.kds_link_up
                            : r.level == AndonLevel.WARN ? R.string.kds_link_slow : R.string.kds_link_down;
            }
        }

        /**
         * Used only for link rows here; a service area would fall through to CLOUD.
         */
        private IndicatorStatusTable.Indicator indicatorFor(HealthPanelPresenter.Area a) {
            switch (a) {
                case WIFI:          return IndicatorStatusTable.Indicator.WIFI;
                case LOCAL_NETWORK: return IndicatorStatusTable.Indicator.LOCAL_NETWORK;
                case INTERNET:      return IndicatorStatusTable.Indicator.INTERNET;
                case CLOUD:
                default:            return IndicatorStatusTable.Indicator.CLOUD;
            }
        }

        /** The plain-language meaning of the row's level. */
        private String meaning(HealthPanelPresenter.Row r, long now) {
            // Say why a link is unknown: not checked because an earlier link is down, or simply unknown.
            if (!HealthPanelPresenter.isService(r.area) && r.level == AndonLevel.UNKNOWN) {
                // The reason is matched against the exact text the cycle writes into the table.
                String reason = table.getReason(indicatorFor(r.area), now);
                // Constant-first equals, so a null reason gives false and the generic unknown
                // text.
                return activity.getString(NetworkCycle.NOT_CHECKED.equals(reason)
                        ? R.string.kds_health_not_checked : R.string.kds_health_unknown);
            }
            switch (r.area) {
                case ORDER_FLOW:
                    if (r.level == AndonLevel.OFF)     return activity.getString(R.string.kds_health_flow_off);
                    // The stop text is formatted with the number of orders the store currently
                    // holds.
                    if (r.level == AndonLevel.STOP)    return activity.getString(R.string.kds_health_flow_stop, store.getOrders().size());
                    // UNKNOWN is split by freshness: a store that has never fetched reads as not
                    // monitoring, any other store as unknown.
                    if (r.level == AndonLevel.UNKNOWN) return activity.getString(
                            store.getFreshness() == QueueStore.Freshness.NEVER_FETCHED
                                    ? R.string.kds_health_flow_not_monitoring : R.string.kds_health_flow_unknown);
                    // WARN is formatted with the minutes since the last order arrived, as
                    // AndonWords computes them at this render time.
                    if (r.level == AndonLevel.WARN)    return activity.getString(R.string.kds_health_flow_warn,
                                                              AndonWords.minutesSinceLastArrival(store, now));
                    // OK and any level not tested above, such as none of OFF, STOP, UNKNOWN or
                    // WARN, get the normal-flow text.
                    return activity.getString(R.string.kds_health_flow_ok);
                case TIMELINESS:
                    // Levels other than UNKNOWN, STOP and WARN, OFF included, get the on-time
                    // text.
                    return activity.getString(
                            r.level == AndonLevel.UNKNOWN ? R.string.kds_health_time_unknown
                            : r.level == AndonLevel.STOP  ? R.string.kds_health_time_stop
                            : r.level == AndonLevel.WARN  ? R.string.kds_health_time_warn
                            : R.string.kds_health_time_ok);
                case WIFI:
                    // UNKNOWN was handled at the top, so here any link level other than OK or WARN
                    // gets the stop text.
                    return activity.getString(
                            r.level == AndonLevel.OK ? R.string.kds_health_wifi_ok
                            : r.level == AndonLevel.WARN ? R.string.kds_health_wifi_warn : R.string.kds_health_wifi_stop);
                case LOCAL_NETWORK:
                    return activity.getString(
                            r.level == AndonLevel.OK ? R.string.kds_health_local_ok
                            : r.level == AndonLevel.WARN ? R.string.kds_health_local_warn : R.string.kds_health_local_stop);
                case INTERNET:
                    return activity.getString(
                            r.level == AndonLevel.OK ? R.string.kds_health_internet_ok
                            : r.level == AndonLevel.WARN ? R.string.kds_health_internet_warn : R.string.kds_health_internet_stop);
                case CLOUD:
                default:
                    // As with the state word, a cloud WARN gets the stop text.
                    return activity.getString(
                            r.level == AndonLevel.OK ? R.string.kds_health_cloud_ok : R.string.kds_health_cloud_stop);
            }
        }

        /** What to do about the row's level. */
        private String action(HealthPanelPresenter.Row r) {
            // Every link that is UNKNOWN gets one shared action, whatever its area.
            if (!HealthPanelPresenter.isService(r.area) && r.level == AndonLevel.UNKNOWN)
                return activity.getString(R.string.kds_act_unknown);
            switch (r.area) {
                case ORDER_FLOW:
                    // The stop action depends on whether every open order is already delivered, so
                    // the two cases give different advice.
                    if (r.level == AndonLevel.STOP) return activity.getString(
                            store.everyOpenOrderIsDelivered()
                                    ? R.string.kds_health_flow_act_stop_delivery
                                    : R.string.kds_health_flow_act_stop);
                    // A store that has never fetched gets the same action as OK; any other unknown
                    // gets the unknown action.
                    if (r.level == AndonLevel.UNKNOWN) return activity.getString(
                            store.getFreshness() == QueueStore.Freshness.NEVER_FETCHED
                                    ? R.string.kds_health_flow_act_ok : R.string.kds_health_flow_act_unknown);
                    if (r.level == AndonLevel.WARN)    return activity.getString(R.string.kds_health_flow_act_warn);
                    // OK, and any level not tested above such as OFF, gets the normal action.
                    return activity.getString(R.string.kds_health_flow_act_ok);
                case TIMELINESS:
                    return activity.getString(
                            r.level == AndonLevel.UNKNOWN ? R.string.kds_health_time_act_unknown
                            : r.level == AndonLevel.STOP  ? R.string.kds_health_time_act_stop
                            : r.level == AndonLevel.WARN  ? R.string.kds_health_time_act_warn
                            : R.string.kds_health_time_act_ok);
                case WIFI:
                    return activity.getString(
                            r.level == AndonLevel.OK ? R.string.kds_health_flow_act_ok
                            : r.level == AndonLevel.WARN ? R.string.kds_act_wifi_warn : R.string.kds_act_wifi_stop);
                case LOCAL_NETWORK:
                    return activity.getString(
                            r.level == AndonLevel.OK ? R.string.kds_health_flow_act_ok
                            : r.level == AndonLevel.WARN ? R.string.kds_act_local_warn : R.string.kds_act_local_stop);
                case INTERNET:
                    return activity.getString(
                            r.level == AndonLevel.OK ? R.string.kds_health_flow_act_ok
                            : r.level == AndonLevel.WARN ? R.string.kds_act_internet_warn : R.string.kds_act_internet_stop);
                case CLOUD:
                default:
                    return activity.getString(
                            r.level == AndonLevel.OK ? R.string.kds_health_flow_act_ok : R.string.kds_act_cloud_stop);
            }
        }

        // ---- resources ------------------------------------------------------

        private int color(int colorRes) {
            return ContextCompat.getColor(activity, colorRes);
        }

        private int dimen(int dimenRes) {
            // Converts the dimension to whole pixels for the current display density.
            return activity.getResources().getDimensionPixelSize(dimenRes);
        }
    }
}
