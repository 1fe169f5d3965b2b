/*
 * Turns player shop requests into snapshots, trades and shop-block settings. Prices come from
 * ShopPriceService, money from EconomyService, and the trade rules from ShopTransactionService.
 * Snapshot builders copy each catalogue entry with its current dynamic prices and the count of
 * matching items the player holds; inline NPC shops use each entry's stored prices instead. For a
 * buy or sell, the handler gives ShopTransactionService a per-player storage adapter, which checks
 * space, adds items, or removes items with an undo action; the handler then messages the player
 * and pushes a fresh snapshot through the caller's callback. Shop-block selection checks distance
 * and ownership before it configures the block and reopens its config screen. Every public
 * instance method is synchronized on the handler, so these flows do not interleave with each
 * other.
 */
package com.elrezo.economy.shop;

import com.elrezo.economy.block.ShopBlockMode;
import com.elrezo.economy.block.Tier1ShopBlockEntity;
import com.elrezo.economy.block.Tier2ShopBlockEntity;
import com.elrezo.economy.compat.InventoryCompat;
import com.elrezo.economy.compat.RegistryCompat;
import com.elrezo.economy.economy.EconomyService;
import com.elrezo.economy.npc.NpcAbility;
import com.elrezo.economy.npc.NpcInteractionHandler;
import com.elrezo.economy.util.InventoryTx;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_2338;
import net.minecraft.class_2561;
import net.minecraft.class_2586;
import net.minecraft.class_2960;
import net.minecraft.class_3222;

/**
 * Holds no mutable state of its own; the four services are set once at construction and shared by
 * all calls.
 */
public class ShopActionHandler {
    private final ShopService shopService;
    private final ShopPriceService shopPriceService;
    private final EconomyService economyService;
    private final ShopTransactionService shopTransactionService;

    public ShopActionHandler(
            ShopService shopService,
            ShopPriceService shopPriceService,
            EconomyService economyService,
            ShopTransactionService shopTransactionService
    ) {
        this.shopService = shopService;
        this.shopPriceService = shopPriceService;
        this.economyService = economyService;
        this.shopTransactionService = shopTransactionService;
    }

    /**
     * Builds the full catalogue view for one player. Each entry's prices come from
     * ShopPriceService, keyed by category id, and its held count comes from countMatchingItems, so
     * the result reflects both market state and the player's inventory at this moment. Categories
     * are rebuilt rather than reused because ShopCategory keeps an immutable item list.
     */
    public synchronized ShopSnapshot createSnapshot(class_3222 player) {
        List<ShopCategory> playerCategories = new ArrayList<>();
        for (ShopCategory category : shopService.getCategories()) {
            List<ShopEntry> playerEntries = new ArrayList<>();
            for (ShopEntry entry : category.getItems()) {
                ShopPriceService.DynamicPrices prices = shopPriceService.getPrices(category.getId(), entry);
                playerEntries.add(entry.forSnapshot(
                        prices.buyPrice(),
                        prices.sellPrice(),
                        entry.isCanBuy(),
                        entry.isCanSell(),
                        countMatchingItems(player, entry)
                ));
            }
            // The rebuilt category keeps id, name and both icon forms, but its dynamic-pricing
            // overrides are null because the five-argument constructor is used.
            playerCategories.add(new ShopCategory(category.getId(), category.getName(), category.getIconId(), category.getIcon(), playerEntries));
        }

        return new ShopSnapshot(
                playerCategories,
                economyService.getBalance(player.method_5667()),
                economyService.getConfig().getCurrencySymbol(),
                economyService.getConfig().getCurrencyName(),
                economyService.moneyStyle()
        );
    }

    /**
     * Uses the same per-entry pricing as the full snapshot but covers only the category the caller
     * passes in. Its entries are repriced from ShopPriceService even if that category is itself a
     * snapshot copy.
     */
    public synchronized ShopSnapshot createSnapshotForCategory(class_3222 player, ShopCategory category) {
        List<ShopEntry> playerEntries = new ArrayList<>();
        for (ShopEntry entry : category.getItems()) {
            ShopPriceService.DynamicPrices prices = shopPriceService.getPrices(category.getId(), entry);
            playerEntries.add(entry.forSnapshot(
                    prices.buyPrice(),
                    prices.sellPrice(),
                    entry.isCanBuy(),
                    entry.isCanSell(),
                    countMatchingItems(player, entry)
            ));
        }

        ShopCategory playerCategory = new ShopCategory(
                category.getId(),
                category.getName(),
                category.getIconId(),
                category.getIcon(),
                playerEntries
        );
        return new ShopSnapshot(
                List.of(playerCategory),
                economyService.getBalance(player.method_5667()),
                economyService.getConfig().getCurrencySymbol(),
                economyService.getConfig().getCurrencyName(),
                economyService.moneyStyle()
        );
    }

