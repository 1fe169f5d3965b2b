/*
 * Runs one shop sale or purchase of an entry as a sequence of checks followed by two paired steps,
 * moving items and moving money. When the second step fails, the first is undone. The entry comes
 * from a per-player inline lookup for the "npc_shop" category and from the shop service for any
 * other category. Callers supply the storage interfaces that count, remove or add the items. Both
 * trade methods are synchronized on this instance, so trades through one service object run one at
 * a time. A trade that succeeds is logged with the economy service and reported to the price
 * service using the timestamp from the price preview.
 */
package com.elrezo.economy.shop;

import com.elrezo.economy.economy.EconomyService;
import com.elrezo.economy.economy.TransactionType;
import com.elrezo.economy.npc.NpcInteractionHandler;

import java.util.UUID;

public class ShopTransactionService {

    /**
     * Caps tradeCount, not the item total, which is getQuantity() times tradeCount: an entry of
     * quantity 64 at this cap moves 640000 items.
     */
    public static final int MAX_BULK_TRADES = 10000;

    /**
     * Handle returned by a successful removal, so sell can put the items back if the payout then
     * fails.
     */
    public interface RemovedItems {
        void restore();
    }

    /**
     * Sell calls countMatchingItems first and removes only when enough items are found. A null
     * return from removeMatchingItems is treated as a failed removal with nothing to restore.
     */
    public interface SellItemStorage {
        int countMatchingItems(ShopEntry entry);
        RemovedItems removeMatchingItems(ShopEntry entry, int amount);
    }

    /**
     * countSpaceFor returns a long, which buy compares against the long item total. A false return
     * from addItems makes buy refund the withdrawn price.
     */
    public interface BuyItemStorage {
        long countSpaceFor(ShopEntry entry);
        boolean addItems(ShopEntry entry, int amount);
    }

    /**
     * NONE appears only in successful results. Every other value matches one early return in sell.
     */
    public enum SellFailure {
        NONE,
        ITEM_NOT_FOUND,
        CANNOT_SELL,
        INVALID_TRADE_COUNT,
        QUANTITY_TOO_LARGE,
        STALE_PRICE,
        NOT_ENOUGH_ITEMS,
        REMOVE_FAILED,
        DEPOSIT_FAILED
    }

    public enum BuyFailure {
        NONE,
        ITEM_NOT_FOUND,
        CANNOT_BUY,
        INVALID_TRADE_COUNT,
        QUANTITY_TOO_LARGE,
        STALE_PRICE,
        INSUFFICIENT_BALANCE,
        NOT_ENOUGH_SPACE,
        WITHDRAW_FAILED,
        ADD_FAILED
    }

    /**
     * On failures before pricing, totalItemCount and price are 0 and prices is null. entry is null
     * only for ITEM_NOT_FOUND, and message is empty on success.
     */
    public record SellResult(
            boolean success,
            SellFailure failure,
            String message,
            ShopEntry entry,
            long totalItemCount,
            long price,
            ShopPriceService.TransactionPrices prices) {
        private static SellResult success(ShopEntry entry, long totalItemCount, long price,
                                           ShopPriceService.TransactionPrices prices) {
            return new SellResult(true, SellFailure.NONE, "", entry, totalItemCount, price, prices);
        }

        private static SellResult fail(SellFailure failure, String message, ShopEntry entry,
                                        long totalItemCount, long price,
                                        ShopPriceService.TransactionPrices prices) {
            return new SellResult(false, failure, message, entry, totalItemCount, price, prices);
        }
    }

    /**
     * Carries the same fields as SellResult, with the same zero and null rules for early failures.
     */
    public record BuyResult(
            boolean success,
            BuyFailure failure,
            String message,
            ShopEntry entry,
            long totalItemCount,
            long price,
            ShopPriceService.TransactionPrices prices) {
        private static BuyResult success(ShopEntry entry, long totalItemCount, long price,
                                          ShopPriceService.TransactionPrices prices) {
            return new BuyResult(true, BuyFailure.NONE, "", entry, totalItemCount, price, prices);
        }

        private static BuyResult fail(BuyFailure failure, String message, ShopEntry entry,
                                       long totalItemCount, long price,
                                       ShopPriceService.TransactionPrices prices) {
            return new BuyResult(false, failure, message, entry, totalItemCount, price, prices);
        }
    }

    private final ShopService shopService;
    private final ShopPriceService shopPriceService;
    private final EconomyService economyService;

    public ShopTransactionService(ShopService shopService,
                                   ShopPriceService shopPriceService,
                                   EconomyService economyService) {
        this.shopService = shopService;
        this.shopPriceService = shopPriceService;
        this.economyService = economyService;
    }

