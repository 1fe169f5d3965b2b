/*
 * Server-side handling of the player market, turning client requests into inventory changes,
 * balance transfers and listing updates. Each public handler delegates to one private step (list,
 * buy or manage) that returns an Outcome, then reports its message by chat or through a result
 * callback and, on the packet paths, sends a fresh snapshot. Listing moves a sized copy of the
 * stack into MarketService as an item id plus component JSON; buying withdraws from the buyer,
 * deposits to the seller, gives the items, then removes the listing and logs two records. All
 * public methods lock this instance, so the read-then-change steps on a listing do not interleave.
 */
package com.elrezo.economy.market;

import com.elrezo.economy.compat.InventoryCompat;
import com.elrezo.economy.compat.ItemDataCompat;
import com.elrezo.economy.compat.RegistryCompat;
import com.elrezo.economy.economy.EconomyService;
import com.elrezo.economy.economy.TransactionRecord;
import com.elrezo.economy.economy.TransactionType;
import com.elrezo.economy.util.InventoryTx;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.class_1799;
import net.minecraft.class_2371;
import net.minecraft.class_2561;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

/**
 * Server-side entry point for the player market: snapshots, listing, buying and managing
 * listings. Public methods are synchronized on this handler, so two buyers can never both take
 * the same listing.
 */
public class MarketActionHandler {
    private final MarketService marketService;
    private final EconomyService economyService;

    public MarketActionHandler(MarketService marketService, EconomyService economyService) {
        this.marketService = marketService;
        this.economyService = economyService;
    }

    /**
     * Each listing's stack is rebuilt from its stored data, and the last flag marks listings whose
     * seller UUID is the viewer's own.
     */
    public synchronized MarketSnapshot createSnapshot(class_3222 player) {
        MinecraftServer server = player.method_5682();
        List<MarketSnapshot.Listing> listings = new ArrayList<>();
        for (MarketService.Listing listing : marketService.getListings()) {
            listings.add(new MarketSnapshot.Listing(listing.getId(), listing.getSellerName(),
                    listing.createStack(server), listing.getPrice(),
                    listing.getSellerId().equals(player.method_5667())));
        }
        return new MarketSnapshot(listings, economyService.getBalance(player.method_5667()));
    }

    /** /market sell price: lists the whole stack in the main hand. */
    public synchronized boolean handleSell(class_3222 player, long price) {
        // Uses the whole held count; with an empty hand, list still stops at its empty-stack check
        // and asks the player to hold the item.
        return handleSell(player, price, player.method_6047().method_7947());
    }

    /** /market sell price quantity: lists part of the stack in the main hand. */
    public synchronized boolean handleSell(class_3222 player, long price, int quantity) {
        // mainHand true only changes the wording of refusal messages; the checks are the same as
        // the packet path.
        Outcome outcome = list(player, player.method_31548().field_7545, quantity, price, true);
        player.method_43502(class_2561.method_43470(outcome.message()), false);
        return outcome.success();
    }

    /**
     * Slot, quantity and price come straight from the client, so each is checked here before any
     * item moves.
     */
    public synchronized void handleCreateListing(class_3222 player, int inventorySlot, int quantity, long price,
                                                 Consumer<MarketSnapshot> refresh,
                                                 Consumer<MarketPackets.MarketActionResultPayload> result) {
        // list only checks the upper bound of quantity, so the client path rejects anything below
        // 1 first.
        Outcome outcome = quantity < 1
                ? Outcome.fail("Quantity must be at least 1.")
                : list(player, inventorySlot, quantity, price, false);
        // The result is sent before the refresh, and both go out on failure too, so the client's
        // view is resynced either way.
        result.accept(new MarketPackets.MarketActionResultPayload(outcome.success(), outcome.message()));
        refresh.accept(createSnapshot(player));
    }

    /**
     * Buys a whole listing. Every refusal that comes before the money moves leaves everything as
     * it was; once money has moved, a later failure is undone with compensate.
     */
    public synchronized void handleBuy(class_3222 player, String listingId, long displayedPrice,
                                       Consumer<MarketSnapshot> refresh,
                                       Consumer<MarketPackets.MarketBuyResultPayload> result) {
        Outcome outcome = buy(player, listingId, displayedPrice);
        result.accept(new MarketPackets.MarketBuyResultPayload(outcome.success(), outcome.message()));
        refresh.accept(createSnapshot(player));
    }