    /** A trade in an NPC's inline shop ("npc_shop") is answered with that shop, others with the full catalogue. */
    private ShopSnapshot createSnapshot(class_3222 player, String categoryId) {
        if (!"npc_shop".equals(categoryId)) return createSnapshot(player);
        NpcAbility.ShopAbility shop = NpcInteractionHandler.getOpenInlineShop(player.method_5667());
        return createInlineSnapshot(player, shop.shopName(), shop.items());
    }

    /**
     * Entries keep their own stored buy and sell prices instead of ShopPriceService prices. They
     * are wrapped in one category whose id is "npc_shop", which is the id createSnapshot(player,
     * categoryId) checks to route later refreshes back to this inline shop.
     */
    public synchronized ShopSnapshot createInlineSnapshot(class_3222 player, String shopName, List<ShopEntry> items) {
        List<ShopEntry> playerEntries = new ArrayList<>();
        for (ShopEntry entry : items) {
            playerEntries.add(entry.forSnapshot(
                    entry.getBuyPrice(),
                    entry.getSellPrice(),
                    entry.isCanBuy(),
                    entry.isCanSell(),
                    countMatchingItems(player, entry)
            ));
        }
        // The inline category's icon is the vanilla emerald item, resolved both to its id and to
        // the registry item.
        class_2960 iconId = InventoryCompat.vanillaId("emerald");
        class_1792 icon = RegistryCompat.itemById(iconId);
        ShopCategory inlineCategory = new ShopCategory("npc_shop", shopName, iconId.toString(), icon, playerEntries);
        return new ShopSnapshot(
                List.of(inlineCategory),
                economyService.getBalance(player.method_5667()),
                economyService.getConfig().getCurrencySymbol(),
                economyService.getConfig().getCurrencyName(),
                economyService.moneyStyle()
        );
    }

    /**
     * Tier 1 blocks are shown as tier 1 with a fixed SELL mode, so their picker lists only
     * sellable entries.
     */
    public synchronized ShopPackets.ShopBlockConfigSnapshotPayload createShopBlockConfigSnapshot(class_2338 pos, Tier1ShopBlockEntity blockEntity) {
        return createShopBlockConfigSnapshot(
                pos,
                blockEntity.getConfiguredCategoryId(),
                blockEntity.getConfiguredItemId(),
                blockEntity.getOwnerName(),
                1,
                ShopBlockMode.SELL
        );
    }

    /**
     * Tier 2 blocks pass their own current mode, which decides whether buyable or sellable entries
     * are listed.
     */
    public synchronized ShopPackets.ShopBlockConfigSnapshotPayload createShopBlockConfigSnapshot(class_2338 pos, Tier2ShopBlockEntity blockEntity) {
        return createShopBlockConfigSnapshot(
                pos,
                blockEntity.getConfiguredCategoryId(),
                blockEntity.getConfiguredItemId(),
                blockEntity.getOwnerName(),
                2,
                blockEntity.getMode()
        );
    }

    /**
     * Builds the picker for a shop block's config screen. Only entries allowed in the given mode
     * are listed, and their buy and sell flags are forced to match that mode. Held count and
     * balance are zero because no player inventory or money is involved. A category with no
     * selectable entries is still included, with an empty list. The payload also carries the
     * current selection, owner name, tier and mode id.
     */
    private ShopPackets.ShopBlockConfigSnapshotPayload createShopBlockConfigSnapshot(
            class_2338 pos,
            String selectedCategoryId,
            String selectedItemId,
            String ownerName,
            int blockTier,
            ShopBlockMode mode
    ) {
        List<ShopCategory> selectableCategories = new ArrayList<>();
        for (ShopCategory category : shopService.getCategories()) {
            List<ShopEntry> selectableEntries = new ArrayList<>();
            for (ShopEntry entry : category.getItems()) {
                if (!isSelectableForMode(entry, mode)) {
                    continue;
                }
                ShopPriceService.DynamicPrices prices = shopPriceService.getPrices(category.getId(), entry);
                selectableEntries.add(entry.forSnapshot(
                        prices.buyPrice(),
                        prices.sellPrice(),
                        mode == ShopBlockMode.BUY,
                        mode == ShopBlockMode.SELL,
                        0
                ));
            }
            selectableCategories.add(new ShopCategory(
                    category.getId(),
                    category.getName(),
                    category.getIconId(),
                    category.getIcon(),
                    selectableEntries
            ));
        }

        return new ShopPackets.ShopBlockConfigSnapshotPayload(
                pos,
                new ShopSnapshot(
                        selectableCategories,
                        0L,
                        economyService.getConfig().getCurrencySymbol(),
                        economyService.getConfig().getCurrencyName(),
                        economyService.moneyStyle()
                ),
                selectedCategoryId,
                selectedItemId,
                ownerName,
                blockTier,
                mode.getId()
        );
    }