    /**
     * Order matters here: items are removed before the deposit, and restored if the deposit fails.
     * The seller is never paid for items that stay in storage, and never loses items without being
     * paid.
     */
    public synchronized SellResult sell(String categoryId, String itemId,
                                         long displayedPrice, int tradeCount,
                                         boolean validateDisplayedPrice,
                                         UUID sellerId, String sellerName,
                                         SellItemStorage storage) {
        // For the npc_shop category the inline entry is keyed by the seller's UUID, not by a
        // category.
        ShopEntry entry = "npc_shop".equals(categoryId)
                ? NpcInteractionHandler.findInlineEntry(sellerId, itemId) : shopService.findEntry(categoryId, itemId);
        if (entry == null) {
            return SellResult.fail(SellFailure.ITEM_NOT_FOUND,
                    "Item not found in shop.", null, 0, 0, null);
        }
        if (!entry.isCanSell()) {
            return SellResult.fail(SellFailure.CANNOT_SELL,
                    "This item cannot be sold.", entry, 0, 0, null);
        }
        if (tradeCount <= 0) {
            return SellResult.fail(SellFailure.INVALID_TRADE_COUNT,
                    "Enter a quantity of at least 1.", entry, 0, 0, null);
        }
        if (tradeCount > MAX_BULK_TRADES) {
            return SellResult.fail(SellFailure.INVALID_TRADE_COUNT,
                    "Maximum shop quantity is " + MAX_BULK_TRADES + ".", entry, 0, 0, null);
        }

        long totalItemCount;
        ShopPriceService.TransactionPrices prices;
        try {
            // The cast to long makes this an int times int product, which always fits in a long.
            // Any ArithmeticException caught below therefore comes from the price preview call.
            totalItemCount = Math.multiplyExact((long) entry.getQuantity(), tradeCount);
            prices = shopPriceService.previewTransactionPrices(categoryId, entry, false, tradeCount);
        } catch (ArithmeticException e) {
            return SellResult.fail(SellFailure.QUANTITY_TOO_LARGE,
                    "That quantity is too large.", entry, 0, 0, null);
        }
        // The storage methods take int amounts. For example, quantity 300000 times 10000 trades is
        // 3000000000, which exceeds Integer.MAX_VALUE and is rejected here with the preview prices
        // attached.
        if (totalItemCount > Integer.MAX_VALUE) {
            return SellResult.fail(SellFailure.QUANTITY_TOO_LARGE,
                    "That quantity is too large.", entry, totalItemCount, 0, prices);
        }

        long price = prices.totalPrice();
        // The caller's displayed value is compared with firstPrice, not totalPrice. A client that
        // showed the single-trade price can pass it unchanged while buying or selling many trades.
        if (validateDisplayedPrice && displayedPrice != prices.firstPrice()) {
            return SellResult.fail(SellFailure.STALE_PRICE,
                    "Shop price changed. Please try again.",
                    entry, totalItemCount, price, prices);
        }

        // This cast cannot truncate, because totals above Integer.MAX_VALUE were rejected above.
        int required = (int) totalItemCount;
        int found = storage.countMatchingItems(entry);
        if (found < required) {
            return SellResult.fail(SellFailure.NOT_ENOUGH_ITEMS,
                    "You need " + required + "x " + entry.getDisplayName()
                            + " to sell. You have " + found + ".",
                    entry, totalItemCount, price, prices);
        }

        RemovedItems removedItems = storage.removeMatchingItems(entry, required);
        if (removedItems == null) {
            return SellResult.fail(SellFailure.REMOVE_FAILED,
                    "Failed to remove items from inventory.",
                    entry, totalItemCount, price, prices);
        }

        EconomyService.EconomyResult result =
                economyService.deposit(sellerId, sellerName, price);
        if (!result.isSuccess()) {
            // Give the items back when the payout fails
            removedItems.restore();
            return SellResult.fail(SellFailure.DEPOSIT_FAILED,
                    result.getMessage(), entry, totalItemCount, price, prices);
        }

        // The log gets the item count (required), while the price service gets tradeCount and the
        // preview's timestamp. With quantity 16 and 3 trades, 48 is logged and 3 is recorded.
        economyService.logShopTransaction(sellerId, sellerName,
                categoryId, itemId, entry.getDisplayName(),
                required, price, TransactionType.SHOP_SELL);
        shopPriceService.recordSuccessfulTransactions(
                categoryId, entry, false, tradeCount, prices.timestampMillis());
        return SellResult.success(entry, totalItemCount, price, prices);
    }

