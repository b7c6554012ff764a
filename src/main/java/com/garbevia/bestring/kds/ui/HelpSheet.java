/*
 * Builds and runs a modal help dialog. show creates a title-less Dialog and hands it to a
 * Controller, which first renders a form with the detected problem, the tablet's identity and each
 * network indicator's state, then swaps the same dialog's content to a confirmation once the clerk
 * sends. The detected issue and the held-locally decision are worked out once when the form is
 * drawn and passed through to submit and renderSent, so both screens describe the same moment.
 * Sending logs a telemetry event with a JSON payload, posts a HelpNotifier report asynchronously,
 * and schedules a telemetry drain on the write thread.
 */
package com.garbevia.bestring.kds.ui;

import android.app.Activity;
import android.app.Dialog;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garbevia.bestring.kds.R;
import com.garbevia.bestring.kds.help.HelpNotifier;
import com.garbevia.bestring.kds.net.IndicatorStatusTable;
import com.garbevia.bestring.kds.net.NetworkMonitor;
import com.garbevia.bestring.kds.net.VendorApiHolder;
import com.garbevia.bestring.kds.queue.QueueStore;
import com.garbevia.bestring.kds.queue.Writes;
import com.garbevia.bestring.kds.signin.Session;
import com.garbevia.bestring.kds.signin.SessionHolder;
import com.garbevia.bestring.kds.station.StationHolder;
import com.garbevia.bestring.kds.telemetry.EventAction;
import com.garbevia.bestring.kds.telemetry.KdsLog;
import com.garbevia.bestring.kds.telemetry.Telemetry;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The help request sheet: shows what the tablet detected, its identity and
 * link states, and sends a help request with an optional note.
 */
public class HelpSheet {

    /**
     * Not instantiable; show is the entry point.
     */
    private HelpSheet() {}

    /** Shows the sheet. The queue store supplies the signals to detect
     *  from. Call it on the main thread. */
    public static void show(Activity activity, QueueStore store) {
        // The dialog starts bare: Controller sets its content and window size each time a screen
        // is rendered.
        Dialog dialog = new Dialog(activity);
        // Window features must be requested before any content is set on the dialog, so this runs
        // before the Controller renders the form.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        new Controller(activity, dialog, store).start();
    }

    /**
     * Per-sheet state. Each show call creates a new instance, so the sending flag starts false
     * every time the sheet is opened.
     */
    private static final class Controller {
        private final Activity activity;
        private final Dialog dialog;
        private final QueueStore store;
        /**
         * Captured once. Detection, the link rows, the report and the payload all read display
         * states from this same table instance.
         */
        private final IndicatorStatusTable table = NetworkMonitor.table();
        /**
         * Becomes true on the first submit and stays true for the life of this controller, so at
         * most one help request goes out per opened sheet.
         */
        private boolean sending;

        Controller(Activity activity, Dialog dialog, QueueStore store) {
            this.activity = activity;
            this.dialog = dialog;
            this.store = store;
        }

        /**
         * The form is rendered before show, so the dialog first appears with its content and
         * window size already applied.
         */
        void start() {
            renderForm();
            dialog.show();
        }

