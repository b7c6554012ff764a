/*
 * Drives a multi-screen void dialog for one queued order: a pick screen listing the order's lines
 * with a two-column grid of reasons, a whole-order confirmation, an admin-code entry, and a result
 * screen. The current stage and chosen reason live in a VoidPresenter, and every transition sets
 * the stage and calls render, which rebuilds the dialog's whole content from that state.
 * Submitting runs the vendor void call on a background thread and posts the outcome or failure
 * back to the UI thread, while a sending flag blocks overlapping submissions. The OnVoided
 * callback fires only for a REQUESTED outcome, on the close tap or after an automatic dwell.
 */
package com.garbevia.bestring.kds.ui;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.garbevia.bestring.kds.R;
import com.garbevia.bestring.kds.net.VendorApi;
import com.garbevia.bestring.kds.net.VendorApiHolder;
import com.garbevia.bestring.kds.queue.LineItem;
import com.garbevia.bestring.kds.queue.QueueOrder;
import com.garbevia.bestring.kds.signin.Session;
import com.garbevia.bestring.kds.signin.SessionHolder;
import com.garbevia.bestring.kds.telemetry.KdsLog;

import java.util.List;

/**
 * The order-void flow: choose what to cancel → confirm (whole order) → admin approval →
 * result. Built as a dialog.
 */
public class VoidSheet {

    /** How long a successful result stays up before the sheet closes itself. */
    private static final long SUCCESS_DWELL_MS = 2_600;

    /** Told once an order has left the queue. */
    public interface OnVoided {
        void voided();
    }

    /**
     * Only the static show entry point is meant to be used; the class holds no state of its own.
     */
    private VoidSheet() {}

    /**
     * Builds a fresh titleless dialog and Controller per call, so nothing carries over between
     * voids; tapping outside does not dismiss it, though the back key still can under Dialog's
     * default cancelable setting.
     */
    public static void show(Activity activity, QueueOrder order, OnVoided onVoided) {
        Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(false);
        new Controller(activity, dialog, order, onVoided).start();
    }

    /**
     * Owns one dialog for its lifetime; all its fields and views are touched only on the main
     * thread, because background work returns through runOnUiThread.
     */
    private static final class Controller {

        private final Activity activity;
        private final Dialog dialog;
        private final VoidPresenter presenter;
        private final OnVoided onVoided;
        /**
         * Bound to the main looper so the delayed auto-close runs on the UI thread no matter which
         * thread schedules it.
         */
        private final Handler main = new Handler(Looper.getMainLooper());

        /** First wins, so a double tap cannot send two cancellations. */
        private boolean sending;

        /**
         * Creates the presenter here, so the stage and reason start from whatever VoidPresenter's
         * constructor sets for this order.
         */
        Controller(Activity activity, Dialog dialog, QueueOrder order, OnVoided onVoided) {
            this.activity = activity;
            this.dialog = dialog;
            this.presenter = new VoidPresenter(order);
            this.onVoided = onVoided;
        }

        void start() {
            KdsLog.info("void", "opened for " + presenter.getOrder().getPickupCode());
            // Content is set before show so the dialog opens already laid out for the presenter's
            // initial stage.
            render();
            dialog.show();
        }

        private void render() {
            // Any stage other than CONFIRM or APPROVE, PICK included, falls to the pick screen.
            switch (presenter.getStage()) {
                case CONFIRM:
                    renderConfirm();
                    break;
                case APPROVE:
                    renderApprove();
                    break;
                default:
                    renderPick();
                    break;
            }
        }

        /**
         * Called on every render, replacing the previous screen's view and re-sizing the window
         * because each screen uses its own width and the pick screen a fixed height.
         */
        private void setContent(View view, int widthRes, boolean tall) {
            dialog.setContentView(view);
            Window window = dialog.getWindow();
            // getWindow can return null, in which case the content is still set but keeps the
            // default background and size.
            if (window == null) {
                return;
            }
            // A transparent window background lets each layout's own drawable define the sheet's
            // visible shape.
            window.setBackgroundDrawableResource(android.R.color.transparent);
            int width = activity.getResources().getDimensionPixelSize(widthRes);
            // Tall screens get a fixed height so the scrolling line list does not stretch the
            // sheet; others wrap their content.
            int height = tall
                    ? activity.getResources().getDimensionPixelSize(R.dimen.kds_void_sheet_height)
                    : ViewGroup.LayoutParams.WRAP_CONTENT;
            window.setLayout(width, height);
        }

