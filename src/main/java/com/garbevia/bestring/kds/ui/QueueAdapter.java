package com.garbevia.bestring.kds.ui;

import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.garbevia.bestring.kds.R;
import com.garbevia.bestring.kds.queue.LineItem;
import com.garbevia.bestring.kds.queue.QueueOrder;
import com.garbevia.bestring.kds.ui.andon.HazardDrawable;

import java.util.ArrayList;
import java.util.List;

/**
 * The queue. The adapter draws the list exactly as the presenter hands it over, never reordering; the
 * position number is the read order.
 *
 * <p>Each row is a ticket card: the position numeral and the pickup code, destination and guest name,
 * the item lines, an item-count line, and the action row.
 *
 * <p>The live clocks update without rebinding the row: {@link #tickClocks} redraws only the elapsed
 * badge of the rows whose minute or timeliness band changed.
 *
 * <ul>
 *   <li>the <b>primary action</b> advances a ticket to ready, or hands over a ready ticket;
 *   <li>the <b>secondary action</b> (START) is shown only on an unclaimed order and starts it;
 *   <li>the <b>body</b> reports a tap on the ticket to the listener.
 * </ul>
 */
public class QueueAdapter extends RecyclerView.Adapter<QueueAdapter.TicketHolder> {

    /** The item-line text size, in dp. */
    private static final float ITEM_TEXT_DP = 22f;

    /** Callbacks for the ticket's touch controls. */
    public interface OnTicketTapped {
        /** The body of the ticket was tapped. */
        void onTicketTapped(QueueOrder order);

        /** An action asked to advance this order to {@code target}. */
        void onTicketAdvanced(QueueOrder order, int target);

        /** The primary action was tapped on a ready ticket. */
        void onTicketHandOver(QueueOrder order);
    }

    private final QueuePresenter presenter;
    private final OnTicketTapped listener;
    private final List<QueueOrder> orders = new ArrayList<>();

    /**
     * Starts at construction time so a bind before the first refresh still has a clock to measure
     * against.
     */
    private long nowMs = System.currentTimeMillis();
    private AndonLevel connection = AndonLevel.OK;

    public QueueAdapter(@NonNull QueuePresenter presenter, @NonNull OnTicketTapped listener) {
        this.presenter = presenter;
        this.listener = listener;
    }

    /** Re-derives the visible list from the presenter and rebinds every row. */
    public void refresh(long nowMs, @NonNull AndonLevel connection) {
        // Both are stored before notifyDataSetChanged because every onBindViewHolder reads them.
        this.nowMs = nowMs;
        this.connection = connection;
        // The adapter keeps its own list, so later changes to the store's list reach the rows only
        // through the next refresh.
        orders.clear();
        orders.addAll(presenter.visibleOrders());
        // A whole-set change, because the new list may add, drop or reorder any row.
        notifyDataSetChanged();
    }

    /** Re-draws the live elapsed clocks whose text or band changed, in place (never a whole-row rebind).
     * Returns the number of rows re-drawn. */
    public int tickClocks(@NonNull RecyclerView recycler, long nowMs) {
        // Stored so rows bound later by scrolling use the same clock as the rows ticked here.
        this.nowMs = nowMs;
        int redrawn = 0;
        // Only attached children are visited; an off-screen row gets its clock when it is next
        // bound.
        for (int i = 0; i < recycler.getChildCount(); i++) {
            RecyclerView.ViewHolder holder = recycler.getChildViewHolder(recycler.getChildAt(i));
            if (holder instanceof TicketHolder && applyClock((TicketHolder) holder, nowMs)) redrawn++;
        }
        return redrawn;
    }

    /** Rewrites one row's elapsed clock when its minute or its timeliness band differs from what was
     * last drawn; returns whether it redrew. */
    private boolean applyClock(TicketHolder holder, long nowMs) {
        QueueOrder order = holder.order;
        if (order == null) return false;
        // Integer division floors, so 119_999 ms is still minute 1.
        long minutes = order.elapsedMs(nowMs) / 60_000;
        QueuePresenter.Timeliness band = presenter.timeliness(order, nowMs);
        // Neither the minute text nor the band colours would change, so the row is left alone.
        if (minutes == holder.drawnMinutes && band == holder.drawnBand) return false;
        // The ink is recomputed here because a tick does not pass through onBindViewHolder.
        boolean ready = order.getFulfillmentStatus() == QueueOrder.READY_FOR_PICKUP;
        bindElapsed(holder, order, ready, color(holder, ready ? R.color.kds_ready_ink : R.color.kds_ink));
        return true;
    }