    /**
     * "cancel" gives the items back to the seller; "price" sets the price to value. Only the
     * seller may change a listing.
     */
    public synchronized void handleManageListing(class_3222 player, String action, String listingId, long value,
                                                 Consumer<MarketSnapshot> refresh,
                                                 Consumer<MarketPackets.MarketActionResultPayload> result) {
        Outcome outcome = manage(player, action, listingId, value);
        result.accept(new MarketPackets.MarketActionResultPayload(outcome.success(), outcome.message()));
        refresh.accept(createSnapshot(player));
    }

    /**
     * Checks run in order (price, slot bounds, empty slot, count), and items move only after all
     * of them pass. Example: holding 10 and asking for 12 fails with "You only have 10x ...",
     * leaving the stack untouched.
     */
    private Outcome list(class_3222 player, int slot, int quantity, long price, boolean mainHand) {
        if (price < 1) {
            return Outcome.fail("Price must be at least 1.");
        }
        class_2371<class_1799> items = InventoryCompat.mainItems(player);
        // The index is bounded by the main inventory list, so an out-of-range slot from the client
        // is refused instead of throwing.
        if (slot < 0 || slot >= items.size()) {
            return Outcome.fail("Invalid inventory slot.");
        }
        class_1799 stack = items.get(slot);
        if (stack.method_7960()) {
            return Outcome.fail(mainHand
                    ? "Hold the item you want to sell in your main hand."
                    : "That inventory slot is empty.");
        }
        if (quantity > stack.method_7947()) {
            return Outcome.fail("You only have " + describe(stack, stack.method_7947())
                    + (mainHand ? " in your hand." : " in that slot."));
        }

        // The copy is made and sized to quantity before the source stack is reduced, so the id and
        // component JSON describe exactly what is listed.
        class_1799 listed = stack.method_7972();
        listed.method_7939(quantity);
        String itemId = RegistryCompat.itemKey(listed.method_7909()).toString();
        String itemData = ItemDataCompat.componentsJson(listed, player.method_5682());
        // Reduces the held stack by the listed amount: 64 held with 16 listed leaves 48.
        stack.method_7934(quantity);
        player.method_31548().method_5431();
        marketService.add(player.method_5667(), player.method_5477().getString(), itemId, itemData, quantity, price);
        return Outcome.ok("Listed " + describe(listed, quantity) + " on the market for "
                + economyService.formatCurrencyBalance(price) + ".");
    }

    /**
     * Refusals before the withdraw change nothing; from the withdraw on, each failure reverses the
     * legs already done.
     */
    private Outcome buy(class_3222 player, String listingId, long displayedPrice) {
        MarketService.Listing listing = marketService.find(listingId);
        if (listing == null) {
            return Outcome.fail("That listing is no longer available.");
        }
        UUID buyerId = player.method_5667();
        String buyerName = player.method_5477().getString();
        if (listing.getSellerId().equals(buyerId)) {
            return Outcome.fail("You cannot buy your own listing.");
        }
        long price = listing.getPrice();
        // If the seller changed the price after the buyer's snapshot (shown 100, now 150), the buy
        // is refused before any money moves.
        if (displayedPrice != price) {
            return Outcome.fail("Market price changed. Please try again.");
        }

        MinecraftServer server = player.method_5682();
        // The stack and its description are built up front so the messages can still name the
        // items after the listing is removed.
        class_1799 stack = listing.createStack(server);
        String items = describe(stack, listing.getCount());
        // Taken from the buyer first, so a failure here, such as too small a balance, leaves both
        // sides as they were.
        EconomyService.EconomyResult withdrawn = economyService.withdraw(buyerId, buyerName, price);
        if (!withdrawn.isSuccess()) {
            return Outcome.fail(withdrawn.getMessage());
        }
        // The seller is paid by UUID, so an offline seller gets the money just the same.
        EconomyService.EconomyResult paid = economyService.deposit(listing.getSellerId(), listing.getSellerName(), price);
        if (!paid.isSuccess()) {
            economyService.compensate(buyerId, buyerName, price, true, "market purchase " + listing.getId());
            return Outcome.fail(paid.getMessage());
        }
        // Items are given all or nothing; on failure the seller's deposit is taken back and the
        // buyer is refunded, and the listing stays for sale.
        if (!InventoryTx.addAllOrNothing(player, stack)) {
            economyService.compensate(listing.getSellerId(), listing.getSellerName(), price, false, "market purchase " + listing.getId());
            economyService.compensate(buyerId, buyerName, price, true, "market purchase " + listing.getId());
            return Outcome.fail("Not enough inventory space for " + items + ".");
        }
        // Removed only after money and items have both landed, so every failure path above leaves
        // the listing in place.
        marketService.remove(listing);

        // Both legs share one id, as the two records of a payment do.
        String transactionId = UUID.randomUUID().toString();
        String itemName = stack.method_7964().getString();
        // The buyer leg is negative and the seller leg positive: a price of 250 logs -250 and +250
        // under one id.
        log(transactionId, TransactionType.MARKET_BUY, buyerId, buyerName, listing.getSellerId(), listing.getSellerName(),
                -price, listing, itemName);
        log(transactionId, TransactionType.MARKET_SELL, listing.getSellerId(), listing.getSellerName(), buyerId, buyerName,
                price, listing, itemName);

        // Null when the seller is offline; then only the chat notice is skipped, since the deposit
        // has already been made.
        class_3222 seller = server.method_3760().method_14602(listing.getSellerId());
        if (seller != null) {
            seller.method_43502(class_2561.method_43470(buyerName + " bought your " + items + " for "
                    + economyService.formatCurrencyBalance(price) + "."), false);
        }
        return Outcome.ok("Bought " + items + " from " + listing.getSellerName() + " for "
                + economyService.formatCurrencyBalance(price) + ".");
    }