    public synchronized void handleShopBlockSelection(
            class_3222 player,
            class_2338 pos,
            String categoryId,
            String itemId,
            String modeId
    ) {
        // Rejects the request unless method_5649 to the block's centre (each coordinate plus 0.5)
        // is at most 64.0; this runs before any block lookup.
        if (player.method_5649(pos.method_10263() + 0.5, pos.method_10264() + 0.5, pos.method_10260() + 0.5) > 64.0) {
            player.method_43502(class_2561.method_43470("That shop block is too far away."), false);
            return;
        }

        // The block entity's type picks the path; anything else at pos, including no block entity,
        // ends in the not-found message.
        class_2586 blockEntity = player.method_37908().method_8321(pos);
        if (blockEntity instanceof Tier1ShopBlockEntity tier1BlockEntity) {
            // canConfigure passes for an unowned block, the owner, or a player passing
            // method_64475(2); anyone else is only told the owner's name.
            if (!canConfigure(player, tier1BlockEntity.getOwnerUuid())) {
                sendNotOwner(player, tier1BlockEntity.getOwnerName());
                return;
            }
            handleTier1ShopBlockSelection(player, pos, tier1BlockEntity, categoryId, itemId);
            return;
        }
        if (blockEntity instanceof Tier2ShopBlockEntity tier2BlockEntity) {
            if (!canConfigure(player, tier2BlockEntity.getOwnerUuid())) {
                sendNotOwner(player, tier2BlockEntity.getOwnerName());
                return;
            }
            // Only tier 2 reads the mode id; tier 1 ignores it and stays in sell mode.
            handleTier2ShopBlockSelection(player, pos, tier2BlockEntity, categoryId, itemId, ShopBlockMode.fromId(modeId));
            return;
        }

        player.method_43502(class_2561.method_43470("Shop Block not found."), false);
    }

    /**
     * Tier 1 supports selling only, so the entry must exist and allow selling. Whether the
     * selection succeeds or fails, the config screen is reopened with a fresh snapshot, so the
     * client shows the block's real state.
     */
    private void handleTier1ShopBlockSelection(
            class_3222 player,
            class_2338 pos,
            Tier1ShopBlockEntity blockEntity,
            String categoryId,
            String itemId
    ) {
        ShopEntry entry = shopService.findEntry(categoryId, itemId);
        if (entry == null || !entry.isCanSell()) {
            player.method_43502(class_2561.method_43470("That item cannot be selected for automated selling."), false);
            ShopNetworkBridge.openShopBlockConfig(player, createShopBlockConfigSnapshot(pos, blockEntity));
            return;
        }

        blockEntity.configure(categoryId, itemId);
        player.method_43502(class_2561.method_43470("Tier 1 Shop Block configured to sell " + entry.getDisplayName() + "."), false);
        ShopNetworkBridge.openShopBlockConfig(player, createShopBlockConfigSnapshot(pos, blockEntity));
    }

