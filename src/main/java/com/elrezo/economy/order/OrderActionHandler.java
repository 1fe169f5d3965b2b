/*
 * Turns player requests about buy orders into checked changes to orders, balances and inventories,
 * and reports each outcome back. Each handle method runs one private step (create, fulfill, claim
 * or cancel) and sends its Outcome through the result consumer. It then always sends a fresh
 * snapshot through the refresh consumer, so the player's view is rebuilt even after a failure.
 * Money moves through EconomyService: create withdraws escrow plus tax, fulfill and cancel pay out
 * of that escrow, and log records each move. OrderService holds the orders, and its mutators are
 * called only after the money or inventory step has succeeded.
 */
package com.elrezo.economy.order;

import com.elrezo.economy.compat.InventoryCompat;
import com.elrezo.economy.compat.RegistryCompat;
import com.elrezo.economy.economy.EconomyService;
import com.elrezo.economy.economy.TransactionRecord;
import com.elrezo.economy.economy.TransactionType;
import com.elrezo.economy.util.InventoryTx;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.class_1799;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3222;

/**
 * Server-side entry point for buy orders: snapshots, creating, fulfilling, claiming and
 * cancelling. Public methods are synchronized on this handler, so two deliveries can never
 * overfill one order.
 */
public class OrderActionHandler {
    /**
     * Source of the orders; this class changes them only through create, addDelivered, addClaimed
     * and cancel.
     */
    private final OrderService orderService;
    /**
     * Used here to move money, format amounts, read the tax rate and write the transaction log.
     */
    private final EconomyService economyService;

    public OrderActionHandler(OrderService orderService, EconomyService economyService) {
        this.orderService = orderService;
        this.economyService = economyService;
    }

    /**
     * Every open order, plus the player's own finished orders that still hold items to claim.
     */
    public synchronized OrdersSnapshot createSnapshot(class_3222 player) {
        UUID playerId = player.method_5667();
        List<OrdersSnapshot.Order> orders = new ArrayList<>();
        for (OrderService.Order order : orderService.getOrders()) {
            boolean own = order.getOwnerId().equals(playerId);
            // For example, another player's filled order is skipped, but the player's own filled
            // order with 3 items still claimable is kept and marked as own.
            if (!order.isOpen() && !(own && order.getClaimable() > 0)) {
                continue;
            }
            orders.add(new OrdersSnapshot.Order(order.getId(), order.getOwnerName(), order.getItemId(),
                    order.getQuantity(), order.getDelivered(), order.getClaimable(), order.getPricePerItem(),
                    own, order.isOpen()));
        }
        // The balance is read after the list is built and while the lock is still held, so both
        // describe the same moment.
        return new OrdersSnapshot(orders, economyService.getBalance(playerId));
    }

    public synchronized void handleCreateOrder(class_3222 player, String requestedItem, int quantity, long pricePerItem,
                                               Consumer<OrdersSnapshot> refresh,
                                               Consumer<OrderPackets.CreateOrderResultPayload> result) {
        // The result goes out before the snapshot, and both are sent whether or not the step
        // succeeded.
        Outcome outcome = create(player, requestedItem, quantity, pricePerItem);
        result.accept(new OrderPackets.CreateOrderResultPayload(outcome.success(), outcome.message()));
        refresh.accept(createSnapshot(player));
    }

    public synchronized void handleFulfillOrder(class_3222 player, String orderId, long displayedPricePerItem,
                                                int amountToDeliver, Consumer<OrdersSnapshot> refresh,
                                                Consumer<OrderPackets.FulfillOrderResultPayload> result) {
        Outcome outcome = fulfill(player, orderId, displayedPricePerItem, amountToDeliver);
        result.accept(new OrderPackets.FulfillOrderResultPayload(outcome.success(), outcome.message()));
        refresh.accept(createSnapshot(player));
    }

    public synchronized void handleClaimOrderItems(class_3222 player, String orderId, Consumer<OrdersSnapshot> refresh,
                                                   Consumer<OrderPackets.ClaimOrderItemsResultPayload> result) {
        Outcome outcome = claim(player, orderId);
        result.accept(new OrderPackets.ClaimOrderItemsResultPayload(outcome.success(), outcome.message()));
        refresh.accept(createSnapshot(player));
    }

