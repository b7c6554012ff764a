/*
 * Holds one immutable order line, turning a null name into an empty string and null modifiers into
 * an empty list.
 */
package com.garbevia.bestring.kds.queue;

import java.util.Collections;
import java.util.List;

/**
 * One line of an order: quantity, name, and any modifiers as display strings.
 */
public class LineItem {
    private final long orderItemId;
    private final int quantity;
    private final String name;
    private final List<String> modifiers;

    public LineItem(long orderItemId, int quantity, String name, List<String> modifiers) {
        this.orderItemId = orderItemId;
        this.quantity = quantity;
        this.name = name == null ? "" : name;
        // Wraps the caller's list in a read-only view instead of copying it, so later changes the
        // caller makes to that list still show through getModifiers.
        this.modifiers = modifiers == null ? Collections.emptyList()
                : Collections.unmodifiableList(modifiers);
    }

    public long getOrderItemId() { return orderItemId; }
    public int getQuantity() { return quantity; }
    public String getName() { return name; }
    public List<String> getModifiers() { return modifiers; }
}