        /**
         * Used for both screens, so the sent confirmation replaces the form inside the same dialog
         * rather than opening a second one.
         */
        private void setContent(View view, boolean tall) {
            dialog.setContentView(view);
            Window window = dialog.getWindow();
            // Without a window the content is still set, but the background and size below stay at
            // their defaults.
            if (window == null) return;
            // Removes the dialog's default window background so only the inflated layout draws.
            window.setBackgroundDrawableResource(android.R.color.transparent);
            // The form gets a fixed height; the sent confirmation wraps its content.
            window.setLayout(
                    activity.getResources().getDimensionPixelSize(R.dimen.kds_sheet_narrow),
                    tall
                            ? activity.getResources().getDimensionPixelSize(R.dimen.kds_health_sheet_h)
                            : ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        // --- The form -------------------------------------------------------

        private void renderForm() {
            // Inflated without a parent because setContentView attaches it to the dialog.
            final View view = LayoutInflater.from(activity).inflate(R.layout.sheet_help, null);
            setContent(view, true);

            // One timestamp is shared by detection, the held check, the explanation text and the
            // link rows, so every reading on the form refers to the same instant.
            long now = System.currentTimeMillis();
            final HelpPresenter.Detected detected = detect(now);
            // Decided once, here, so the form and the sent screen agree.
            final boolean held = HelpPresenter.willBeHeldLocally(table, now);

            // The delay notice is shown only when willBeHeldLocally returned true for this moment.
            view.findViewById(R.id.helpDelayed).setVisibility(held ? View.VISIBLE : View.GONE);

            ((TextView) view.findViewById(R.id.helpDetected)).setText(headlineText(detected));
            ((TextView) view.findViewById(R.id.helpDetectedSub)).setText(explain(detected, now));

            // Read once for all identity rows. A null session means nobody is signed in: the
            // company, event and location rows show the none-selected text, and the clerk row
            // shows not-signed-in.
            Session session = SessionHolder.get();

            LinearLayout tablet = view.findViewById(R.id.helpTablet);
            addRow(tablet, activity.getString(R.string.kds_help_asset),
                    VendorApiHolder.deviceId(activity));
            addRow(tablet, activity.getString(R.string.kds_help_build),
                    activity.getString(R.string.kds_build_line,
                            "production", "0.1.0", 22));
            addRow(tablet, activity.getString(R.string.kds_station_company),
                    session == null ? notSelected() : session.getCompanyName());
            addRow(tablet, activity.getString(R.string.kds_station_event),
                    session == null ? notSelected() : session.getEventName());
            addRow(tablet, activity.getString(R.string.kds_station_location),
                    session == null ? notSelected() : session.getLocationName());
            addRow(tablet, activity.getString(R.string.kds_station_clerk),
                    session == null
                            ? activity.getString(R.string.kds_help_not_signed_in)
                            : session.getClerkName());

            LinearLayout connection = view.findViewById(R.id.helpConnection);
            // One row per Indicator value, in enum order. The label comes from linkLabel and the
            // word from linkWord at the shared timestamp.
            for (IndicatorStatusTable.Indicator indicator : IndicatorStatusTable.Indicator.values()) {
                addRow(connection, activity.getString(linkLabel(indicator)),
                        activity.getString(linkWord(indicator, now)));
            }

            // Both the send button and the keyboard action pass the trimmed note with the detected
            // issue and held flag fixed above. Repeated presses therefore all reach submit's
            // sending guard.
            final EditText note = view.findViewById(R.id.helpNote);
            Button send = view.findViewById(R.id.helpSend);
            send.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    submit(detected, note.getText().toString().trim(), held);
                }
            });
            note.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    submit(detected, note.getText().toString().trim(), held);
                    // Returning true consumes every editor action, whatever its actionId, so the
                    // keyboard's default handling does not also run.
                    return true;
                }
            });

            // Closing dismisses without sending, and nothing is logged.
            view.findViewById(R.id.helpClose).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
        }

        private HelpPresenter.Detected detect(long now) {
            // Combines the indicator table, whether the station is open, the worst timeliness
            // across current orders and a flow flag. The flow flag is true only when both
            // conditions hold: for example, a gap at or past FLOW_WARN_MINUTES with three open
            // orders gives true, while the same gap with an empty queue gives false.
            return HelpPresenter.detect(
                    table,
                    now,
                    StationHolder.get().isOpen(),
                    TimelinessPresenter.worst(store.getOrders(), now),
                    // No new order for 8 minutes while orders are still open.
                    AndonWords.minutesSinceLastArrival(store, now) >= StripPresenter.FLOW_WARN_MINUTES
                            && !store.getOrders().isEmpty());
        }

        // --- Sending --------------------------------------------------------

        private void submit(HelpPresenter.Detected detected, String note, boolean held) {
            // Later calls from either the button or the keyboard return here without logging,
            // posting or redrawing.
            if (sending) {
                return; // a second tap after the first send does nothing
            }
            sending = true;

            // 1. Record it in the session log.
            final long arrivedAt = System.currentTimeMillis();
            // The event is logged before the report is built, with its own timestamp taken at the
            // moment of sending.
            Telemetry.logger().log(EventAction.HELP_REQUESTED, arrivedAt, payload(detected, note));
            KdsLog.info("help",
                    "help requested, issue " + detected.issue
                            + (note.isEmpty() ? ", no note" : ", with a note"));

            // 2. Send it off the main thread.
            HelpNotifier.Report report = report(detected, note);
            // postAsync does not wait. The confirmation shown below depends only on held, not on
            // whether this post gets through.
            HelpNotifier.postAsync(activity, report);

            // 3. Nudge the drain so the session log goes out promptly.
            Writes.onWriteThread(new Runnable() {
                @Override
                public void run() {
                    // Runs on the write thread, so the drain does not block the main thread that
                    // is about to render the confirmation.
                    Telemetry.drainNow(activity);
                }
            });

            // Uses the held decision made when the form was drawn, not a fresh check, so the
            // confirmation matches the notice the clerk already saw.
            renderSent(held);
        }

        /** The station's state as a short word for the help message. */
        private String stationWord() {
            // Before the station state has been read, it reports "not known" without calling
            // getStatus.
            if (!StationHolder.hasBeenRead()) return "not known";
            switch (StationHolder.get().getStatus()) {
                case OPEN:
                    return "open";
                case CLOSED_AT_STATION:
                    return "closed here";
                case CLOSED_AT_SERVER:
                    return "closed by ops";
                // Any status not listed above also maps to "not known".
                default:
                    return "not known";
            }
        }

        /**
         * Every field except the note is filled inside the try block. If a read throws, fields set
         * before it keep their values and later ones keep the Report's defaults. The note is
         * assigned after the catch, so it is always set.
         */
        private HelpNotifier.Report report(HelpPresenter.Detected detected, String note) {
            HelpNotifier.Report report = new HelpNotifier.Report();
            // Read fresh here, so the link states in the report may differ from those shown on the
            // form.
            long now = System.currentTimeMillis();

            // One field that fails to read must not cost us the note.
            try {
                Session session = SessionHolder.get();
                report.deviceId = VendorApiHolder.deviceId(activity);
                report.companyName = session == null ? notSelected() : session.getCompanyName();
                report.eventName = session == null ? notSelected() : session.getEventName();
                report.locationName = session == null ? notSelected() : session.getLocationName();
                report.clerkName = session == null
                        ? activity.getString(R.string.kds_help_not_signed_in)
                        : session.getClerkName();

                report.detectedIssue = detected.issue.name();
                report.detectedLink = detected.link == null ? null : detected.link.name();

                // Joins each indicator's name and display-state name with " / ", giving for
                // example "WIFI <state> / LOCAL_NETWORK <state> / INTERNET <state> / CLOUD
                // <state>".
                StringBuilder links = new StringBuilder();
                for (IndicatorStatusTable.Indicator indicator : IndicatorStatusTable.Indicator.values()) {
                    if (links.length() > 0) {
                        links.append(" / ");
                    }
                    links.append(indicator.name()).append(' ')
                            .append(table.getDisplayState(indicator, now).name());
                }
                report.links = links.toString();
                // Counts the orders in the store at send time.
                report.openOrders = store.getOrders().size();
                report.station = stationWord();
                report.build = activity.getString(R.string.kds_build_line,
                        "production", "0.1.0", 22);
                report.recent = KdsLog.recent();
            } catch (RuntimeException e) {
                KdsLog.warn("help", "could not read every field for the help message: " + e);
            }

            report.note = note;
            return report;
        }

        /** The telemetry payload for the help request, as named fields. */
        private String payload(HelpPresenter.Detected detected, String note) {
            // The "link" key appears only when an indicator was detected. Session fields appear
            // only when signed in; otherwise signedIn is false. The note is included only when it
            // is non-empty after trimming.
            try {
                JSONObject out = new JSONObject();
                out.put("issue", detected.issue.name());
                if (detected.link != null) {
                    out.put("link", detected.link.name());
                }

                long now = System.currentTimeMillis();
                JSONObject links = new JSONObject();
                for (IndicatorStatusTable.Indicator indicator : IndicatorStatusTable.Indicator.values()) {
                    links.put(indicator.name(), table.getDisplayState(indicator, now).name());
                }
                out.put("links", links);

                out.put("openOrders", store.getOrders().size());
                out.put("station", stationWord());

                out.put("deviceId", VendorApiHolder.deviceId(activity));
                out.put("flavour", "production");
                out.put("versionCode", 22);

                Session session = SessionHolder.get();
                if (session != null) {
                    out.put("clerk", session.getClerkName());
                    out.put("clerkId", session.getClerkId());
                    out.put("companyId", session.getCompanyId());
                    out.put("companyName", session.getCompanyName());
                    out.put("eventId", session.getEventId());
                    out.put("eventName", session.getEventName());
                    out.put("locationId", session.getLocationId());
                    out.put("locationName", session.getLocationName());
                } else {
                    // Recorded explicitly, so a missing sign-in is visible.
                    out.put("signedIn", false);
                }

                if (!note.isEmpty()) {
                    out.put("note", note);
                }
                return out.toString();
            } catch (JSONException e) {
                // A bug cannot be allowed to cost the request itself.
                return "{\"issue\":\"" + detected.issue.name() + "\",\"noteOnly\":true}";
            }
        }

        /**
         * A queued request gets the saved title and explanatory body. A sent request gets the sent
         * title with the body hidden. Passing false makes the window wrap this smaller layout.
         */
        private void renderSent(boolean queued) {
            View view = LayoutInflater.from(activity).inflate(R.layout.sheet_help_sent, null);
            setContent(view, false);
            ((TextView) view.findViewById(R.id.helpSentTitle))
                    .setText(queued ? R.string.kds_help_saved_title : R.string.kds_help_sent_title);
            TextView body = view.findViewById(R.id.helpSentSub);
            if (queued) {
                body.setText(R.string.kds_help_saved_sub);
            } else {
                body.setVisibility(View.GONE);
            }
            view.findViewById(R.id.helpSentDone).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
        }

        // --- Wording --------------------------------------------------------

        private int headline(HelpPresenter.Detected detected) {
            // Maps the issue to a headline resource. Any issue not listed falls to the
            // nothing-detected text.
            switch (detected.issue) {
                case LINK_DOWN:
                    return R.string.kds_help_link_down;
                case LINK_NOT_REPORTING:
                    return R.string.kds_help_link_unknown;
                case LINK_DEGRADED:
                    return R.string.kds_help_link_degraded;
                case STATION_CLOSED:
                    return R.string.kds_help_station_closed;
                case ORDERS_RUNNING_LONG:
                    return R.string.kds_help_running_long;
                case NO_NEW_ORDERS:
                    return R.string.kds_help_no_new;
                default:
                    return R.string.kds_help_nothing;
            }
        }

        /**
         * When a link was detected, its label is passed as the format argument of the headline
         * string; otherwise the string is used as is.
         */
        private String headlineText(HelpPresenter.Detected detected) {
            int id = headline(detected);
            if (detected.link == null) {
                return activity.getString(id);
            }
            return activity.getString(id, activity.getString(linkLabel(detected.link)));
        }

        private String explain(HelpPresenter.Detected detected, long nowMs) {
            // The three link issues share linkMeaning for the detected link. Running-long is given
            // the oldest open order's elapsed time, formatted. No-new is given the minutes since
            // the last arrival at the same instant.
            switch (detected.issue) {
                case LINK_DOWN:
                case LINK_NOT_REPORTING:
                case LINK_DEGRADED:
                    return activity.getString(linkMeaning(detected.link, nowMs));
                case STATION_CLOSED:
                    return activity.getString(R.string.kds_help_station_closed_sub);
                case ORDERS_RUNNING_LONG:
                    return activity.getString(R.string.kds_help_running_long_sub,
                            QueuePresenter.formatElapsed(AndonWords.oldestOpenMs(store, nowMs)));
                case NO_NEW_ORDERS:
                    return activity.getString(R.string.kds_help_no_new_sub,
                            AndonWords.minutesSinceLastArrival(store, nowMs));
                default:
                    // Nothing detected: said outright rather than left blank.
                    return activity.getString(R.string.kds_help_nothing_sub);
            }
        }

        /** What a link reading means for the venue, not what its state is called. */
        private int linkMeaning(IndicatorStatusTable.Indicator link, long nowMs) {
            // UNKNOWN is checked first for every link. After that, each link picks an OK, WARN or
            // stop string. CLOUD has no warn string, so a WARN reading on CLOUD shows the stop
            // text.
            AndonLevel level = AndonLevel.of(table.getDisplayState(link, nowMs));
            if (level == AndonLevel.UNKNOWN) {
                return R.string.kds_health_unknown;
            }
            switch (link) {
                case WIFI:
                    return level == AndonLevel.OK ? R.string.kds_health_wifi_ok
                            : level == AndonLevel.WARN ? R.string.kds_health_wifi_warn
                            : R.string.kds_health_wifi_stop;
                case LOCAL_NETWORK:
                    return level == AndonLevel.OK ? R.string.kds_health_local_ok
                            : level == AndonLevel.WARN ? R.string.kds_health_local_warn
                            : R.string.kds_health_local_stop;
                case INTERNET:
                    return level == AndonLevel.OK ? R.string.kds_health_internet_ok
                            : level == AndonLevel.WARN ? R.string.kds_health_internet_warn
                            : R.string.kds_health_internet_stop;
                case CLOUD:
                default:
                    return level == AndonLevel.OK ? R.string.kds_health_cloud_ok
                            : R.string.kds_health_cloud_stop;
            }
        }

        /**
         * Short names for each indicator. Any other value falls to the cloud label.
         */
        private int linkLabel(IndicatorStatusTable.Indicator indicator) {
            switch (indicator) {
                case WIFI:
                    return R.string.kds_link_wifi;
                case LOCAL_NETWORK:
                    return R.string.kds_link_local;
                case INTERNET:
                    return R.string.kds_link_internet;
                case CLOUD:
                default:
                    return R.string.kds_link_cloud;
            }
        }

        /**
         * A short state word for each indicator. WIFI has its own three words, CLOUD has two (WARN
         * counts as stop), and the remaining indicators share up, slow and down. UNKNOWN overrides
         * all of them.
         */
        private int linkWord(IndicatorStatusTable.Indicator indicator, long nowMs) {
            AndonLevel level = AndonLevel.of(table.getDisplayState(indicator, nowMs));
            if (level == AndonLevel.UNKNOWN) {
                return R.string.kds_link_unknown_word;
            }
            if (indicator == IndicatorStatusTable.Indicator.WIFI) {
                return level == AndonLevel.OK ? R.string.kds_wifi_ok
                        : level == AndonLevel.WARN ? R.string.kds_wifi_weak
                        : R.string.kds_wifi_none;
            }
            if (indicator == IndicatorStatusTable.Indicator.CLOUD) {
                return level == AndonLevel.OK ? R.string.kds_cloud_ok : R.string.kds_cloud_stop;
            }
            return level == AndonLevel.OK ? R.string.kds_link_up
                    : level == AndonLevel.WARN ? R.string.kds_link_slow
                    : R.string.kds_link_down;
        }

        /**
         * Shared fallback for identity rows when there is no session.
         */
        private String notSelected() {
            return activity.getString(R.string.kds_help_none_selected);
        }

        private void addRow(LinearLayout parent, String label, String value) {
            // Inflated with the parent to get its layout params but not attached, then added
            // explicitly below.
            View row = LayoutInflater.from(activity).inflate(R.layout.item_help_row, parent, false);
            ((TextView) row.findViewById(R.id.helpRowLabel)).setText(label);
            ((TextView) row.findViewById(R.id.helpRowValue)).setText(value);
            parent.addView(row);
        }
    }
}
