package com.elrezo.economy.market;

import com.elrezo.economy.economy.MoneyFormat;

import java.util.List;

import net.minecraft.class_1799;

/**
 * Immutable view of the market for one player at one moment: every listing, that player's
 * balance and how to format currency. {@code own} marks the viewer's own listings.
 */
public record MarketSnapshot(List<Listing> listings, long playerBalance, String currencySymbol,
                             String currencyName, MoneyFormat.Style moneyStyle) {

    public MarketSnapshot {
        listings = List.copyOf(listings);
    }

    public record Listing(String id, String sellerName, class_1799 stack, long price, boolean own) {
    }
}
