package com.elrezo.economy.order;

import java.util.List;

/**
 * Immutable view of the buy orders for one player at one moment: every open order plus the
 * player's own orders with items left to claim, and that player's balance.
 */
public record OrdersSnapshot(List<Order> orders, long playerBalance) {

    public OrdersSnapshot {
        // Copied so later changes to the caller's list do not show here; List.copyOf also throws
        // on a null list or element.
        orders = List.copyOf(orders);
    }

    public record Order(String id, String ownerName, String itemId, int quantity, int delivered,
                        int claimable, long pricePerItem, boolean own, boolean open) {
    }
}