    /**
     * Ownership is checked before the action name, so a non-seller gets the ownership refusal even
     * for an unknown action.
     */
    private Outcome manage(class_3222 player, String action, String listingId, long value) {
        MarketService.Listing listing = marketService.find(listingId);
        if (listing == null) {
            return Outcome.fail("That listing is no longer available.");
        }
        if (!listing.getSellerId().equals(player.method_5667())) {
            return Outcome.fail("You can only change your own listings.");
        }
        if ("cancel".equals(action)) {
            class_1799 stack = listing.createStack(player.method_5682());
            // Items go back before the listing is removed, so with a full inventory the listing
            // stays and nothing is lost.
            if (!InventoryTx.addAllOrNothing(player, stack)) {
                return Outcome.fail("Not enough inventory space to take back " + describe(stack, listing.getCount()) + ".");
            }
            marketService.remove(listing);
            return Outcome.ok("Cancelled your listing of " + describe(stack, listing.getCount()) + ".");
        }
        if ("price".equals(action)) {
            if (value < 1) {
                return Outcome.fail("Price must be at least 1.");
            }
            // Buyers still holding the old price in their snapshot are then refused by the
            // displayed-price check in buy.
            marketService.setPrice(listing, value);
            return Outcome.ok("Listing price set to " + economyService.formatCurrencyBalance(value) + ".");
        }
        // Any other action string changes nothing.
        return Outcome.fail("Unknown market action: " + action);
    }

    private void log(String transactionId, TransactionType type, UUID playerId, String playerName,
                     UUID otherId, String otherName, long amount, MarketService.Listing listing, String itemName) {
        // balanceAfter is read at logging time, after the transfer; the order id is null, and
        // metadata keeps the listing id and price as strings.
        economyService.logTransaction(new TransactionRecord(
                transactionId, Instant.now(), type,
                playerId, playerName,
                otherId, otherName,
                amount,
                economyService.getBalance(playerId),
                listing.getItemId(), itemName, listing.getCount(),
                null,
                Map.of("listing", listing.getId(), "price", Long.toString(listing.getPrice()))
        ));
    }

    /**
     * Example: a count of 3 and a stack named Diamond give "3x Diamond".
     */
    private static String describe(class_1799 stack, int count) {
        return count + "x " + stack.method_7964().getString();
    }

    /**
     * Pairs the success flag with the message shown to the player.
     */
    private record Outcome(boolean success, String message) {
        static Outcome ok(String message) {
            return new Outcome(true, message);
        }

        static Outcome fail(String message) {
            return new Outcome(false, message);
        }
    }
}
