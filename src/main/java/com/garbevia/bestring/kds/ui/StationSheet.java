/*
 * Shows a modal sheet with the station's details and walks the clerk through closing or reopening
 * it. The sheet goes from summary to confirmation to admin-code entry, and each step swaps new
 * content into one shared Dialog. The code is sent on a background write thread, and the result is
 * posted back to the UI thread, which either stores the new station state and notifies the caller
 * or shows why it failed. A private Controller holds the activity, dialog, store and callback. Its
 * sending flag is shared between submit and the two outcome handlers.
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

import androidx.core.content.ContextCompat;

import com.garbevia.bestring.kds.R;
import com.garbevia.bestring.kds.net.VendorApi;
import com.garbevia.bestring.kds.net.VendorApiHolder;
import com.garbevia.bestring.kds.queue.QueueStore;
import com.garbevia.bestring.kds.queue.Writes;
import com.garbevia.bestring.kds.signin.Session;
import com.garbevia.bestring.kds.signin.SessionHolder;
import com.garbevia.bestring.kds.station.StationHolder;
import com.garbevia.bestring.kds.station.StationState;
import com.garbevia.bestring.kds.telemetry.KdsLog;
import com.garbevia.bestring.kds.ui.andon.AndonStyler;

public class StationSheet {
    /**
     * No instances; everything starts from the static show entry point.
     */
    private StationSheet() { }

    public static void show(Activity activity, QueueStore store, OnChanged onChanged) {
        Dialog dialog = new Dialog(activity);
        // The title bar is removed before any content is set, because each step supplies its own
        // heading inside its layout.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // A tap outside the sheet does not dismiss it, so leaving always goes through the close,
        // cancel or switch-clerk buttons, or a finished change.
        dialog.setCanceledOnTouchOutside(false);
        // The controller is not stored anywhere; the view listeners it installs keep it alive
        // while the dialog is shown.
        new Controller(activity, dialog, store, onChanged).start();
    }

    /** Label for the station's status: open, closed here, or closed by ops. */
    static int statusText(StationState state) {
        // Maps the presenter's status to a label resource; any status other than the two closed
        // cases, including one added later, reads as open.
        switch (StationPresenter.statusLine(state)) {
            case CLOSED_BY_OPS: return R.string.kds_station_state_server;
            case CLOSED_HERE:   return R.string.kds_station_state_local;
            case OPEN:
            default:            return R.string.kds_station_state_open;
        }
    }

    /**
     * Called only after the server accepted a close or reopen and the new state has been stored,
     * never on failure or cancel.
     */
    public interface OnChanged {
        void stationChanged();
    }

    private static final class Controller {

        private final Activity activity;
        private final Dialog dialog;
        private final QueueStore store;
        private final OnChanged onChanged;

        /**
         * True from the moment a code is sent until landed or failed runs. All of these run on the
         * UI thread, so a plain field is enough.
         */
        private boolean sending;

        Controller(Activity activity, Dialog dialog, QueueStore store, OnChanged onChanged) {
            this.activity = activity;
            this.dialog = dialog;
            this.store = store;
            this.onChanged = onChanged;
        }

        void start() {
            // Content is rendered before show so the dialog never appears empty; later steps
            // replace the content of the already-visible dialog.
            renderStation();
            dialog.show();
        }

        private void setContent(View view, int widthRes) {
            dialog.setContentView(view);
            Window window = dialog.getWindow();
            // Without a window the content is still set, but the sheet keeps the default
            // background and size.
            if (window == null) {
                return;
            }
            window.setBackgroundDrawableResource(android.R.color.transparent);
            // The width comes from the given dimension resource, and the height wraps the content,
            // so each step sizes itself.
            window.setLayout(activity.getResources().getDimensionPixelSize(widthRes),
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        private void renderStation() {
            View content = LayoutInflater.from(activity).inflate(R.layout.sheet_station, null);
            setContent(content, R.dimen.kds_sheet_narrow);

            StationState state = StationHolder.get();
            Session session = SessionHolder.get();

            LinearLayout rows = content.findViewById(R.id.stationRows);
            rows.removeAllViews();
            // A missing session shows empty values instead of failing. The clerk line and status
            // row are still added, so the row count stays the same.
            addRow(rows, R.string.kds_station_company, session == null ? "" : session.getCompanyName());
            addRow(rows, R.string.kds_station_event, session == null ? "" : session.getEventName());
            addRow(rows, R.string.kds_station_location, session == null ? "" : session.getLocationName());
            addRow(rows, R.string.kds_station_clerk, clerkLine(session));
            addRow(rows, R.string.kds_station_status, activity.getString(statusText(state)));
            // Counts every order in the store, whatever its state.
            addRow(rows, R.string.kds_station_open_orders,
                    String.valueOf(store.getOrders().size()));

            content.findViewById(R.id.stationClose).setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });

            Button action = content.findViewById(R.id.stationAction);
            TextView lockNote = content.findViewById(R.id.stationLockNote);

            StationPresenter.Action verdict = StationPresenter.action(state);
            // Captured as final so the click listener can pass it on. It is true only for CLOSE,
            // so both OPEN and OPEN_BLOCKED lead to the reopen flow.
            final boolean closing = (verdict == StationPresenter.Action.CLOSE);

            switch (verdict) {
                case CLOSE:
                    action.setText(R.string.kds_station_close);
                    action.setBackgroundResource(R.drawable.bg_button_danger);
                    action.setTextColor(color(R.color.kds_alert_text));
                    action.setEnabled(true);
                    action.setAlpha(1f);
                    lockNote.setVisibility(View.GONE);
                    break;
                case OPEN:
                    action.setText(R.string.kds_station_reopen);
                    action.setBackgroundResource(R.drawable.bg_button_ink);
                    action.setTextColor(color(R.color.kds_paper));
                    action.setEnabled(true);
                    action.setAlpha(1f);
                    lockNote.setVisibility(View.GONE);
                    break;
                // OPEN_BLOCKED and any unlisted verdict show a disabled reopen button and the lock note.
                case OPEN_BLOCKED:
                default:
                    action.setText(R.string.kds_station_reopen);
                    action.setBackgroundResource(R.drawable.bg_button_ink);
                    action.setTextColor(color(R.color.kds_paper));
                    action.setEnabled(false);
                    action.setAlpha(0.4f);
                    lockNote.setVisibility(View.VISIBLE);
                    break;
            }

            // The listener is attached for every verdict. In the OPEN_BLOCKED case the disabled button
            // never fires it.
            action.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    renderAsk(closing);
                }
            });

            content.findViewById(R.id.stationSwitchClerk).setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The sheet is dismissed before signing out, so it does not stay over
                            // the sign-in flow.
                            dialog.dismiss();
                            AppMenuSheet.signOutClerk(activity);
                        }
                    });
        }

        /**
         * Returns the plain clerk name. For an admin, the name is passed as the format argument to
         * the admin-suffix string.
         */
        private String clerkLine(Session session) {
            if (session == null) {
                return "";
            }
            if (session.isAdmin()) {
                return activity.getString(R.string.kds_station_admin_suffix, session.getClerkName());
            }
            return session.getClerkName();
        }

        /**
         * Each call adds two children to the container, a row and a hairline. The six rows in
         * renderStation therefore leave twelve children.
         */
        private void addRow(LinearLayout rows, int labelRes, String value) {
            View row = LayoutInflater.from(activity).inflate(R.layout.item_station_row, rows, false);
            ((TextView) row.findViewById(R.id.stationRowLabel)).setText(labelRes);
            ((TextView) row.findViewById(R.id.stationRowValue)).setText(value);
            rows.addView(row);

            /* A hairline under every row. */
            View hairline = new View(activity);
            hairline.setBackgroundColor(color(R.color.kds_field));
            // The hairline's height comes from the kds_hairline dimension, and it spans the full
            // row width.
            rows.addView(hairline, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    activity.getResources().getDimensionPixelSize(R.dimen.kds_hairline)));
        }

        private void renderAsk(final boolean closing) {
            View content = LayoutInflater.from(activity).inflate(R.layout.sheet_station_ask, null);
            setContent(content, R.dimen.kds_sheet_narrow);

            ((TextView) content.findViewById(R.id.askTitle))
                    .setText(closing ? R.string.kds_station_close_title : R.string.kds_station_open_title);
            ((TextView) content.findViewById(R.id.askBody))
                    .setText(closing ? R.string.kds_station_close_body : R.string.kds_station_open_body);

            /* All open orders, not just delivered ones. */
            int open = store.getOrders().size();
            View warn = content.findViewById(R.id.askWarn);
            // Whether to warn depends on the current station state and the full open-order count
            // from above.
            if (StationPresenter.warnsAboutOpenOrders(StationHolder.get(), open)) {
                warn.setVisibility(View.VISIBLE);
                warn.setBackground(new AndonStyler(activity).background(AndonLevel.STOP, AndonStyler.PITCH_PANEL_DP));

                ((TextView) content.findViewById(R.id.askWarnHead)).setText(
                        activity.getResources().getQuantityString(R.plurals.kds_station_still_open,
                                open, open));
                ((TextView) content.findViewById(R.id.askWarnSub)).setText(
                        store.everyOpenOrderIsDelivered()
                                ? R.string.kds_station_still_open_sub_delivery
                                : R.string.kds_station_still_open_sub);
            } else {
                warn.setVisibility(View.GONE);
            }

            Button confirm = content.findViewById(R.id.askConfirm);
            // The confirm button matches the action. Closing uses the danger fill with alert ink,
            // and opening uses the ink background with paper text.
            confirm.setText(closing ? R.string.kds_station_close_confirm
                    : R.string.kds_station_open_confirm);
            confirm.setBackgroundResource(closing
                    ? R.drawable.bg_button_danger_fill : R.drawable.bg_button_ink);
            confirm.setTextColor(color(closing ? R.color.kds_alert_ink : R.color.kds_paper));

            final TextView message = content.findViewById(R.id.askMessage);
            confirm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    renderApprove(closing);
                }
            });
            content.findViewById(R.id.askCancel).setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            renderStation();
                        }
                    });

            message.setText("");
        }

        /**
         * Reuses the void approval layout and only changes its subtitle for the station case.
         */
        private void renderApprove(final boolean closing) {
            View content = LayoutInflater.from(activity).inflate(R.layout.sheet_void_approve, null);
            setContent(content, R.dimen.kds_sheet_narrow);

            ((TextView) content.findViewById(R.id.approveSub))
                    .setText(R.string.kds_station_approve_sub);

            final EditText code = content.findViewById(R.id.approveCode);
            final TextView message = content.findViewById(R.id.approveMessage);
            final Button go = content.findViewById(R.id.approveGo);

            go.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Both the Go button and the keyboard action trim the entry before submitting,
                    // so " 1234 " is sent as "1234".
                    submit(closing, code.getText().toString().trim(), message, go);
                }
            });
            code.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    submit(closing, code.getText().toString().trim(), message, go);
                    // Returning true consumes every editor action, whatever its id, so the
                    // keyboard does not run its own default.
                    return true;
                }
            });

            content.findViewById(R.id.approveCancel).setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Going back returns to the confirmation step for the same direction,
                            // and any typed code is dropped.
                            renderAsk(closing);
                        }
                    });
        }

        private void submit(final boolean closing, String adminCode, final TextView message,
                            final Button go) {
            // Ignores a second submit while a request is in flight, for example a Go tap right
            // after the keyboard action.
            if (sending) {
                return;
            }
            // An empty code shows the refused message without contacting the server, and nothing
            // is locked.
            if (adminCode.isEmpty()) {
                message.setText(R.string.kds_station_refused);
                return;
            }
            // The flag is set and Go is disabled and dimmed before the work is queued, so taps in
            // between are ignored.
            sending = true;
            go.setEnabled(false);
            go.setAlpha(0.5f);

            message.setTextColor(color(R.color.kds_ink2));
            message.setText(R.string.kds_void_sending);

            // The clerk id is read here on the UI thread, before the work moves to the write
            // thread.
            final long clerkId = DetailActivity.clerkId();

            KdsLog.info("station", closing ? "shutting the station down" : "opening the station");
            // The server call runs off the UI thread. Both outcomes are posted back, so landed and
            // failed always touch views on the UI thread.
            Writes.onWriteThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Asks the server to close or reopen the station using the admin code and
                        // clerk id, and gets back the resulting station state.
                        final StationState after = VendorApiHolder.get(activity)
                                .setStation(closing, adminCode, clerkId);
                        post(new Runnable() {
                            @Override
                            public void run() {
                                landed(after);
                            }
                        });
                    } catch (final Exception e) {
                        // Any exception, including network errors, is routed to failed, which
                        // tells the clerk which kind it was.
                        post(new Runnable() {
                            @Override
                            public void run() {
                                failed(e, message, go);
                            }
                        });
                    }
                }
            });
        }

        /**
         * Clears the flag, stores the server's state globally and closes the sheet before the
         * callback runs, so the caller can redraw from the new state.
         */
        private void landed(StationState after) {
            sending = false;
            StationHolder.set(after);
            KdsLog.info("station", "now " + after.getStatus());
            dialog.dismiss();
            if (onChanged != null) {
                onChanged.stationChanged();
            }
        }

        /**
         * Re-enables Go at full opacity so the clerk can retry. The message turns to alert color,
         * and text chosen by exception type separates a refused code, a server-side lock and
         * anything else.
         */
        private void failed(Exception e, TextView message, Button go) {
            sending = false;
            go.setEnabled(true);
            go.setAlpha(1f);
            message.setTextColor(color(R.color.kds_alert_text));

            if (e instanceof VendorApi.StationRefused) {
                message.setText(R.string.kds_station_refused);
            } else if (e instanceof VendorApi.StationServerClosed) {
                message.setText(R.string.kds_station_server_locked);
            } else {
                message.setText(R.string.kds_station_unreachable);
            }
            KdsLog.warn("station", "the change did not take", e);
        }

        private void post(Runnable runnable) {
            // runOnUiThread runs the runnable at once when already on the UI thread, and otherwise
            // queues it.
            activity.runOnUiThread(runnable);
        }

        private int color(int res) {
            // Resolves the color against the activity so the current theme's resources are used.
            return ContextCompat.getColor(activity, res);
        }
    }
}
