package com.elrezo.economy.market;

import java.util.List;

import net.minecraft.class_1799;

/**
 * Immutable view of the market for one player at one moment: every listing and that player's
 * balance. {@code own} marks the viewer's own listings.
 */
public record MarketSnapshot(List<Listing> listings, long playerBalance) {

    public MarketSnapshot {
        // The list is copied, so later changes by the caller do not show. A null list or a null
        // listing throws.
        listings = List.copyOf(listings);
    }

    public record Listing(String id, String sellerName, class_1799 stack, long price, boolean own) {
    }
}
