/*
 * Shows one queued order for hand-off, looked up by the id passed in the intent, and lets the
 * clerk confirm it as picked up. The order is re-read from the shared QueueStore whenever the
 * screen renders or hands over; if the order is gone, the screen returns to the queue. The
 * withoutCode flag switches the same views between the normal code check and a no-code
 * confirmation that names the signed-in clerk. While resumed, a main-thread ticker redraws the
 * chrome every second. Confirming schedules markPickedUp on the write thread and returns to the
 * queue at once.
 */
package com.garbevia.bestring.kds.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.garbevia.bestring.kds.R;
import com.garbevia.bestring.kds.net.VendorApiHolder;
import com.garbevia.bestring.kds.queue.LineItem;
import com.garbevia.bestring.kds.queue.QueueOrder;
import com.garbevia.bestring.kds.queue.QueueStore;
import com.garbevia.bestring.kds.queue.Writes;
import com.garbevia.bestring.kds.signin.Session;
import com.garbevia.bestring.kds.signin.SessionHolder;
import com.garbevia.bestring.kds.telemetry.KdsLog;

import java.util.Iterator;
import java.util.List;

/**
 * The pickup screen: shows an order's pickup code, guest and items, and
 * marks the order picked up, with or without the code.
 */
public class PickupActivity extends AppCompatActivity {

    /** Intent extra carrying the id of the order to show. */
    public static final String EXTRA_ORDER_ID = "orderId";

    /**
     * Period of the chrome refresh while the screen is resumed.
     */
    private static final long TICK_MS = 1000L;