    private void handleTier2ShopBlockSelection(
            class_3222 player,
            class_2338 pos,
            Tier2ShopBlockEntity blockEntity,
            String categoryId,
            String itemId,
            ShopBlockMode mode
    ) {
        // claimOwnerIfMissing runs before any validation below, so it happens even when the
        // selection is then rejected.
        blockEntity.claimOwnerIfMissing(player);
        // A missing or blank category or item id switches the mode and clears the selection to
        // empty strings. This lets the player change the mode first and pick an item afterwards.
        if (categoryId == null || categoryId.isBlank() || itemId == null || itemId.isBlank()) {
            blockEntity.configure(mode, "", "");
            player.method_43502(class_2561.method_43470(
                    "Tier 2 Shop Block set to " + mode.getDisplayName() + " Mode. Select a shop item."
            ), false);
            ShopNetworkBridge.openShopBlockConfig(player, createShopBlockConfigSnapshot(pos, blockEntity));
            return;
        }

        ShopEntry entry = shopService.findEntry(categoryId, itemId);
        if (entry == null || !isSelectableForMode(entry, mode)) {
            player.method_43502(class_2561.method_43470(
                    "That item cannot be selected for automated " + mode.getDisplayName().toLowerCase() + "ing."
            ), false);
            ShopNetworkBridge.openShopBlockConfig(player, createShopBlockConfigSnapshot(pos, blockEntity));
            return;
        }

        blockEntity.configure(mode, categoryId, itemId);
        player.method_43502(class_2561.method_43470(
                "Tier 2 Shop Block configured to " + mode.getDisplayName().toLowerCase() + " "
                        + entry.getDisplayName() + "."
        ), false);
        ShopNetworkBridge.openShopBlockConfig(player, createShopBlockConfigSnapshot(pos, blockEntity));
    }

    /**
     * Hands the whole purchase to ShopTransactionService, with an adapter over this player's
     * inventory; the displayed price and trade count are passed through unchanged. On failure the
     * service's message is shown, and the view is refreshed unless the item no longer exists. On
     * success a summary line is sent and the view is refreshed.
     */
    public synchronized void handleBuy(
            class_3222 player,
            String categoryId,
            String itemId,
            long displayedPrice,
            int tradeCount,
            Consumer<ShopSnapshot> refreshCallback
    ) {
        ShopTransactionService.BuyResult result = shopTransactionService.buy(
                categoryId,
                itemId,
                displayedPrice,
                tradeCount,
                true,
                player.method_5667(),
                player.method_5477().getString(),
                new PlayerBuyItemStorage(player)
        );
        if (!result.success()) {
            player.method_43502(class_2561.method_43470(result.message()), false);
            // ITEM_NOT_FOUND skips the refresh; every other failure still pushes a fresh snapshot.
            if (result.failure() != ShopTransactionService.BuyFailure.ITEM_NOT_FOUND) {
                refreshCallback.accept(createSnapshot(player, categoryId));
            }
            return;
        }

        // The item total and price come from the result rather than the request, so the message
        // reports what the service actually charged and delivered.
        player.method_43502(class_2561.method_43470(
                "Bought "
                        + formatTradeQuantity(result.entry(), tradeCount, result.totalItemCount())
                        + " for "
                        + economyService.formatCurrencyBalance(result.price())
                        + formatDynamicPriceNote(result.entry(), result.prices())
                        + "."
        ), false);
        // For the "npc_shop" category the refresh shows the open inline shop; for any other
        // category it shows the full catalogue.
        refreshCallback.accept(createSnapshot(player, categoryId));
    }

    /**
     * Mirrors handleBuy, but uses a sell adapter that removes matching items and can undo the
     * removal.
     */
    public synchronized void handleSell(
            class_3222 player,
            String categoryId,
            String itemId,
            long displayedPrice,
            int tradeCount,
            Consumer<ShopSnapshot> refreshCallback
    ) {
        ShopTransactionService.SellResult result = shopTransactionService.sell(
                categoryId,
                itemId,
                displayedPrice,
                tradeCount,
                true,
                player.method_5667(),
                player.method_5477().getString(),
                new PlayerSellItemStorage(player)
        );
        if (!result.success()) {
            player.method_43502(class_2561.method_43470(result.message()), false);
            if (result.failure() != ShopTransactionService.SellFailure.ITEM_NOT_FOUND) {
                refreshCallback.accept(createSnapshot(player, categoryId));
            }
            return;
        }

        player.method_43502(class_2561.method_43470(
                "Sold "
                        + formatTradeQuantity(result.entry(), tradeCount, result.totalItemCount())
                        + " for "
                        + economyService.formatCurrencyBalance(result.price())
                        + formatDynamicPriceNote(result.entry(), result.prices())
                        + "."
        ), false);
        refreshCallback.accept(createSnapshot(player, categoryId));
    }

    /**
     * A missing or non-dynamic entry gets an empty response: both flags false, prices 0 and no
     * samples.
     */
    public synchronized ShopPackets.PriceHistoryResponsePayload createPriceHistoryResponse(String categoryId, String itemId) {
        ShopEntry entry = shopService.findEntry(categoryId, itemId);
        if (entry == null || !entry.isDynamic()) {
            return new ShopPackets.PriceHistoryResponsePayload(categoryId, itemId, false, false, 0L, 0L, List.of());
        }

        ShopPriceService.PriceHistory history = shopPriceService.getPriceHistory(categoryId, entry);
        return new ShopPackets.PriceHistoryResponsePayload(
                categoryId,
                itemId,
                history.canBuy(),
                history.canSell(),
                history.currentBuyPrice(),
                history.currentSellPrice(),
                history.samples()
        );
    }

