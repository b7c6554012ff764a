package com.garbevia.bestring.kds.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.garbevia.bestring.kds.R;
import com.garbevia.bestring.kds.net.NetworkMonitor;
import com.garbevia.bestring.kds.net.VendorApiHolder;
import com.garbevia.bestring.kds.queue.FulfillmentStep;
import com.garbevia.bestring.kds.queue.GuestMessage;
import com.garbevia.bestring.kds.queue.LineItem;
import com.garbevia.bestring.kds.queue.QueueOrder;
import com.garbevia.bestring.kds.queue.QueueStore;
import com.garbevia.bestring.kds.queue.Writes;
import com.garbevia.bestring.kds.signin.SessionHolder;
import com.garbevia.bestring.kds.telemetry.EventAction;
import com.garbevia.bestring.kds.telemetry.KdsLog;
import com.garbevia.bestring.kds.telemetry.Telemetry;

import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Detail — everything about one order on one screen: the pickup code, the guest's name, the
 * full item list with every modifier, its state, how long it has been waiting, its place in
 * line, and the actions that move it along or void it.
 *
 * <p>It is reached from the line to work an open order, and from the recently handed-over
 * orders to look one up. The shell chrome is drawn by {@link Chrome}; the body below it is
 * re-drawn only when what it shows has changed.
 */
public class DetailActivity extends AppCompatActivity {

    public static final String EXTRA_ORDER_ID = "orderId";

    /**
     * Set when this screen is opened on a handed-over order. The order is then fetched in full on
     * open, the screen stays open after the handover, and the facts show who handed it over,
     * when and where.
     */
    public static final String EXTRA_PREVIOUS = "previous";

    /** How often the screen re-renders. */
    private static final long TICK_MS = 1000L;