    /** Returns whether the order was cancelled. */
    public synchronized boolean handleCancelOrder(class_3222 player, String orderId, Consumer<OrdersSnapshot> refresh,
                                                  Consumer<OrderPackets.CancelOrderResultPayload> result) {
        // Unlike the other handlers, this one also returns the success flag to its caller.
        Outcome outcome = cancel(player, orderId);
        result.accept(new OrderPackets.CancelOrderResultPayload(outcome.success(), outcome.message()));
        refresh.accept(createSnapshot(player));
        return outcome.success();
    }

    /**
     * Escrows quantity x price plus the creation tax in one withdraw, so a refused order costs
     * nothing.
     */
    private Outcome create(class_3222 player, String requestedItem, int quantity, long pricePerItem) {
        class_2960 itemKey;
        // parse can throw on a malformed id; that case gets the same message as an id that names
        // no item.
        try {
            itemKey = RegistryCompat.parse(requestedItem);
        } catch (RuntimeException e) {
            return Outcome.fail("Unknown item: " + requestedItem);
        }
        // An unknown id gives air, whose stack is empty.
        class_1799 template = new class_1799(RegistryCompat.itemById(itemKey));
        if (template.method_7960()) {
            return Outcome.fail("Unknown item: " + requestedItem);
        }
        // Quantity and price are checked only after the item, so a bad item id is the first thing
        // reported.
        if (quantity < 1) {
            return Outcome.fail("Quantity must be at least 1.");
        }
        if (pricePerItem < 1) {
            return Outcome.fail("Price per item must be at least 1.");
        }

        // The rate is read on every call, so a config change applies from the next order onward.
        double taxPercent = economyService.getConfig().getOrderCreationTaxPercent();
        long escrow;
        long tax;
        long total;
        try {
            // multiplyExact throws instead of wrapping. For example, 2,000,000,000 items at
            // 10,000,000,000 each would exceed a long, so the order is refused.
            escrow = Math.multiplyExact((long) quantity, pricePerItem);
            // Rounded down: 10% of 128 is a tax of 12.
            tax = BigDecimal.valueOf(escrow).multiply(BigDecimal.valueOf(taxPercent))
                    .divide(BigDecimal.valueOf(100), 0, RoundingMode.FLOOR).longValueExact();
            // longValueExact and addExact also throw on overflow, so every total too large for a
            // long ends in the same failure message.
            total = Math.addExact(escrow, tax);
        } catch (ArithmeticException e) {
            return Outcome.fail("That order is too large.");
        }

        UUID playerId = player.method_5667();
        String playerName = player.method_5477().getString();
        // The message from a failed withdraw, such as a short balance, is passed to the player
        // unchanged.
        EconomyService.EconomyResult withdrawn = economyService.withdraw(playerId, playerName, total);
        if (!withdrawn.isSuccess()) {
            return Outcome.fail(withdrawn.getMessage());
        }

        String itemId = itemKey.toString();
        String itemName = template.method_7964().getString();
        OrderService.Order order = orderService.create(playerId, playerName, itemId, quantity, pricePerItem);
        // The escrow is logged as a negative amount for the buyer and the tax separately. For
        // example, 10 items at 12 each with 10% tax logs -120 as escrow and 12 as tax.
        log(TransactionType.ORDER_ESCROW, playerId, playerName, null, null, -escrow, order, itemName, quantity);
        if (tax > 0) {
            economyService.logOrderCreationTax(playerId, playerName, order.getId(), itemId, itemName,
                    quantity, pricePerItem, (int) taxPercent, tax);
        }
        return Outcome.ok("Created order " + order.getId() + " for " + quantity + "x " + itemName + " at "
                + economyService.formatCurrencyBalance(pricePerItem) + " each. Paid "
                + economyService.formatCurrencyBalance(escrow) + " into escrow"
                + (tax > 0 ? " plus " + economyService.formatCurrencyBalance(tax) + " tax." : "."));
    }

