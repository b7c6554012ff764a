package com.garbevia.bestring.kds.ui;

import com.garbevia.bestring.kds.net.IndicatorStatusTable;
import com.garbevia.bestring.kds.queue.LineItem;
import com.garbevia.bestring.kds.queue.QueueOrder;

import java.util.List;

/**
 * Pure policy for the order-detail screen.
 *
 * <p>Decides, from an order's fulfillment status, which state label and
 * advance actions the screen shows and whether a void is allowed. No
 * Android, no I/O, so it can be tested with plain JUnit.
 */
public class DetailPresenter {

    /** The state name shown for an order. */
    public enum StateLabel {
        NOT_STARTED, COOKING, READY_FOR_GUEST, PICKED_UP
    }

    /** The one-tap advance for a given stage, plus the secondary back-path. */
    public enum Advance {
        MARK_READY, START_COOKING, BACK_TO_NEW,
        HAND_IT_OVER, BACK_TO_COOKING,
        NONE
    }

    /** Why a void is refused (null = allowed). */
    public enum VoidBlock { CLOUD_UNREACHABLE, ALREADY_PICKED_UP }

    private final IndicatorStatusTable indicators;

    public DetailPresenter(IndicatorStatusTable indicators) {
        this.indicators = indicators;
    }

    /**
     * Status 1, 2 and 3 map to their labels. 0 and any other value, including negative or
     * unexpected codes, read as NOT_STARTED.
     */
    public StateLabel stateLabel(QueueOrder order) {
        switch (order.getFulfillmentStatus()) {
            case QueueOrder.PREPARING:        return StateLabel.COOKING;
            case QueueOrder.READY_FOR_PICKUP: return StateLabel.READY_FOR_GUEST;
            case QueueOrder.PICKED_UP:        return StateLabel.PICKED_UP;
            default: return StateLabel.NOT_STARTED;
        }
    }

    /**
     * Statuses 0 and 1 both advance to MARK_READY, so a not-started order can go straight to ready
     * in one tap. Status 3 and unknown values get NONE.
     */
    public Advance primary(QueueOrder order) {
        switch (order.getFulfillmentStatus()) {
            case QueueOrder.PLACED:
            case QueueOrder.PREPARING:        return Advance.MARK_READY;
            case QueueOrder.READY_FOR_PICKUP: return Advance.HAND_IT_OVER;
            default: return Advance.NONE; // terminal: no advance button
        }
    }

    /** The quieter secondary action for the current stage. */
    public Advance secondary(QueueOrder order) {
        switch (order.getFulfillmentStatus()) {
            case QueueOrder.PLACED:           return Advance.START_COOKING;
            case QueueOrder.PREPARING:        return Advance.BACK_TO_NEW;
            case QueueOrder.READY_FOR_PICKUP: return Advance.BACK_TO_COOKING;
            default: return Advance.NONE;
        }
    }

    /** The fulfillment status an Advance writes, or -1 when it writes none here. */
    public static int statusFor(Advance advance) {
        switch (advance) {
            case START_COOKING:
            case BACK_TO_COOKING: return QueueOrder.PREPARING;
            case MARK_READY:      return QueueOrder.READY_FOR_PICKUP;
            case BACK_TO_NEW:     return QueueOrder.PLACED;
            default:              return -1;
        }
    }

    /**
     * Why a void cannot be made right now, or null when it is allowed: an
     * order already picked up cannot be voided, and a void needs the cloud
     * to be reachable.
     */
    public VoidBlock voidBlock(QueueOrder order, long nowMillis) {
        // The picked-up check comes first, so a picked-up order reports ALREADY_PICKED_UP even
        // while the cloud is also down.
        if (order.getFulfillmentStatus() == QueueOrder.PICKED_UP) return VoidBlock.ALREADY_PICKED_UP;
        IndicatorStatusTable.State cloud =
                indicators.getDisplayState(IndicatorStatusTable.Indicator.CLOUD, nowMillis);
        // Only RED and UNKNOWN block a void. Every other cloud state allows it.
        if (cloud == IndicatorStatusTable.State.RED
                || cloud == IndicatorStatusTable.State.UNKNOWN) {
            return VoidBlock.CLOUD_UNREACHABLE;
        }
        return null;
    }

    /** Total quantity across the order's line items. */
    public static int itemCount(QueueOrder order) {
        // An order with no line items counts 0.
        int count = 0;
        for (LineItem item : order.getItems()) count += item.getQuantity();
        return count;
    }

    /** The read-back sentence under the code: "1 Chicken, 2 Rice". */
    public static String readback(QueueOrder order) {
        // An empty item list gives "". Each item is "quantity name", and items are joined by ", ".
        StringBuilder sb = new StringBuilder();
        List<LineItem> items = order.getItems();
        for (int i = 0; i < items.size(); i++) {
            if (i > 0) sb.append(", ");
            sb.append(items.get(i).getQuantity()).append(' ')
              .append(items.get(i).getName());
        }
        return sb.toString();
    }

    /** 1-based position label for a 0-based index. */
    public static String positionLabel(int index) {
        // For example, index 0 gives "1".
        return String.valueOf(index + 1);
    }
}