    /**
     * Mirrors sell with money moving first: the price is withdrawn before items are added, and
     * refunded through compensate if delivery fails.
     */
    public synchronized BuyResult buy(String categoryId, String itemId,
                                       long displayedPrice, int tradeCount,
                                       boolean validateDisplayedPrice,
                                       UUID buyerId, String buyerName,
                                       BuyItemStorage storage) {
        // As in sell, npc_shop entries are looked up by the buyer's UUID.
        ShopEntry entry = "npc_shop".equals(categoryId)
                ? NpcInteractionHandler.findInlineEntry(buyerId, itemId) : shopService.findEntry(categoryId, itemId);
        if (entry == null) {
            return BuyResult.fail(BuyFailure.ITEM_NOT_FOUND,
                    "Item not found in shop.", null, 0, 0, null);
        }
        if (!entry.isCanBuy()) {
            return BuyResult.fail(BuyFailure.CANNOT_BUY,
                    "This item cannot be purchased.", entry, 0, 0, null);
        }
        if (tradeCount <= 0) {
            return BuyResult.fail(BuyFailure.INVALID_TRADE_COUNT,
                    "Enter a quantity of at least 1.", entry, 0, 0, null);
        }
        if (tradeCount > MAX_BULK_TRADES) {
            return BuyResult.fail(BuyFailure.INVALID_TRADE_COUNT,
                    "Maximum shop quantity is " + MAX_BULK_TRADES + ".", entry, 0, 0, null);
        }

        long totalItemCount;
        ShopPriceService.TransactionPrices prices;
        try {
            totalItemCount = Math.multiplyExact((long) entry.getQuantity(), tradeCount);
            // Passing true selects buy-side pricing, where sell passes false.
            prices = shopPriceService.previewTransactionPrices(categoryId, entry, true, tradeCount);
        } catch (ArithmeticException e) {
            return BuyResult.fail(BuyFailure.QUANTITY_TOO_LARGE,
                    "That quantity is too large.", entry, 0, 0, null);
        }
        if (totalItemCount > Integer.MAX_VALUE) {
            return BuyResult.fail(BuyFailure.QUANTITY_TOO_LARGE,
                    "That quantity is too large.", entry, totalItemCount, 0, prices);
        }

        long price = prices.totalPrice();
        if (validateDisplayedPrice && displayedPrice != prices.firstPrice()) {
            return BuyResult.fail(BuyFailure.STALE_PRICE,
                    "Shop price changed. Please try again.",
                    entry, totalItemCount, price, prices);
        }

        // Balance is checked before space, so a buyer short on both gets the balance message. This
        // check does not replace the withdraw result, which is still tested below.
        long balance = economyService.getBalance(buyerId);
        if (balance < price) {
            return BuyResult.fail(BuyFailure.INSUFFICIENT_BALANCE,
                    "Insufficient " + economyService.getConfig().getCurrencyName()
                            + ". You need " + economyService.formatCurrencyBalance(price) + ".",
                    entry, totalItemCount, price, prices);
        }

        // Space is measured in items, compared with the full total such as 64 times 5 trades =
        // 320.
        long space = storage.countSpaceFor(entry);
        if (space < totalItemCount) {
            return BuyResult.fail(BuyFailure.NOT_ENOUGH_SPACE,
                    "Not enough inventory space.",
                    entry, totalItemCount, price, prices);
        }

        EconomyService.EconomyResult result =
                economyService.withdraw(buyerId, buyerName, price);
        if (!result.isSuccess()) {
            // Nothing has been added yet, so a failed withdraw needs no rollback.
            return BuyResult.fail(BuyFailure.WITHDRAW_FAILED,
                    result.getMessage(), entry, totalItemCount, price, prices);
        }

        int required = (int) totalItemCount;
        // Items are added only after the money is taken. If delivery reports false, compensate
        // returns the full price and the trade is neither logged nor recorded.
        if (!storage.addItems(entry, required)) {
            // Refund the buyer when the items could not be delivered
            economyService.compensate(buyerId, buyerName, price, true,
                    "a shop purchase that could not be delivered");
            return BuyResult.fail(BuyFailure.ADD_FAILED,
                    "Failed to add items to inventory.",
                    entry, totalItemCount, price, prices);
        }

        economyService.logShopTransaction(buyerId, buyerName,
                categoryId, itemId, entry.getDisplayName(),
                required, price, TransactionType.SHOP_BUY);
        shopPriceService.recordSuccessfulTransactions(
                categoryId, entry, true, tradeCount, prices.timestampMillis());
        return BuyResult.success(entry, totalItemCount, price, prices);
    }
}