    /**
     * Takes the items first and pays from the escrow after; too few items or a failed payment
     * puts the inventory back as it was.
     */
    private Outcome fulfill(class_3222 player, String orderId, long displayedPricePerItem, int amountToDeliver) {
        OrderService.Order order = orderService.find(orderId);
        // For deliveries, a cancelled order is treated the same as a missing one.
        if (order == null || order.isCancelled()) {
            return Outcome.fail("That order is no longer available.");
        }
        UUID playerId = player.method_5667();
        String playerName = player.method_5477().getString();
        if (order.getOwnerId().equals(playerId)) {
            return Outcome.fail("You cannot fulfill your own order.");
        }
        if (order.getRemaining() == 0) {
            return Outcome.fail("That order is already filled.");
        }
        // The client sends the price it showed. Any mismatch aborts the delivery before the
        // inventory is touched, so a stale screen cannot deliver at a new price.
        if (displayedPricePerItem != order.getPricePerItem()) {
            return Outcome.fail("Order price changed. Please try again.");
        }
        if (amountToDeliver < 1) {
            return Outcome.fail("Enter an amount of at least 1.");
        }

        // Caps the delivery at what the order still needs: asking to deliver 64 when 10 remain
        // takes and pays for 10.
        int amount = Math.min(amountToDeliver, order.getRemaining());
        class_1799 template = templateOf(order);
        String itemName = template.method_7964().getString();
        // The snapshot is taken before any stack shrinks, so both failure paths below can put
        // every slot back.
        class_1799[] before = InventoryTx.snapshot(player);
        int remaining = amount;
        // Takes from matching stacks in the order mainItems returns them until the amount is met.
        // For example, stacks of 5 and 8 with 10 wanted are left with 0 and 3.
        for (class_1799 stack : InventoryCompat.mainItems(player)) {
            if (remaining > 0 && !stack.method_7960() && InventoryCompat.sameItemAndData(stack, template)) {
                int take = Math.min(stack.method_7947(), remaining);
                stack.method_7934(take);
                remaining -= take;
            }
        }
        // Being short by any amount means no delivery at all, so nothing stays partly taken.
        if (remaining > 0) {
            InventoryTx.restore(player, before);
            return Outcome.fail("You need " + amount + "x " + itemName + " to deliver. You have "
                    + (amount - remaining) + ".");
        }
        player.method_31548().method_5431();

        // Cannot overflow: the whole order's escrow fitted in a long when it was created.
        long payment = amount * order.getPricePerItem();
        // The seller is paid out of escrow withdrawn when the order was created, so nothing is
        // taken from the owner here.
        EconomyService.EconomyResult paid = economyService.deposit(playerId, playerName, payment);
        if (!paid.isSuccess()) {
            InventoryTx.restore(player, before);
            return Outcome.fail(paid.getMessage());
        }
        // Delivery is recorded only after payment succeeds, so a failed deposit leaves the order's
        // counts untouched.
        orderService.addDelivered(order, amount);
        log(TransactionType.ORDER_FULFILL, playerId, playerName, order.getOwnerId(), order.getOwnerName(),
                payment, order, itemName, amount);

        // An owner who is offline gets no message.
        class_3222 owner = player.method_5682().method_3760().method_14602(order.getOwnerId());
        if (owner != null) {
            owner.method_43502(class_2561.method_43470(playerName + " delivered " + amount + "x " + itemName
                    + " to your order " + order.getId() + "."), false);
        }
        return Outcome.ok("Delivered " + amount + "x " + itemName + " for "
                + economyService.formatCurrencyBalance(payment) + ".");
    }

