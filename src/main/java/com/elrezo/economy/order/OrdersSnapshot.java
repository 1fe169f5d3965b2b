package com.elrezo.economy.order;

import com.elrezo.economy.economy.MoneyFormat;

import java.util.List;

/**
 * Immutable view of the buy orders for one player at one moment: every open order plus the
 * player's own orders with items left to claim, that player's balance, how to format currency
 * and the creation tax.
 */
public record OrdersSnapshot(List<Order> orders, long playerBalance, String currencySymbol,
                             String currencyName, MoneyFormat.Style moneyStyle, double creationTaxPercent) {

    public OrdersSnapshot {
        orders = List.copyOf(orders);
    }

    public record Order(String id, String ownerName, String itemId, int quantity, int delivered,
                        int claimable, long pricePerItem, boolean own, boolean open) {
    }
}