    @NonNull
    @Override
    public TicketHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The listeners are set once per holder, not per bind; each reads holder.order when
        // tapped.
        final TicketHolder holder = new TicketHolder(
                LayoutInflater.from(parent.getContext()).inflate(R.layout.item_queue_ticket, parent, false));

        holder.body.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                if (holder.order != null) listener.onTicketTapped(holder.order); // read at tap time: rebinds on reorder
            }
        });

        // Primary: hand over a ready ticket, otherwise advance it to ready.
        holder.primary.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                QueueOrder order = holder.order; // read at tap time — the holder is recycled under it
                if (order == null) return;
                if (order.getFulfillmentStatus() == QueueOrder.READY_FOR_PICKUP) {
                    listener.onTicketHandOver(order);
                } else {
                    listener.onTicketAdvanced(order, QueueOrder.READY_FOR_PICKUP); // straight to ready
                }
            }
        });

        // Secondary: start an unclaimed order.
        holder.secondary.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                if (holder.order != null) listener.onTicketAdvanced(holder.order, QueueOrder.PREPARING);
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull TicketHolder holder, int position) {
        final QueueOrder order = orders.get(position);
        // Set before bindActions, which reads holder.order, and before any tap can reach the
        // handlers.
        holder.order = order;

        int fulfillment = order.getFulfillmentStatus();
        boolean ready = fulfillment == QueueOrder.READY_FOR_PICKUP;
        boolean inProgress = fulfillment == QueueOrder.PREPARING;
        // A null or empty destination means the order is not a delivery.
        boolean delivery = order.getDestinationName() != null && !order.getDestinationName().isEmpty();
        int ink = ready ? R.color.kds_ready_ink : R.color.kds_ink;

        holder.card.setBackgroundResource(ready ? R.drawable.bg_ticket_ready : R.drawable.bg_ticket);
        bindStaleRule(holder, ready);

        int inkColor = color(holder, ink);
        int inkSecColor = color(holder, ready ? R.color.kds_ready_ink : R.color.kds_ink2);

        // Numbered from 1 so the numeral matches the read order.
        holder.position.setText(String.valueOf(position + 1));
        holder.position.setTextColor(inkSecColor);
        holder.position.setAlpha(ready ? 0.88f : 1f);
        holder.code.setText(order.getPickupCode());
        holder.code.setTextColor(inkColor);
        // The code line height follows the text size; requestLayout makes a recycled view apply
        // the new height.
        holder.code.setTextSize(TypedValue.COMPLEX_UNIT_DIP, ready ? 56f : 44f);
        holder.code.getLayoutParams().height = holder.itemView.getResources()
                .getDimensionPixelSize(ready ? R.dimen.kds_code_line_ready : R.dimen.kds_code_line);
        holder.code.requestLayout();

        holder.destination.setVisibility(delivery ? View.VISIBLE : View.GONE);
        if (delivery) {
            holder.destination.setText(order.getDestinationName());
            holder.destination.setTextColor(inkColor);
        }
        holder.name.setText(order.getGuestName());
        holder.name.setTextColor(inkSecColor);
        holder.name.setAlpha(ready ? 0.88f : 1f);
        // This also records drawnMinutes and drawnBand, so the next tick compares against this
        // bind.
        bindElapsed(holder, order, ready, inkColor);

        bindItems(holder, order, inkColor, inkSecColor);

        // Every visibility is set both ways because a recycled holder may still show a previous
        // order's state.
        holder.flag.setVisibility(inProgress ? View.VISIBLE : View.GONE);
        holder.flag.setTextColor(inkSecColor);

        holder.workingStripe.setVisibility(inProgress ? View.VISIBLE : View.GONE);
        if (inProgress) {
            float density = holder.itemView.getResources().getDisplayMetrics().density;
            holder.workingStripe.setBackground(
                    new HazardDrawable(color(holder, R.color.kds_paper), 6f * density));
            // The body's start padding is widened past the stripe: 32 dp here, 16 dp otherwise; at
            // density 2 that is 64 px against 32 px.
            int stripeInset = (int) (32f * density);
            holder.body.setPadding(stripeInset, holder.body.getPaddingTop(),
                    holder.body.getPaddingEnd(), holder.body.getPaddingBottom());
        } else {
            float density = holder.itemView.getResources().getDisplayMetrics().density;
            int insetPx = (int) (16f * density);
            holder.body.setPadding(insetPx, holder.body.getPaddingTop(),
                    holder.body.getPaddingEnd(), holder.body.getPaddingBottom());
        }

        bindActions(holder, fulfillment, ready);
    }

    /**
     * The stale-connection rule: warn colour at WARN, alert colour at any other non-OK, non-OFF level.
     * Hidden on a ready ticket.
     */
    private void bindStaleRule(@NonNull TicketHolder holder, boolean ready) {
        // A ready ticket hides the rule whatever the connection level.
        if (ready || connection == AndonLevel.OK || connection == AndonLevel.OFF) {
            holder.staleRule.setVisibility(View.GONE);
            return;
        }
        holder.staleRule.setVisibility(View.VISIBLE);
        holder.staleRule.setBackgroundResource(
                connection == AndonLevel.WARN ? R.color.kds_warn : R.color.kds_alert);
    }

    /** Draws the elapsed clock for the current wall time. Used by both bind and the per-tick update. */
    private void bindElapsed(@NonNull TicketHolder holder, @NonNull QueueOrder order, boolean ready,
                             int inkColor) {
        long elapsed = order.elapsedMs(nowMs);
        holder.elapsed.setText(QueuePresenter.formatElapsed(elapsed));
        QueuePresenter.Timeliness band = presenter.timeliness(order, nowMs);
        // Remember what was drawn, so a later tick repaints only when the minute or the band changes.
        holder.drawnMinutes = elapsed / 60_000;
        holder.drawnBand = band;
        // A ready ticket in a late band gets the filled background instead of the warn or late
        // one.
        switch (band) {
            case ALERT:
                holder.elapsed.setBackgroundResource(
                        ready ? R.drawable.bg_elapsed_filled : R.drawable.bg_elapsed_late);
                holder.elapsed.setTextColor(color(holder, ready ? R.color.kds_alert_text : R.color.kds_paper));
                break;
            case WARN:
                holder.elapsed.setBackgroundResource(
                        ready ? R.drawable.bg_elapsed_filled : R.drawable.bg_elapsed_warn);
                holder.elapsed.setTextColor(ready ? color(holder, R.color.kds_ink) : inkColor);
                break;
            default:
                // NORMAL clears any background a recycled view still carries from a late order.
                holder.elapsed.setBackground(null);
                holder.elapsed.setTextColor(inkColor);
                break;
        }
    }

    /** The item lines plus the item-count line beneath them. */
    private void bindItems(@NonNull TicketHolder holder, @NonNull QueueOrder order, int inkColor, int inkSecColor) {
        bindItemLines(holder, order.getItems(), inkColor);

        // A count of zero hides the count line.
        int lines = DetailPresenter.itemCount(order);
        holder.more.setVisibility(lines > 0 ? View.VISIBLE : View.GONE);
        holder.more.setTextColor(inkSecColor);
        if (lines > 0) {
            // The count both selects the plural form and fills the format argument.
            holder.more.setText(holder.itemView.getResources()
                    .getQuantityString(R.plurals.kds_ticket_item_count, lines, lines));
        }
    }

    /**
     * The action row. A ready ticket shows one button labelled deliver (when it has a destination) or
     * hand over; otherwise the primary button says ready, and an unclaimed order also shows START.
     */
    private void bindActions(@NonNull TicketHolder holder, int fulfillment, boolean ready) {
        // Hidden first so a recycled row drops a START left by a previous order.
        holder.secondary.setVisibility(View.GONE);
        holder.primary.setBackgroundResource(
                ready ? R.drawable.bg_action_ready : R.drawable.bg_action_ink);
        holder.primary.setTextColor(color(holder, ready ? R.color.kds_ready : R.color.kds_paper));
        if (ready) {
            boolean delivery = holder.order != null
                    && holder.order.getDestinationName() != null
                    && !holder.order.getDestinationName().isEmpty();
            holder.primary.setText(delivery ? R.string.kds_action_deliver : R.string.kds_action_hand_over);
            return;
        }

        // Only an unstarted order offers START; a started one shows just the ready action.
        if (fulfillment == QueueOrder.PLACED) {
            holder.secondary.setVisibility(View.VISIBLE);
            holder.secondary.setText(R.string.kds_action_start);
        }
        holder.primary.setText(R.string.kds_action_ready);
    }

    /** Renders one fixed-height line per item, growing the pool of line views as needed and hiding the
     * surplus. Each line shows the first modifier only. */
    private void bindItemLines(@NonNull TicketHolder holder, @NonNull List<LineItem> items, int inkColor) {
        LinearLayout band = holder.items;
        // The pool only grows; line views are never removed, and the surplus is hidden below.
        while (band.getChildCount() < items.size()) {
            TextView line = new TextView(band.getContext());
            line.setSingleLine(true);
            line.setEllipsize(TextUtils.TruncateAt.END);
            line.setIncludeFontPadding(false);
            line.setGravity(Gravity.CENTER_VERTICAL);
            line.setTypeface(line.getTypeface(), Typeface.BOLD);
            line.setTextSize(TypedValue.COMPLEX_UNIT_DIP, ITEM_TEXT_DP);
            band.addView(line, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    band.getResources().getDimensionPixelSize(R.dimen.kds_item_line)));
        }

        for (int i = 0; i < band.getChildCount(); i++) {
            TextView view = (TextView) band.getChildAt(i);
            // Views left over from a longer earlier order are hidden rather than removed.
            if (i >= items.size()) {
                view.setVisibility(View.GONE);
                continue;
            }
            LineItem item = items.get(i);
            // For example, quantity 2 with a first modifier reads "2 × Latte  · oat milk".
            StringBuilder text = new StringBuilder().append(item.getQuantity()).append(" × ").append(item.getName());
            if (!item.getModifiers().isEmpty()) {
                text.append("  · ").append(item.getModifiers().get(0));
            }
            view.setVisibility(View.VISIBLE);
            view.setText(text.toString());
            view.setTextColor(inkColor);
        }
    }

    private static int color(@NonNull TicketHolder holder, int id) {
        return ContextCompat.getColor(holder.itemView.getContext(), id);
    }

    @Override
    public int getItemCount() { return orders.size(); }

    static class TicketHolder extends RecyclerView.ViewHolder {
        final View card, body, workingStripe, staleRule;
        final TextView position, elapsed, code, name, destination, flag, more;
        final LinearLayout items;
        final Button primary, secondary;

        /** The order bound to this row, refreshed on every bind (the tap handlers read it, so a tap always
         * acts on the order on screen) and read by {@link QueueAdapter#tickClocks} to recompute the band. */
        QueueOrder order;
        // What this row last drew, so the clock repaints only on what it would change — see applyClock.
        long drawnMinutes = Long.MIN_VALUE;
        QueuePresenter.Timeliness drawnBand;

        TicketHolder(@NonNull View card) {
            super(card);
            this.card = card.findViewById(R.id.ticketCard);
            this.body = card.findViewById(R.id.ticketBody);
            this.workingStripe = card.findViewById(R.id.ticketWorkingStripe);
            this.staleRule = card.findViewById(R.id.ticketStaleRule);
            this.position = card.findViewById(R.id.ticketPos);
            this.code = card.findViewById(R.id.ticketCode);
            this.elapsed = card.findViewById(R.id.ticketElapsed);
            this.name = card.findViewById(R.id.ticketName);
            this.destination = card.findViewById(R.id.ticketDestination);
            this.flag = card.findViewById(R.id.ticketFlag);
            this.more = card.findViewById(R.id.ticketMore);
            this.items = card.findViewById(R.id.ticketItems);
            this.primary = card.findViewById(R.id.ticketActionPrimary);
            this.secondary = card.findViewById(R.id.ticketActionSecondary);
        }
    }
}