    /** Gives the owner as many delivered items as fit; the rest stay claimable. */
    private Outcome claim(class_3222 player, String orderId) {
        OrderService.Order order = orderService.find(orderId);
        if (order == null) {
            return Outcome.fail("That order is no longer available.");
        }
        // A cancelled order is not rejected here, which lets its owner still collect items
        // delivered before the cancel.
        if (!order.getOwnerId().equals(player.method_5667())) {
            return Outcome.fail("You can only claim items from your own orders.");
        }
        if (order.getClaimable() == 0) {
            return Outcome.fail("There are no items to claim.");
        }

        // templateOf builds a fresh stack on every call, so resizing this one changes no stored
        // data.
        class_1799 stack = templateOf(order);
        String itemName = stack.method_7964().getString();
        // insertStack adds what fits and leaves the rest in the stack.
        stack.method_7939(order.getClaimable());
        player.method_31548().method_7394(stack);
        player.method_31548().method_5431();
        // The amount inserted is the claimable count minus what is left in the stack. For example,
        // 20 claimable with room for 12 leaves 8, so 12 are claimed.
        int claimed = order.getClaimable() - stack.method_7947();
        // If nothing fitted, the claim is reported as a failure and the claimable count stays as
        // it was.
        if (claimed == 0) {
            return Outcome.fail("Not enough inventory space to claim " + itemName + ".");
        }
        orderService.addClaimed(order, claimed);
        // This is read after addClaimed, so it is the number OrderService still reports as waiting
        // after this claim.
        int left = order.getClaimable();
        return Outcome.ok("Claimed " + claimed + "x " + itemName + "."
                + (left > 0 ? " " + left + " more are waiting; free some inventory space." : ""));
    }

    /** Refunds the unfilled part of the escrow; delivered items stay claimable. The tax is kept. */
    private Outcome cancel(class_3222 player, String orderId) {
        OrderService.Order order = orderService.find(orderId);
        if (order == null || order.isCancelled()) {
            return Outcome.fail("That order is no longer available.");
        }
        UUID playerId = player.method_5667();
        String playerName = player.method_5477().getString();
        if (!order.getOwnerId().equals(playerId)) {
            return Outcome.fail("You can only cancel your own orders.");
        }
        // Only an open order can be cancelled; once it is not open, no unfilled escrow is left to
        // refund.
        if (!order.isOpen()) {
            return Outcome.fail("That order is already filled.");
        }

        int unfilled = order.getRemaining();
        // Only the remaining units are refunded. For example, an order for 10 at 50 each with 4
        // delivered refunds 6 x 50 = 300; the int is widened to long before multiplying.
        long refund = unfilled * order.getPricePerItem();
        // The refund is paid before the order is marked cancelled, so a failed deposit leaves the
        // order open and unchanged.
        EconomyService.EconomyResult refunded = economyService.deposit(playerId, playerName, refund);
        if (!refunded.isSuccess()) {
            return Outcome.fail(refunded.getMessage());
        }
        String itemName = templateOf(order).method_7964().getString();
        orderService.cancel(order);
        // The unfilled count is logged as the quantity, so it matches the refunded amount.
        log(TransactionType.ORDER_REFUND, playerId, playerName, null, null, refund, order, itemName, unfilled);
        int claimable = order.getClaimable();
        return Outcome.ok("Cancelled order " + order.getId() + " and refunded "
                + economyService.formatCurrencyBalance(refund) + "."
                + (claimable > 0 ? " " + claimable + "x " + itemName + " are still waiting to be claimed." : ""));
    }

    /**
     * Rebuilds a one-item stack from the stored id; it supplies the display name and is the match
     * target when items are taken in fulfill.
     */
    private static class_1799 templateOf(OrderService.Order order) {
        return new class_1799(RegistryCompat.itemById(RegistryCompat.parse(order.getItemId())));
    }

    /**
     * Each record stores the player's balance as read at logging time, after the money has moved,
     * and the order's unit price as extra data.
     */
    private void log(TransactionType type, UUID playerId, String playerName, UUID otherId, String otherName,
                     long amount, OrderService.Order order, String itemName, int quantity) {
        economyService.logTransaction(new TransactionRecord(
                null, Instant.now(), type,
                playerId, playerName,
                otherId, otherName,
                amount,
                economyService.getBalance(playerId),
                order.getItemId(), itemName, quantity,
                order.getId(),
                Map.of("price_per_item", Long.toString(order.getPricePerItem()))
        ));
    }

    /**
     * Every step returns one of these; success becomes the flag in the result payload and message
     * its text.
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