    private final Handler ticker = new Handler(Looper.getMainLooper());
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            render();
            ticker.postDelayed(this, TICK_MS);
        }
    };

    private String orderId;
    private boolean previous;
    private QueueStore store;
    private DetailPresenter presenter;
    private Chrome chrome;

    /**
     * A key over everything the body paints, folded from the order as it is now. The ticker calls
     * {@link #render} every second; skipping when the key is unchanged leaves an unchanged screen
     * alone.
     */
    private String drawnKey;

    /**
     * The line-item rows' own key. The rows are torn down and re-inflated as a group, so they are
     * only rebuilt when the items themselves change, not on every other change to the order.
     */
    private String drawnItemsKey;

    // The body's own views — the shell owns the top chrome.
    private TextView code;
    private TextView guestName;
    private TextView state;
    private LinearLayout stateRow;
    private TextView position;
    private TextView elapsed;
    private TextView orderedAt;
    private TextView itemCount;
    private LinearLayout items;
    private Button primary;
    private Button secondary;
    private Button voidButton;
    private TextView voidBlocked;

    /** The facts block: the state pill and the labelled facts beneath it. */
    private LinearLayout handover;

    @Override
    protected void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        setContentView(R.layout.activity_detail);

        // Stay up on a counter — nobody is touching the screen for the minutes an order takes.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        this.orderId = getIntent().getStringExtra(EXTRA_ORDER_ID);
        this.previous = getIntent().getBooleanExtra(EXTRA_PREVIOUS, false);

        // fetchHandoverDetail runs before store is assigned. That is fine only because the
        // background thread never touches store; it reads it inside the runOnUiThread block, which
        // runs on the main thread after onCreate has returned. Reading store on the worker thread
        // would race this assignment.
        if (previous) {
            fetchHandoverDetail();
        }
        this.store = QueueActivity.QueueHolder.store();
        this.presenter = new DetailPresenter(NetworkMonitor.table());

        this.code = findViewById(R.id.detailCode);
        this.guestName = findViewById(R.id.detailName);
        this.state = findViewById(R.id.detailState);
        this.position = findViewById(R.id.detailPosition);
        this.elapsed = findViewById(R.id.detailElapsed);
        this.orderedAt = findViewById(R.id.detailOrderedAt);
        this.itemCount = findViewById(R.id.detailItemCount);
        this.items = findViewById(R.id.detailItems);
        this.primary = findViewById(R.id.detailPrimary);
        this.secondary = findViewById(R.id.detailSecondary);
        this.voidButton = findViewById(R.id.detailVoid);
        this.voidBlocked = findViewById(R.id.detailVoidBlocked);
        this.handover = findViewById(R.id.detailHandover);
        this.stateRow = findViewById(R.id.detailStateRow);

        ScrollHint.attach(findViewById(R.id.detailPane), findViewById(R.id.detailMoreBelow));

        this.chrome = new Chrome(this, store);
        // Back returns to the queue behind this screen.
        chrome.showBackToQueue(v -> QueueActivity.returnTo(this));
    }

    @Override
    protected void onResume() {
        super.onResume();
        ticker.post(tick);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stop ticking the moment another screen is in front of this one.
        ticker.removeCallbacks(tick);
    }

    /**
     * On a background thread: fetch the full handed-over order and put it into the store's recent
     * orders, then refresh the screen. On failure the store's own copy is shown as it is.
     */
    private void fetchHandoverDetail() {
        // Capture the id in a final local so the worker thread reads a fixed value, not the field.
        final String id = orderId;
        new Thread(() -> {
            QueueOrder full;
            try {
                full = VendorApiHolder.get(this).handover(id);
            } catch (Exception e) {
                KdsLog.warn("detail", "handover detail for " + id + " failed", e);
                // On any failure nothing is replaced, and the screen keeps showing whatever the
                // store already holds for this id.
                return;
            }
            runOnUiThread(() -> {
                store.replaceRecent(full);
                render();
            });
        }, "KdsHandover").start();
    }

    private QueueOrder currentOrder() {
        return store.find(orderId);
    }

    private void render() {
        long now = System.currentTimeMillis();
        // The chrome is drawn on every tick, before the key check, so it updates even when the
        // body below is skipped.
        chrome.render(now); // the shell's chrome
        QueueOrder order = currentOrder();
        // render also runs from the ticker, so this is where an order dropped from the store by a
        // poll closes the screen.
        if (order == null) {
            // The order is no longer in the store; there is nothing left to show — close.
            KdsLog.info("detail", "order " + orderId + " is no longer in the queue; closing");
            finish();
            return;
        }
        // An order from the line that has now been handed over is done here; a screen opened on a
        // handed-over order stays.
        if (!previous && order.getFulfillmentStatus() == QueueOrder.PICKED_UP) {
            KdsLog.info("detail", "order " + orderId + " was handed over; returning to the queue");
            finish();
            return;
        }
        // Repaint the body only when what it draws has changed.
        String key = renderKey(order, now);
        // The key includes the formatted waiting time. The one-second tick therefore repaints only
        // when that text turns over, not every second.
        if (key.equals(drawnKey)) {
            return;
        }
        drawnKey = key;

        renderFacts(order, now);

        code.setText(order.getPickupCode());
        guestName.setText(order.getGuestName());
        state.setText(stateLabel(order));
        // The detail card's state block shows the status name alone — no station/time row here.
        // Hide the row so the name sits right under the code pill.
        stateRow.setVisibility(View.GONE);
        int itemTotal = DetailPresenter.itemCount(order);
        // Only exactly 1 takes the singular string. Zero and everything else take the plural.
        itemCount.setText(getString(itemTotal == 1 ? R.string.kds_item_count : R.string.kds_item_count_plural, itemTotal));

        renderItems(order);

        renderActions(order, now);
    }

    /**
     * The line-item rows, rebuilt as a group and only when the items have changed: quantity, name
     * and modifiers, with a thin divider between rows but not above the first.
     */
    private void renderItems(QueueOrder order) {
        // The rows are only rebuilt when this narrower key changes. A status change or a tick
        // repaints the rest of the body but leaves the inflated rows in place.
        String itemsKey = itemsKey(order);
        if (itemsKey.equals(drawnItemsKey)) {
            return;
        }
        drawnItemsKey = itemsKey;
        // Clear first so a rebuild never stacks a second set of rows under the old ones.
        items.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(this);
        List<LineItem> lines = order.getItems();
        for (int i = 0; i < lines.size(); i++) {
            LineItem item = lines.get(i);
            View row = inflater.inflate(R.layout.item_detail_line, items, false);
            ((TextView) row.findViewById(R.id.lineQty)).setText(getString(R.string.kds_qty, item.getQuantity()));
            ((TextView) row.findViewById(R.id.lineName)).setText(item.getName());
            TextView lineMods = row.findViewById(R.id.lineModifiers);
            List<String> mods = item.getModifiers();
            // An item with no modifiers has its modifier line hidden, not shown empty.
            if (mods.isEmpty()) {
                lineMods.setVisibility(View.GONE);
            } else {
                lineMods.setVisibility(View.VISIBLE);
                lineMods.setText(join(mods));
            }
            items.addView(row);
            // A divider goes after every row except the last, so n items get n − 1 dividers.
            if (i < lines.size() - 1) {
                // A quiet divider between line items — not above the first one.
                View divider = new View(this);
                divider.setBackgroundColor(ContextCompat.getColor(this, R.color.kds_field));
                items.addView(divider, new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        getResources().getDimensionPixelSize(R.dimen.kds_hairline)));
            }
        }
    }

    /**
     * Everything the body paints, folded into one key: a status change, a code correction, a
     * modifier edit or the elapsed time turning over changes it and the body re-draws.
     */
    private String renderKey(QueueOrder order, long now) {
        String eventZone = VendorApiHolder.get(this).eventTimeZone();
        // Fields are split by U+001F, the ASCII unit separator, so neighbouring values cannot run
        // together. Without it, quantity 1 then "23" and quantity 12 then "3" would give the same
        // key.
        StringBuilder key = new StringBuilder(64)
                .append(order.getOrderId()).append('\u001f')
                .append(order.getFulfillmentStatus()).append('\u001f')
                .append(order.getPickupCode()).append('\u001f')
                .append(order.getGuestName()).append('\u001f')
                .append(stateLabel(order)).append('\u001f')
                .append(DetailPresenter.itemCount(order)).append('\u001f')
                .append(itemsKey(order)).append('\u001f')
                .append(eventZone).append('\u001f')
                .append(order.getPlacedAtMs()).append('\u001f')
                .append(order.getFulfilledAtMs()).append('\u001f')
                .append(order.getDestinationName()).append('\u001f')
                .append(previous).append('\u001f')
                .append(store.getOrders().indexOf(order)).append('\u001f')
                .append(QueuePresenter.formatElapsed(order.elapsedMs(now)));
        // The action buttons and the void block, and the history the handover facts read from.
        key.append('\u001f').append(presenter.primary(order))
           .append('\u001f').append(presenter.secondary(order))
           .append('\u001f').append(presenter.voidBlock(order, now))
           .append('\u001f').append(order.getHistory().size());
        return key.toString();
    }

    /** The items' own key: quantity, name and modifiers of every line. */
    private String itemsKey(QueueOrder order) {
        // Starting from the order id means the key can never match rows drawn for a different
        // order.
        StringBuilder key = new StringBuilder(order.getOrderId());
        List<LineItem> lines = order.getItems();
        for (int i = 0; i < lines.size(); i++) {
            LineItem item = lines.get(i);
            key.append('\u001f').append(item.getQuantity())
                    .append('\u001f').append(item.getName())
                    .append('\u001f').append(join(item.getModifiers()));
        }
        return key.toString();
    }

    private void renderActions(QueueOrder order, long now) {
        DetailPresenter.Advance next = presenter.primary(order);
        DetailPresenter.Advance away = presenter.secondary(order);
        bindAdvance(primary, next, order);
        bindAdvance(secondary, away, order);

        // Only the handover action gets the ready colours. Every other advance keeps the standard
        // large button.
        boolean ready = next == DetailPresenter.Advance.HAND_IT_OVER;
        primary.setBackgroundResource(ready ? R.drawable.bg_button_ready : R.drawable.bg_button_lg);
        primary.setTextColor(ContextCompat.getColor(this,
                ready ? R.color.kds_ready_ink : R.color.kds_paper));

        // Void is disabled while it is blocked, and the note beside it says why.
        DetailPresenter.VoidBlock blocked = presenter.voidBlock(order, now);
        // Void is enabled only when voidBlock returns null. Any block, whatever its kind, dims and
        // disables it.
        voidButton.setEnabled(blocked == null);
        voidButton.setAlpha(blocked == null ? 1f : 0.5f);
        if (blocked == null) {
            voidBlocked.setVisibility(View.GONE);
        } else {
            voidBlocked.setVisibility(View.VISIBLE);
            boolean awayForDelivery = order.getDestinationName() != null
                    && !order.getDestinationName().isEmpty();
            // An unreachable cloud takes priority in the note. Otherwise the note depends on
            // whether the order had a destination: delivered if so, picked up if not.
            voidBlocked.setText(blocked == DetailPresenter.VoidBlock.CLOUD_UNREACHABLE
                    ? R.string.kds_void_blocked_cloud
                    : awayForDelivery ? R.string.kds_void_blocked_delivered
                    : R.string.kds_void_blocked_picked_up);
        }
        voidButton.setOnClickListener(v -> VoidSheet.show(this, order, () -> {
            store.remove(order.getOrderId());
            Telemetry.logger().log(
                    EventAction.ORDER_VOIDED,
                    System.currentTimeMillis(),
                    "{\"orderId\":\"" + order.getOrderId() + "\"}");
            finish();
        }));
    }

    private void bindAdvance(Button button, DetailPresenter.Advance advance, QueueOrder order) {
        // NONE hides the button entirely. This is also why labelFor is never asked for a NONE
        // label.
        if (advance == DetailPresenter.Advance.NONE) {
            button.setVisibility(View.GONE);
            return;
        }
        button.setVisibility(View.VISIBLE);
        button.setText(labelFor(advance, order));
        button.setOnClickListener(v -> {
            if (advance == DetailPresenter.Advance.HAND_IT_OVER) {
                // A handover goes through the pickup screen rather than a direct status change.
                startActivity(new Intent(this, PickupActivity.class)
                        .putExtra(PickupActivity.EXTRA_ORDER_ID, order.getOrderId()));
            } else {
                // statusFor may give a negative status, and advanceTo ignores it.
                advanceTo(order, DetailPresenter.statusFor(advance));
            }
        });
    }

    private void advanceTo(QueueOrder order, int toStatus) {
        if (toStatus < 0) {
            return; // no status to move to
        }
        long now = System.currentTimeMillis();
        long userId = clerkId();
        // Only a strictly higher status goes forward. A move to the current status takes the
        // backward path below.
        if (toStatus > order.getFulfillmentStatus()) {
            // Moving forward: the write goes through the shared tap writer.
            Writes.onWriteThread(() -> Writes.taps(this)
                    .advanceTo(order, toStatus, userId, now));
            return;
        }

        // Moving backwards: apply it locally so the screen moves now, then tell the server; if the
        // server does not take it, the next poll restores the true status.
        store.applyLocalStatusBackwards(order.getOrderId(), toStatus);
        // render runs right after the local change. The status is part of the render key, so the
        // body redraws at once.
        render();
        Writes.onWriteThread(() -> {
            try {
                VendorApiHolder.get(this).advance(order.getOrderId(), toStatus, userId);
            } catch (Exception e) {
                // The server did not take the move back; tell the station rather than only logging.
                KdsLog.warn("detail", "moving " + order.getOrderId() + " back to "
                        + toStatus + " did not reach the server; the next poll will correct it", e);
                runOnUiThread(() -> {
                    // The failure can arrive after the screen has closed. A finishing activity
                    // shows no toast.
                    if (isFinishing()) {
                        return;
                    }
                    Toast.makeText(this,
                            R.string.kds_detail_move_back_refused, Toast.LENGTH_LONG).show();
                });
            }
        });
    }

    /** The signed-in clerk's id, or 0 when it does not read as a number. */
    static long clerkId() {
        try {
            // Any exception, including a missing session or a non-numeric id, gives 0.
            return Long.parseLong(SessionHolder.get().getClerkId());
        } catch (Exception e) {
            return 0;
        }
    }

    private String stateLabel(QueueOrder order) {
        // Any label without its own case reads as not started.
        switch (presenter.stateLabel(order)) {
            case COOKING -> {
                return getString(R.string.kds_state_cooking);
            }
            case READY_FOR_GUEST -> {
                return getString(R.string.kds_state_ready);
            }
            case PICKED_UP -> {
                return getString(R.string.kds_state_picked_up);
            }
            default -> {
                return getString(R.string.kds_state_not_started);
            }
        }
    }

    private String labelFor(DetailPresenter.Advance advance, QueueOrder order) {
        switch (advance) {
            case MARK_READY -> {
                return getString(R.string.kds_mark_ready);
            }
            case START_COOKING -> {
                return getString(R.string.kds_start_cooking);
            }
            case BACK_TO_NEW -> {
                return getString(R.string.kds_back_to_new);
            }
            case BACK_TO_COOKING -> {
                return getString(R.string.kds_back_to_cooking);
            }
            case HAND_IT_OVER -> {
                // A null order gets the plain handover label. Only a non-empty destination
                // switches the label to the delivery wording.
                String destination = order == null ? null : order.getDestinationName();
                int res = (destination == null || destination.isEmpty())
                        ? R.string.kds_hand_it_over : R.string.kds_deliver_it;
                return getString(res);
            }
        }
        // Reached for any advance without a case above, such as NONE, and gives an empty label.
        return "";
    }

    /**
     * Fill the facts block: a state pill and when the order was placed, then either its place in
     * line and waiting time, or — for a handed-over order — when, by whom and at which station it
     * was handed over, and how the guest's text messages went.
     */
    private void renderFacts(QueueOrder order, long now) {
        // The facts block is emptied and rebuilt on every body repaint, so facts never pile up.
        handover.setVisibility(View.VISIBLE);
        handover.removeAllViews();
        // "Delivered" here means only that the destination name is non-empty. Null and "" both
        // count as a counter handover.
        boolean delivered = order.getDestinationName() != null && !order.getDestinationName().isEmpty();
        if (previous) {
            // A filled pill: Delivered when it had a destination, Handed Over otherwise.
            addStateTile(getString(delivered ? R.string.kds_detail_delivered : R.string.kds_detail_handed_over), true);
        } else {
            // An outlined pill with where the order is on the line.
            addStateTile(stateLabel(order), false);
        }
        // Times are shown in the event's time zone.
        String eventZone = VendorApiHolder.get(this).eventTimeZone();
        addFact(getString(R.string.kds_detail_ordered_label), fullDateTime(order.getPlacedAtMs(), eventZone));
        if (!previous) {
            // A work in progress: its place in line and how long it has waited.
            addFact(getString(R.string.kds_detail_in_line_label), DetailPresenter.positionLabel(store.getOrders().indexOf(order)));
            addFact(getString(R.string.kds_detail_waiting_label), QueuePresenter.formatElapsed(order.elapsedMs(now)));
            if (delivered) {
                addFact(getString(R.string.kds_detail_destination_label), order.getDestinationName());
            }
            return;
        }
        // The last step into the handed-over state gives the time, the clerk and the station.
        FulfillmentStep handoff = null;
        // The loop keeps the last step into PICKED_UP. If the history has more than one such step,
        // the latest handover is shown.
        for (FulfillmentStep step : order.getHistory()) {
            if (step.getToStatus() == QueueOrder.PICKED_UP) {
                handoff = step;
            }
        }
        // With no such step, the order's own fulfilled time is used. Zero or less shows as unknown
        // rather than as a date near the epoch.
        long handoffTime = handoff != null ? handoff.getOccurredAtMs() : order.getFulfilledAtMs();
        addFact(getString(delivered ? R.string.kds_detail_delivered_label : R.string.kds_detail_handed_label),
                handoffTime > 0 ? fullDateTime(handoffTime, eventZone) : getString(R.string.kds_detail_unknown));
        addFact(getString(R.string.kds_detail_clerk_label),
                handoff != null && handoff.getClerk() != null ? handoff.getClerk()
                        : getString(R.string.kds_detail_unknown));
        addFact(getString(R.string.kds_detail_station_label),
                handoff != null && handoff.describeStation() != null ? handoff.describeStation()
                        : getString(R.string.kds_detail_unknown));
        if (delivered) {
            addFact(getString(R.string.kds_detail_destination_label), order.getDestinationName());
        }
        // The messaging line reads last of all.
        renderMessagingFact(order);
    }

    /** Fill the messaging line of the facts block. */
    private void renderMessagingFact(QueueOrder order) {
        addMessagingFact(handover, order);
    }

    /**
     * Add an order's guest text messages as a single fact line to a fact layout: how messaging
     * went overall, followed by the kinds of text that were sent.
     */
    static void addMessagingFact(LinearLayout layout, QueueOrder order) {
        Context context = layout.getContext();
        List<GuestMessage> messages = order.getGuestMessages();
        if (messages.isEmpty()) {
            addFact(layout, context.getString(R.string.kds_detail_messaging_label),
                    context.getString(R.string.kds_detail_messaging_none));
            return;
        }
        // The words for the kinds of text that went out, each once, in the order first sent.
        List<String> sent = new ArrayList<>();
        boolean anySent = false;
        boolean anyNoNumber = false;
        boolean anyOptedOut = false;
        boolean anyFailed = false;
        for (GuestMessage message : messages) {
            switch (message.getOutcome()) {
                // Outcome 0 counts as sent, 1 as no number, 2 and 3 as opted out, and 4 as failed.
                // Any other outcome is ignored.
                case 0 -> {
                    String kind = kindWord(context, message.getKind());
                    // A kind is listed once, in the order it was first sent. An unknown kind
                    // (null) is left out of the list but still counts as sent.
                    if (kind != null && !sent.contains(kind)) {
                        sent.add(kind);
                    }
                    anySent = true;
                }
                case 1 -> anyNoNumber = true;
                case 2, 3 -> anyOptedOut = true;
                case 4 -> anyFailed = true;
                default -> {
                }
            }
        }
        // The priority is: sent, then opted out, then no number, then failed. One sent text and
        // one failed text read as on. If every outcome is unrecognised, the line reads none.
        int resId = anySent ? R.string.kds_detail_messaging_on
                : anyOptedOut ? R.string.kds_detail_messaging_off
                : anyNoNumber ? R.string.kds_detail_messaging_no_number
                : anyFailed ? R.string.kds_detail_messaging_failed
                : R.string.kds_detail_messaging_none;
        StringBuilder line = new StringBuilder(context.getString(resId));
        for (String kind : sent) {
            line.append("  ·  ").append(kind);
        }
        addFact(layout, context.getString(R.string.kds_detail_messaging_label), line.toString());
    }

    /** The staff-facing word for a message kind — {@code null} for an unknown kind. */
    private static String kindWord(Context context, int kind) {
        // Only kinds 0, 1 and 2 have a word. Every other kind gives null, and the caller skips it.
        return switch (kind) {
            case 0 -> context.getString(R.string.kds_detail_text_kind_received);
            case 1 -> context.getString(R.string.kds_detail_text_kind_ready);
            case 2 -> context.getString(R.string.kds_detail_text_kind_cancelled);
            default -> null;
        };
    }

    /** A pill-bordered state tile — {@code filled} for a handed-over order, outlined otherwise. */
    private void addStateTile(String text, boolean filled) {
        TextView pill = new TextView(this);
        pill.setText(text);
        pill.setAllCaps(true);
        pill.setGravity(Gravity.CENTER);
        pill.setBackgroundResource(filled ? R.drawable.bg_pill_filled : R.drawable.bg_pill);
        pill.setTextColor(ContextCompat.getColor(this,
                filled ? R.color.kds_paper : R.color.kds_ink));
        pill.setTextSize(TypedValue.COMPLEX_UNIT_SP, 28f);
        pill.setTypeface(pill.getTypeface(), Typeface.BOLD);
        pill.setPadding(24, 0, 24, 0);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                getResources().getDimensionPixelSize(R.dimen.kds_detail_code));
        lp.bottomMargin = getResources().getDimensionPixelSize(R.dimen.kds_sp2);
        handover.addView(pill, lp);
    }

    /** A detail row: a muted label, then the fact, beside an aligned left column. */
    private void addFact(String label, String value) {
        addFact(handover, label, value);
    }

    /** A detail row on a fact layout: a muted label, then the fact, beside an aligned left column. */
    static void addFact(LinearLayout layout, String label, String value) {
        Context context = layout.getContext();
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(LinearLayout.HORIZONTAL);

        TextView labelView = new TextView(context);
        labelView.setText(label);
        labelView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f);
        labelView.setTextColor(ContextCompat.getColor(context, R.color.kds_ink2));
        row.addView(labelView, new LinearLayout.LayoutParams(
                context.getResources().getDimensionPixelSize(R.dimen.kds_detail_label),
                LinearLayout.LayoutParams.WRAP_CONTENT));

        TextView valueView = new TextView(context);
        valueView.setText(value);
        valueView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f);
        valueView.setTypeface(valueView.getTypeface(), Typeface.BOLD);
        valueView.setTextColor(ContextCompat.getColor(context, R.color.kds_ink));
        row.addView(valueView, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        layout.addView(row, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    /** A clock time, lowercase — "7:02 pm". */
    static String clockTime(long millis) {
        // A new formatter is made per call because SimpleDateFormat is not thread-safe and this
        // method is static. It formats in the device's zone, not the event's.
        SimpleDateFormat fmt = new SimpleDateFormat("h:mm a", Locale.US);
        return fmt.format(new Date(millis)).toLowerCase(Locale.US);
    }

    /**
     * The full date, time and zone, e.g. "Sat, Jun 13, 2026 at 9:40 pm Eastern", or "" for no
     * time. The zone is the event's, falling back to the device's.
     */
    static String fullDateTime(long millis, String eventTimeZone) {
        // Zero or a negative time gives "" rather than a formatted epoch.
        if (millis <= 0) {
            return "";
        }
        ZoneId zone = resolveZone(eventTimeZone);
        ZonedDateTime zoned = Instant.ofEpochMilli(millis).atZone(zone);
        String text = DateTimeFormatter
                .ofPattern("EEE, MMM d, yyyy 'at' h:mm a vvvv", Locale.US)
                .format(zoned);
        // The vvvv pattern gives the generic zone name. "9:40 PM Eastern Time" becomes "9:40 pm
        // Eastern". AM and PM are only matched between spaces, which the pattern guarantees before
        // the zone. A zone name that does not end in "Time" is left whole.
        return text.replace(" AM ", " am ").replace(" PM ", " pm ").replaceAll("\\s*Time$", "").trim();
    }

    /**
     * The event's zone by id, falling back to the device zone when no usable id is given. An id
     * that cannot be used is logged.
     */
    private static ZoneId resolveZone(String timeZoneId) {
        if (timeZoneId != null && !timeZoneId.trim().isEmpty()) {
            try {
                // ZoneId.of throws a DateTimeException for a malformed or unknown id. That is a
                // RuntimeException, so the device zone is used after the warning.
                return ZoneId.of(timeZoneId.trim());
            } catch (RuntimeException e) {
                KdsLog.warn("detail",
                        "unusable event timezone: " + timeZoneId);
            }
        }
        return ZoneId.systemDefault();
    }

    /** A separator-joined string — "Plain  ·  Hickory". */
    private static String join(List<String> values) {
        StringBuilder out = new StringBuilder();
        // An empty list gives "". A single value gets no separator.
        for (int i = 0; i < values.size(); i++) {
            if (i > 0) {
                out.append("  ·  ");
            }
            out.append(values.get(i));
        }
        return out.toString();
    }
}
