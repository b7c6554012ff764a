package com.garbevia.bestring.kds.ui;

import com.garbevia.bestring.kds.queue.LineItem;
import com.garbevia.bestring.kds.queue.QueueOrder;

import java.util.Collections;
import java.util.List;

/**
 * Holds the state of voiding an order: pick, confirm, then approve.
 */
public class VoidPresenter {

    public enum Stage { PICK, CONFIRM, APPROVE }

    public enum Reason {
        OUT_OF_THIS_ITEM,
        MADE_IN_ERROR,
        GUEST_CHANGED_THEIR_MIND,
        GUEST_NEVER_CAME
    }

    private final QueueOrder order;

    /**
     * Starts at PICK with no reason. setStage and setReason accept any value without checking
     * order.
     */
    private Stage stage = Stage.PICK;
    private Reason reason;

    public VoidPresenter(QueueOrder order) {
        this.order = order;
    }

    public QueueOrder getOrder() {
        return order;
    }

    public Stage getStage() {
        return stage;
    }

    public void setStage(Stage stage) {
        this.stage = stage;
    }

    public Reason getReason() {
        return reason;
    }

    public void setReason(Reason reason) {
        this.reason = reason;
    }

    /** Every line of the order. */
    public List<LineItem> lines() {
        return order.getItems();
    }

    /**
     * Sums quantities across all lines; quantities 2 and 3 give 5.
     */
    public int units() {
        int units = 0;
        for (LineItem item : order.getItems()) {
            units += item.getQuantity();
        }
        return units;
    }

    /** Always empty. */
    public List<Long> idsToSend() {
        return Collections.emptyList();
    }

    /** Ready once the order has items and a reason is chosen. */
    public boolean isReady() {
        // An order with no items is never ready, even once a reason is chosen.
        return !order.getItems().isEmpty() && reason != null;
    }
}