    /**
     * A null owner means anyone may configure the block.
     */
    public static boolean canConfigure(class_3222 player, UUID ownerUuid) {
        return ownerUuid == null || ownerUuid.equals(player.method_5667()) || player.method_64475(2);
    }

    /**
     * Falls back to "someone else" when the stored owner name is null or blank.
     */
    public static void sendNotOwner(class_3222 player, String ownerName) {
        player.method_43502(class_2561.method_43470("This Shop Block belongs to "
                + (ownerName == null || ownerName.isBlank() ? "someone else" : ownerName) + "."), false);
    }

    /**
     * BUY mode checks the entry's buy flag; every other mode, including SELL, checks its sell
     * flag.
     */
    private static boolean isSelectableForMode(ShopEntry entry, ShopBlockMode mode) {
        return mode == ShopBlockMode.BUY ? entry.isCanBuy() : entry.isCanSell();
    }

    /**
     * Counts how many more units of the entry's item fit in the main inventory. Each empty slot
     * adds the template's method_7914(), and each stack with the same item and data adds
     * method_7914() minus method_7947(), never below zero. For example, with a limit of 64, two
     * empty slots and one matching stack of 10 give 64 + 64 + 54 = 182.
     */
    private static long countInventorySpace(class_3222 player, ShopEntry entry) {
        class_1799 template = entry.templateStack();
        long freeSpace = 0;
        for (class_1799 stack : InventoryCompat.mainItems(player)) {
            if (stack.method_7960()) {
                freeSpace += template.method_7914();
            } else if (InventoryCompat.sameItemAndData(stack, template)) {
                freeSpace += Math.max(0, stack.method_7914() - stack.method_7947());
            }
        }
        return freeSpace;
    }

    /**
     * Inserts totalCount units in two passes: it first tops up existing matching stacks, then
     * fills empty slots with new template stacks. The inventory is snapshotted first and restored
     * if any units are left over, so a partial insert never stays. For example, 100 units with one
     * matching stack that has room for 20 and a limit of 64 put 20 there, 64 in the first empty
     * slot and 16 in the next.
     */
    private static boolean addItems(class_3222 player, ShopEntry entry, long totalCount) {
        class_1799 template = entry.templateStack();
        class_1799[] before = InventoryTx.snapshot(player);
        long remaining = totalCount;
        for (int i = 0; i < InventoryCompat.mainItems(player).size() && remaining > 0; i++) {
            class_1799 stack = InventoryCompat.mainItems(player).get(i);
            if (stack.method_7960() || !InventoryCompat.sameItemAndData(stack, template)) {
                continue;
            }

            // The long remaining is capped by the stack's free room before the int cast, so the
            // cast cannot overflow.
            int toAdd = (int) Math.min(Math.max(0, stack.method_7914() - stack.method_7947()), remaining);
            if (toAdd > 0) {
                stack.method_7933(toAdd);
                remaining -= toAdd;
            }
        }

        for (int i = 0; i < InventoryCompat.mainItems(player).size() && remaining > 0; i++) {
            class_1799 stack = InventoryCompat.mainItems(player).get(i);
            if (!stack.method_7960()) {
                continue;
            }

            // Each new stack holds at most the template's method_7914(), so a large count spreads
            // over several empty slots.
            int toAdd = (int) Math.min(template.method_7914(), remaining);
            InventoryCompat.mainItems(player).set(i, entry.templateStack(toAdd));
            remaining -= toAdd;
        }

        if (remaining > 0) {
            InventoryTx.restore(player, before);
            return false;
        }
        // method_5431 on the inventory runs only on success; the restore path returns before
        // reaching it.
        player.method_31548().method_5431();
        return true;
    }

    /**
     * A single trade prints just the item total, e.g. "16x Name". Several trades print the trade
     * count, the per-trade quantity and the total; for example, 3 trades of 16 give "3 x 16 (48
     * items) Name".
     */
    private static String formatTradeQuantity(ShopEntry entry, int tradeCount, long totalItemCount) {
        if (tradeCount <= 1) {
            return totalItemCount + "x " + entry.getDisplayName();
        }
        return tradeCount + " x " + entry.getQuantity() + " (" + totalItemCount + " items) " + entry.getDisplayName();
    }