    /**
     * Bound to the main looper, so the tick touches views on the UI thread.
     */
    private final Handler ticker = new Handler(Looper.getMainLooper());
    /**
     * Reschedules itself after each run. Only the chrome is refreshed; the waiting time in the
     * facts is set by render and does not advance on ticks.
     */
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            chrome.render(System.currentTimeMillis());
            ticker.postDelayed(this, TICK_MS);
        }
    };

    private QueueStore store;
    private String orderId;
    private Chrome chrome;

    private TextView code;
    private TextView ask;
    private TextView destination;
    private TextView warning;
    private TextView guestName;
    private TextView itemCount;
    private LinearLayout facts;
    private LinearLayout items;
    private Button confirm;
    private Button noCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pickup);

        // Keep the screen on while this is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // If the extra is absent, orderId is null. String.equals(null) is false, so render then
        // finds no order and returns to the queue.
        orderId = getIntent().getStringExtra(EXTRA_ORDER_ID);
        // The same store instance that QueueActivity holds, so removals there are seen here on the
        // next lookup.
        store = QueueActivity.QueueHolder.store();

        code = findViewById(R.id.pickupCode);
        ask = findViewById(R.id.pickupAsk);
        guestName = findViewById(R.id.pickupName);
        destination = findViewById(R.id.pickupDestination);
        facts = findViewById(R.id.pickupFacts);
        // Shows a cue while the pane has more content below.
        ScrollHint.attach(findViewById(R.id.pickupPane), findViewById(R.id.pickupMoreBelow));
        items = findViewById(R.id.pickupItems);
        itemCount = findViewById(R.id.pickupItemCount);
        warning = findViewById(R.id.pickupWarning);
        confirm = findViewById(R.id.pickupConfirm);
        noCode = findViewById(R.id.pickupNoCode);
        // Declared further down with the other no-code state.
        buttonGap = findViewById(R.id.pickupButtonGap);

        // The back button in the chrome returns to the queue without marking anything.
        chrome = new Chrome(this, store);
        chrome.showBackToQueue(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                QueueActivity.returnTo(PickupActivity.this);
            }
        });

        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handOver();
            }
        });

        noCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleNoCode();
            }
        });

        // Runs once here. After that, render runs again only from toggleNoCode.
        render();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Posted with no delay, so the chrome renders immediately and then every TICK_MS.
        ticker.post(tick);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Removing the pending tick ends the self-posting loop until the next onResume.
        ticker.removeCallbacks(tick);
    }

    // --- Rendering -----------------------------------------------------------

    private QueueOrder currentOrder() {
        // Linear scan of the current queue; the first order whose id matches is returned.
        for (QueueOrder order : store.getOrders()) {
            if (order.getOrderId().equals(orderId)) {
                return order;
            }
        }
        return null;
    }

    private void render() {
        final QueueOrder order = currentOrder();
        // When the order has left the queue, the screen logs, returns to the queue and sets no
        // views.
        if (order == null) {
            KdsLog.info("pickup", "order " + this.orderId + " is no longer in the queue; closing");
            QueueActivity.returnTo(this);
            return;
        }

        guestName.setText(order.getGuestName());
        renderFacts(order);

        String target = order.getDestinationName();
        // An empty destination name counts as none, the same as null.
        boolean hasTarget = target != null && !target.isEmpty();
        destination.setVisibility(hasTarget ? View.VISIBLE : View.GONE);
        if (hasTarget) {
            destination.setText(target);
        }

        renderItems(order);

        // On the no-code path, the ask row, the cancel button and the gap are shown even for
        // orders with a destination.
        if (withoutCode) {
            // The guest has no code: hide it and ask the clerk to confirm.
            ask.setVisibility(View.VISIBLE);
            noCode.setVisibility(View.VISIBLE);
            buttonGap.setVisibility(View.VISIBLE);
            ask.setText(R.string.kds_no_code_ask);
            code.setVisibility(View.GONE);
            warning.setVisibility(View.VISIBLE);

            Session session = SessionHolder.get();
            warning.setText(getString(R.string.kds_no_code_warning,
                    session == null ? "" : session.getClerkName()));
            confirm.setText(R.string.kds_no_code_confirm);
            noCode.setText(R.string.kds_no_code_cancel);
        } else {
            code.setVisibility(View.VISIBLE);
            code.setText(order.getPickupCode());
            warning.setVisibility(View.GONE);

            // Orders with a destination get the deliver label; the rest get the hand-over label.
            confirm.setText(hasTarget ? R.string.kds_deliver_it : R.string.kds_hand_it_over);

            // Orders with a destination are delivered, so there is no code
            // to ask the guest for.
            ask.setVisibility(hasTarget ? View.GONE : View.VISIBLE);
            noCode.setVisibility(hasTarget ? View.GONE : View.VISIBLE);
            buttonGap.setVisibility(hasTarget ? View.GONE : View.VISIBLE);
            // The ask and no-code texts are set only when those views are visible.
            if (!hasTarget) {
                ask.setText(R.string.kds_ask_for_code);
                noCode.setText(R.string.kds_no_code);
            }
        }
    }

    // Spacer between the ask row and the buttons, shown and hidden with them.
    private View buttonGap;

    /** Switches between the code check and the no-code confirmation. */
    private void toggleNoCode() {
        // Flips the flag and redraws the whole screen from the current order.
        withoutCode = !withoutCode;
        KdsLog.info("pickup", withoutCode
                ? "guest has no code; asking for confirmation"
                : "back to the code check");
        render();
    }

    /** Whether the screen is on the no-code path; see {@link #toggleNoCode}. */
    private boolean withoutCode;

    /**
     * The facts are cleared and rebuilt on each render. The in-line position comes from the
     * order's index in the store's list at that moment, and the time zone comes from the vendor
     * API.
     */
    private void renderFacts(QueueOrder order) {
        facts.removeAllViews();
        String zone = VendorApiHolder.get(this).eventTimeZone();
        DetailActivity.addFact(facts, getString(R.string.kds_detail_ordered_label),
                DetailActivity.fullDateTime(order.getPlacedAtMs(), zone));
        DetailActivity.addFact(facts, getString(R.string.kds_detail_in_line_label),
                DetailPresenter.positionLabel(store.getOrders().indexOf(order)));
        DetailActivity.addFact(facts, getString(R.string.kds_detail_waiting_label),
                QueuePresenter.formatElapsed(order.elapsedMs(System.currentTimeMillis())));
        DetailActivity.addMessagingFact(facts, order);
    }

    private void renderItems(QueueOrder order) {
        items.removeAllViews();
        List<LineItem> lines = order.getItems();
        LayoutInflater inflater = LayoutInflater.from(this);
        for (LineItem line : lines) {
            View row = inflater.inflate(R.layout.item_pickup_line, items, false);
            ((TextView) row.findViewById(R.id.lineQty)).setText(String.valueOf(line.getQuantity()));
            ((TextView) row.findViewById(R.id.lineName)).setText(line.getName());
            items.addView(row);
        }
        // The count sums quantities rather than lines. For example, lines with quantities 2 and 1
        // give 3 and the plural string; only a total of exactly 1 uses the singular, and 0 uses
        // the plural.
        int total = 0;
        for (LineItem line : lines) {
            total += line.getQuantity();
        }
        itemCount.setText(getString(
                total == 1 ? R.string.kds_item_count : R.string.kds_item_count_plural, total));
    }

    // --- Handing off ---------------------------------------------------------

    private void handOver() {
        // Looked up again, since the order may have left the queue while the screen was shown.
        QueueOrder order = currentOrder();
        if (order == null) {
            return; // vanished while showing; nothing to hand over
        }
        KdsLog.info("pickup", "handed over " + order.getPickupCode()
                + (withoutCode ? " WITHOUT a code" : ""));

        // The time and clerk id are captured on the UI thread at the tap, so the write records
        // when the hand-off happened, not when the write thread runs.
        final long now = System.currentTimeMillis();
        final long clerkId = DetailActivity.clerkId();
        Writes.onWriteThread(new Runnable() {
            @Override
            public void run() {
                Writes.pickups(PickupActivity.this).markPickedUp(order, clerkId, now);
            }
        });

        // Returns without waiting for the write; the pickup is recorded in the background.
        QueueActivity.returnTo(this);
    }
}