        // ---- choose what to void -----------------------------------------------

        private void renderPick() {
            View view = LayoutInflater.from(activity).inflate(R.layout.sheet_void, null);
            // The pick screen is the only tall one, sized by the wide sheet dimension.
            setContent(view, R.dimen.kds_sheet_width, true);

            QueueOrder order = presenter.getOrder();
            ((TextView) view.findViewById(R.id.voidTitle)).setText(
                    activity.getString(R.string.kds_void_title, order.getPickupCode(), order.getGuestName()));

            // Both close controls share the cancel behaviour: dismiss only, with no OnVoided call.
            view.findViewById(R.id.voidClose).setOnClickListener(cancel());
            view.findViewById(R.id.voidCancel).setOnClickListener(cancel());

            // Each of these clears its container first, so re-rendering after a reason tap never
            // duplicates rows.
            renderWholeRow(view.findViewById(R.id.voidWholeRow));
            renderLines(view.findViewById(R.id.voidLines));
            renderReasons(view.findViewById(R.id.voidReasons));

            TextView message = view.findViewById(R.id.voidMessage);
            Button next = view.findViewById(R.id.voidContinue);
            // Readiness is decided by the presenter; until it reports ready, the message asks for
            // a reason and Continue stays disabled and dimmed to 0.4.
            boolean ready = presenter.isReady();
            message.setText(ready ? R.string.kds_void_all : R.string.kds_void_need_reason);
            message.setTextColor(color(R.color.kds_ink2));
            next.setEnabled(ready);
            next.setAlpha(ready ? 1f : 0.4f);
            next.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only the stage changes here; the chosen reason stays in the presenter, so
                    // returning from the confirm screen keeps the selection.
                    presenter.setStage(VoidPresenter.Stage.CONFIRM);
                    render();
                }
            });
        }

        /**
         * A single non-interactive row stating that the whole order is voided; its checkbox is
         * hidden and no listener is attached.
         */
        private void renderWholeRow(FrameLayout slot) {
            slot.removeAllViews();
            View row = LayoutInflater.from(activity).inflate(R.layout.item_void_row, slot, false);
            row.setBackgroundResource(R.drawable.bg_void_row_all);
            row.findViewById(R.id.voidRowBox).setVisibility(View.GONE);
            ((TextView) row.findViewById(R.id.voidRowName)).setText(R.string.kds_void_whole);
            TextView sub = row.findViewById(R.id.voidRowSub);
            sub.setVisibility(View.VISIBLE);
            sub.setText(R.string.kds_void_whole_sub);
            slot.addView(row);
        }

        /**
         * Lines are listed for display only: the checkbox is hidden and rows get no click handler,
         * so nothing here changes which lines are sent.
         */
        private void renderLines(LinearLayout container) {
            container.removeAllViews();
            LayoutInflater inflater = LayoutInflater.from(activity);
            for (final LineItem line : presenter.getOrder().getItems()) {
                View row = inflater.inflate(R.layout.item_void_row, container, false);
                row.setBackgroundResource(R.drawable.bg_void_row);

                row.findViewById(R.id.voidRowBox).setVisibility(View.GONE);
                ((TextView) row.findViewById(R.id.voidRowName)).setText(
                        activity.getString(R.string.kds_void_line, line.getQuantity(), line.getName()));
                TextView sub = row.findViewById(R.id.voidRowSub);
                // The subtitle is hidden for lines with no modifiers so plain items take a single
                // text line.
                if (line.getModifiers().isEmpty()) {
                    sub.setVisibility(View.GONE);
                } else {
                    sub.setVisibility(View.VISIBLE);
                    sub.setText(joinModifiers(line.getModifiers()));
                }

                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                // Only rows after the first get a top gap; because the container was just cleared,
                // the first line added sees zero children and gets none.
                if (container.getChildCount() > 0) {
                    params.topMargin = dimen(R.dimen.kds_sp1);
                }
                container.addView(row, params);
            }
        }

        /**
         * Joins with a comma and space and no trailing separator, e.g. [no onion, extra cheese]
         * gives "no onion, extra cheese"; an empty list gives an empty string.
         */
        private static String joinModifiers(List<String> modifiers) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < modifiers.size(); i++) {
                if (i > 0) {
                    sb.append(", ");
                }
                sb.append(modifiers.get(i));
            }
            return sb.toString();
        }

        /**
         * Lays the reason values out in order, two per row; for i=0 a new row starts with no top
         * margin, i=1 joins it with a left gap, and i=2 starts a second row with a top margin.
         */
        private void renderReasons(LinearLayout container) {
            container.removeAllViews();
            VoidPresenter.Reason[] reasons = VoidPresenter.Reason.values();
            LinearLayout row = null;
            for (int i = 0; i < reasons.length; i++) {
                int col = i % 2;
                // Even indexes open a new row, so row is always set before addView below; an odd
                // number of reasons leaves a last row with a single button.
                if (col == 0) {
                    row = new LinearLayout(activity);
                    row.setOrientation(LinearLayout.HORIZONTAL);
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    if (i > 0) {
                        params.topMargin = dimen(R.dimen.kds_sp1);
                    }
                    container.addView(row, params);
                }
                row.addView(reasonButton(reasons[i], col > 0));
            }
        }

        /**
         * Highlights the button matching the presenter's current reason; with no reason chosen
         * yet, none are highlighted.
         */
        private View reasonButton(final VoidPresenter.Reason reason, boolean withGap) {
            boolean selected = presenter.getReason() == reason;

            TextView button = new TextView(activity);
            button.setBackgroundResource(selected
                    ? R.drawable.bg_reason_selected
                    : R.drawable.bg_reason);
            button.setGravity(Gravity.CENTER);
            button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 24f);
            button.setTypeface(button.getTypeface(), Typeface.BOLD);
            button.setTextColor(color(selected ? R.color.kds_paper : R.color.kds_ink));
            button.setText(labelFor(reason));
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Selecting re-renders the whole pick screen, which is how the highlight moves
                    // and Continue becomes enabled.
                    presenter.setReason(reason);
                    render();
                }
            });

            // Zero width with weight 1 makes buttons in a row share its width equally, and a lone
            // button fills its row.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    0, dimen(R.dimen.kds_reason_height), 1f);
            if (withGap) {
                params.leftMargin = dimen(R.dimen.kds_sp1);
            }
            button.setLayoutParams(params);
            return button;
        }

        // ---- confirm -----------------------------------------------------------

        private void renderConfirm() {
            // The confirmation wording is fixed to the whole-order case, regardless of what
            // presenter.lines returns.
            View view = LayoutInflater.from(activity).inflate(R.layout.sheet_void_confirm, null);
            setContent(view, R.dimen.kds_sheet_narrow, false);

            QueueOrder order = presenter.getOrder();
            ((TextView) view.findViewById(R.id.confirmTitle))
                    .setText(R.string.kds_void_confirm_whole);
            ((TextView) view.findViewById(R.id.confirmSub)).setText(
                    activity.getString(R.string.kds_dot_sep, order.getPickupCode(), order.getGuestName()));
            ((TextView) view.findViewById(R.id.confirmWarning)).setText(R.string.kds_void_warn_whole);

            LinearLayout lines = view.findViewById(R.id.confirmLines);
            // Lists what the presenter reports as being voided, one bold line each, using the same
            // quantity-and-name format as the pick screen.
            for (LineItem line : presenter.lines()) {
                TextView text = new TextView(activity);
                text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 26f);
                text.setTypeface(text.getTypeface(), Typeface.BOLD);
                text.setTextColor(color(R.color.kds_ink));
                text.setText(activity.getString(R.string.kds_void_line, line.getQuantity(), line.getName()));
                lines.addView(text);
            }

            // With no signed-in session the clerk part is left blank rather than failing; labelFor
            // likewise yields an empty string when no reason is set.
            Session clerk = SessionHolder.get();
            TextView recorded = view.findViewById(R.id.confirmRecorded);
            recorded.setText(activity.getString(R.string.kds_void_recorded_under,
                    labelFor(presenter.getReason()), clerk == null ? "" : clerk.getClerkName()));

            Button yes = view.findViewById(R.id.confirmDo);
            yes.setText(R.string.kds_void_confirm_whole);
            yes.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Confirming moves on to admin approval; nothing is sent to the vendor yet.
                    presenter.setStage(VoidPresenter.Stage.APPROVE);
                    render();
                }
            });

            view.findViewById(R.id.confirmCancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Going back keeps the presenter's reason, so the pick screen shows it still
                    // selected.
                    presenter.setStage(VoidPresenter.Stage.PICK);
                    render();
                }
            });
        }

        // ---- admin approval -----------------------------------------------------

        private void renderApprove() {
            // Each entry into this stage builds a new, empty code field and message, so a previous
            // attempt's text does not survive going back and forth.
            View view = LayoutInflater.from(activity).inflate(R.layout.sheet_void_approve, null);
            setContent(view, R.dimen.kds_sheet_narrow, false);

            final EditText code = view.findViewById(R.id.approveCode);
            final TextView message = view.findViewById(R.id.approveMessage);
            final Button go = view.findViewById(R.id.approveGo);

            go.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The code is trimmed, so a code made only of spaces counts as empty.
                    submit(code.getText().toString().trim(), message, go);
                }
            });
            // The keyboard action submits the same way as the button and returns true to consume
            // the event; both go through the sending guard.
            code.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    submit(code.getText().toString().trim(), message, go);
                    return true;
                }
            });

            view.findViewById(R.id.approveCancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Backing out goes to the confirm screen, not the pick screen.
                    presenter.setStage(VoidPresenter.Stage.CONFIRM);
                    render();
                }
            });
        }

        /**
         * Runs on the main thread; the sending flag stops a second tap or editor action from
         * starting another call while one is in flight.
         */
        private void submit(String adminCode, TextView message, Button go) {
            if (sending) {
                return;
            }
            // An empty code is rejected locally with the refused message, without contacting the
            // vendor or locking the button.
            if (adminCode.isEmpty()) {
                message.setText(R.string.kds_void_refused);
                return;
            }
            // The flag and disabled button are set before the thread starts, so a tap arriving
            // immediately after is ignored.
            sending = true;
            go.setEnabled(false);
            go.setAlpha(0.5f);
            message.setTextColor(color(R.color.kds_ink2));
            message.setText(R.string.kds_void_sending);

            final QueueOrder order = presenter.getOrder();
            // The ids and order are captured on the main thread and passed to the worker, which
            // then does not read presenter state itself.
            final List<Long> ids = presenter.idsToSend();
            // An empty id list is logged as a whole-order void, otherwise as a count of lines.
            KdsLog.info("void", "sending " + order.getPickupCode()
                    + (ids.isEmpty() ? " whole order" : (" " + ids.size() + " line(s)"))
                    + ", reason " + presenter.getReason());

            // The vendor call blocks, so it runs off the UI thread; both results are posted back
            // because views may only be touched on the main thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        final VendorApi.VoidOutcome outcome = VendorApiHolder.get(activity)
                                .voidOrder(order.getOrderId(), adminCode, ids);
                        post(new Runnable() {
                            @Override
                            public void run() {
                                renderResult(outcome);
                            }
                        });
                    } catch (final Exception e) {
                        post(new Runnable() {
                            @Override
                            public void run() {
                                failed(e, message, go);
                            }
                        });
                    }
                }
            }, "KdsVoid").start();
        }

        /**
         * Clears the sending flag and re-enables the button so the admin can retry, then maps
         * known vendor exception types to specific messages in alert colour.
         */
        private void failed(Exception e, TextView message, Button go) {
            sending = false;
            go.setEnabled(true);
            go.setAlpha(1f);
            message.setTextColor(color(R.color.kds_alert_text));
            if (e instanceof VendorApi.VoidRefused) {
                message.setText(R.string.kds_void_refused);
            } else if (e instanceof VendorApi.VoidNotConfigured) {
                message.setText(R.string.kds_void_not_configured);
            } else if (e instanceof VendorApi.VoidItemsUnsupported) {
                message.setText(R.string.kds_void_items_unavailable);
            } else {
                message.setText(R.string.kds_void_unreachable);
            }
            KdsLog.warn("void", "not carried out for " + presenter.getOrder().getPickupCode(), e);
        }

        // ---- result -------------------------------------------------------------

        private void renderResult(VendorApi.VoidOutcome outcome) {
            // The flag is cleared, but the approval screen is replaced, so a result ends
            // submission for this dialog.
            sending = false;
            View view = LayoutInflater.from(activity).inflate(R.layout.sheet_void_result, null);
            setContent(view, R.dimen.kds_sheet_narrow, false);

            TextView title = view.findViewById(R.id.resultTitle);
            TextView sub = view.findViewById(R.id.resultMessage);
            Button close = view.findViewById(R.id.resultClose);

            // REQUESTED and REJECTED get their own texts; any other outcome is shown as pending.
            switch (outcome) {
                case REQUESTED:
                    title.setText(R.string.kds_void_confirm_whole);
                    sub.setText(R.string.kds_void_requested);
                    break;
                case REJECTED:
                    title.setText(R.string.kds_void_rejected_title);
                    sub.setText(R.string.kds_void_rejected);
                    break;
                default:
                    title.setText(R.string.kds_void_pending_title);
                    sub.setText(R.string.kds_void_pending);
                    break;
            }

            // Only REQUESTED counts as the order leaving the queue; rejected and pending results
            // just close without telling the caller.
            final boolean leftTheQueue = outcome == VendorApi.VoidOutcome.REQUESTED;
            close.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish(leftTheQueue);
                }
            });
            if (leftTheQueue) {
                // A successful void closes itself, so the operator need not dismiss it.
                main.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // If the operator already closed the sheet, the dialog is no longer
                        // showing, so the delayed run skips finish and OnVoided is not called a
                        // second time.
                        if (dialog.isShowing()) {
                            finish(true);
                        }
                    }
                }, SUCCESS_DWELL_MS);
            }
        }

        /**
         * Dismisses first, then notifies; the callback is optional and may be null.
         */
        private void finish(boolean leftQueue) {
            dialog.dismiss();
            if (leftQueue && onVoided != null) {
                onVoided.voided();
            }
        }

        // ---- helpers ------------------------------------------------------------

        private View.OnClickListener cancel() {
            return new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    KdsLog.info("void", "cancelled for " + presenter.getOrder().getPickupCode());
                    dialog.dismiss();
                }
            };
        }

        /**
         * Null means no reason chosen yet and gives an empty label; any value not matched by the
         * cases below falls to the never-came label.
         */
        private String labelFor(VoidPresenter.Reason reason) {
            if (reason == null) {
                return "";
            }
            switch (reason) {
                case OUT_OF_THIS_ITEM:
                    return activity.getString(R.string.kds_reason_out_of_item);
                case MADE_IN_ERROR:
                    return activity.getString(R.string.kds_reason_made_in_error);
                case GUEST_CHANGED_THEIR_MIND:
                    return activity.getString(R.string.kds_reason_changed_mind);
                default:
                    return activity.getString(R.string.kds_reason_never_came);
            }
        }

        /**
         * Routes background results to the activity's UI thread.
         */
        private void post(Runnable task) {
            activity.runOnUiThread(task);
        }

        /**
         * Resolves a colour resource through ContextCompat so it works across API levels and
         * themes.
         */
        private int color(int res) {
            return ContextCompat.getColor(activity, res);
        }

        /**
         * Converts a dimension resource to whole pixels for layout params and margins.
         */
        private int dimen(int res) {
            return activity.getResources().getDimensionPixelSize(res);
        }
    }
}