    /**
     * Adds a note only when the entry is dynamic and its first and last prices differ; otherwise
     * it returns an empty string and the message is unchanged.
     */
    private String formatDynamicPriceNote(ShopEntry entry, ShopPriceService.TransactionPrices prices) {
        if (!entry.isDynamic() || prices.firstPrice() == prices.lastPrice()) {
            return "";
        }
        return " (dynamic prices stepped from "
                + economyService.formatCurrencyBalance(prices.firstPrice())
                + " to "
                + economyService.formatCurrencyBalance(prices.lastPrice())
                + ")";
    }

    /**
     * Sums method_7947() over the main-inventory stacks whose item and data match the template.
     * The total feeds the snapshots and the sell adapter.
     */
    private static int countMatchingItems(class_3222 player, ShopEntry entry) {
        class_1799 target = entry.templateStack();
        int found = 0;
        for (class_1799 stack : InventoryCompat.mainItems(player)) {
            if (stack.method_7960() || !InventoryCompat.sameItemAndData(stack, target)) {
                continue;
            }
            found += stack.method_7947();
        }
        return found;
    }

    /**
     * Puts back each recorded removal at its original slot. An empty slot gets a new template
     * stack, and a matching stack is grown by the count. If a different item now fills the slot,
     * the stack is offered to method_7394 and passed to method_7328 when that fails or leaves
     * units over.
     */
    private static void restoreRemovedItems(class_3222 player, ShopEntry entry, List<RemovedItem> removedItems) {
        for (RemovedItem removedItem : removedItems) {
            class_1799 restored = entry.templateStack(removedItem.count());
            class_1799 stack = InventoryCompat.mainItems(player).get(removedItem.slot());
            if (stack.method_7960()) {
                InventoryCompat.mainItems(player).set(removedItem.slot(), restored);
            } else if (InventoryCompat.sameItemAndData(stack, restored)) {
                stack.method_7933(removedItem.count());
            } else if (!player.method_31548().method_7394(restored) || !restored.method_7960()) {
                player.method_7328(restored, false);
            }
        }
        player.method_31548().method_5431();
    }

    /**
     * Adapter through which ShopTransactionService checks free space and inserts bought items into
     * this player's inventory.
     */
    private static class PlayerBuyItemStorage implements ShopTransactionService.BuyItemStorage {
        private final class_3222 player;

        private PlayerBuyItemStorage(class_3222 player) {
            this.player = player;
        }

        @Override
        public long countSpaceFor(ShopEntry entry) {
            return countInventorySpace(player, entry);
        }

        @Override
        public boolean addItems(ShopEntry entry, int count) {
            return ShopActionHandler.addItems(player, entry, count);
        }
    }

    /**
     * Adapter through which ShopTransactionService counts and removes this player's matching items
     * for a sale.
     */
    private static class PlayerSellItemStorage implements ShopTransactionService.SellItemStorage {
        private final class_3222 player;

        private PlayerSellItemStorage(class_3222 player) {
            this.player = player;
        }

        @Override
        public int countMatchingItems(ShopEntry entry) {
            return ShopActionHandler.countMatchingItems(player, entry);
        }

        @Override
        public ShopTransactionService.RemovedItems removeMatchingItems(ShopEntry entry, int count) {
            int remaining = count;
            List<RemovedItem> removedItems = new ArrayList<>();
            class_1799 target = entry.templateStack();
            for (int i = 0; i < InventoryCompat.mainItems(player).size() && remaining > 0; i++) {
                class_1799 stack = InventoryCompat.mainItems(player).get(i);
                if (stack.method_7960() || !InventoryCompat.sameItemAndData(stack, target)) {
                    continue;
                }

                int toRemove = Math.min(stack.method_7947(), remaining);
                stack.method_7934(toRemove);
                removedItems.add(new RemovedItem(i, toRemove));
                remaining -= toRemove;
            }

            // method_5431 runs before the shortfall check, so it covers both outcomes.
            player.method_31548().method_5431();
            if (remaining > 0) {
                restoreRemovedItems(player, entry, removedItems);
                return null;
            }

            return () -> restoreRemovedItems(player, entry, removedItems);
        }
    }

    /**
     * One removal: the main-inventory index and how many units were taken from that slot.
     */
    private record RemovedItem(int slot, int count) {
    }
}
