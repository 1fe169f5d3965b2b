package com.elrezo.economy.block;

import com.elrezo.economy.MiguelEconomy;
import com.elrezo.economy.compat.InventoryCompat;
import com.elrezo.economy.shop.ShopEntry;
import com.elrezo.economy.shop.ShopTransactionService;

import java.util.UUID;

import net.minecraft.class_1262;
import net.minecraft.class_1263;
import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2371;
import net.minecraft.class_2487;
import net.minecraft.class_2586;
import net.minecraft.class_2591;
import net.minecraft.class_2680;
import net.minecraft.class_3222;
import net.minecraft.class_7225;

/**
 * State and trading shared by both shop block tiers: the owner, the configured shop entry, the
 * mode and a small inventory that hoppers fill or empty. Every trade is made on the owner's
 * account, whether or not the owner is online.
 */
public abstract class ShopBlockEntity extends class_2586 implements class_1263 {

    /** Trades run once a second. */
    private static final int TRADE_INTERVAL_TICKS = 20;
    /**
     * Both the buy-side space count and the fill loop walk exactly these nine slots.
     */
    private static final int INVENTORY_SIZE = 9;

    /**
     * Every slot holds a stack from the start, so the loops below never check for null.
     */
    private final class_2371<class_1799> items = class_2371.method_10213(INVENTORY_SIZE, class_1799.field_8037);
    /**
     * Stays null until claimOwnerIfMissing runs or a saved owner loads; trade does nothing while
     * it is null.
     */
    private UUID ownerUuid;
    private String ownerName = "";
    /**
     * An empty category or item id means the block is not configured, and trade skips it.
     */
    private String categoryId = "";
    private String itemId = "";
    protected ShopBlockMode mode = ShopBlockMode.SELL;
    /**
     * Starts at the full interval, so a new or just-loaded block waits a whole second before its
     * first trade.
     */
    private int ticksUntilTrade = TRADE_INTERVAL_TICKS;

    protected ShopBlockEntity(class_2591<?> type, class_2338 pos, class_2680 state) {
        super(type, pos, state);
    }

    /** Null means the block has no owner yet. */
    public UUID getOwnerUuid() {
        return ownerUuid;
    }

    public String getOwnerName() {
        return ownerName;
    }

    public String getConfiguredCategoryId() {
        return categoryId;
    }

    public String getConfiguredItemId() {
        return itemId;
    }

    /** Placing a block and the first selection on an unowned one both make the player its owner. */
    public void claimOwnerIfMissing(class_3222 player) {
        // The first owner keeps the block; later calls never change it.
        if (ownerUuid != null) {
            return;
        }
        ownerUuid = player.method_5667();
        ownerName = player.method_5477().getString();
        method_5431();
    }

    protected void setConfiguration(ShopBlockMode mode, String categoryId, String itemId) {
        this.mode = mode;
        this.categoryId = categoryId;
        this.itemId = itemId;
        method_5431();
    }

    /** Server-side ticker for both tiers. */
    public static void tick(class_1937 world, class_2338 pos, class_2680 state, ShopBlockEntity blockEntity) {
        // Pre-decrement, so starting from 20 the trade fires on the 20th call, when the counter
        // reaches 0, and then the counter resets.
        if (--blockEntity.ticksUntilTrade > 0) {
            return;
        }
        blockEntity.ticksUntilTrade = TRADE_INTERVAL_TICKS;
        blockEntity.trade();
    }

    /**
     * One trade of the entry's quantity per run. No price was shown to anyone, so the displayed
     * price is not validated. Failures such as too few items, a full inventory or an owner who
     * cannot pay are the normal idle state and are not reported; the block tries again next run.
     */
    private void trade() {
        if (ownerUuid == null || categoryId.isEmpty() || itemId.isEmpty()) {
            return;
        }
        ShopTransactionService transactions = MiguelEconomy.getShopTransactionService();
        if (mode == ShopBlockMode.BUY) {
            transactions.buy(categoryId, itemId, 0L, 1, false, ownerUuid, ownerName, new BlockBuyItemStorage());
        } else {
            transactions.sell(categoryId, itemId, 0L, 1, false, ownerUuid, ownerName, new BlockSellItemStorage());
        }
    }

    @Override
    protected void method_11007(class_2487 nbt, class_7225.class_7874 registries) {
        super.method_11007(nbt, registries);
        // An unowned block writes no Owner key, so it loads back with a null owner.
        if (ownerUuid != null) {
            nbt.method_25927("Owner", ownerUuid);
        }
        nbt.method_10582("OwnerName", ownerName);
        nbt.method_10582("Category", categoryId);
        nbt.method_10582("Item", itemId);
        nbt.method_10582("Mode", mode.getId());
        class_1262.method_5426(nbt, items, registries);
    }

    @Override
    protected void method_11014(class_2487 nbt, class_7225.class_7874 registries) {
        super.method_11014(nbt, registries);
        // Checked by key, so an absent owner loads as null rather than as some default UUID.
        ownerUuid = nbt.method_25928("Owner") ? nbt.method_25926("Owner") : null;
        // getString gives "" for a missing key, so older or partial data loads as unset.
        ownerName = nbt.method_10558("OwnerName");
        categoryId = nbt.method_10558("Category");
        itemId = nbt.method_10558("Item");
        // A missing or unknown mode loads as SELL.
        mode = ShopBlockMode.fromId(nbt.method_10558("Mode"));
        // Every slot is reset first, so a slot absent from the saved data does not keep the stack
        // it held before.
        method_5448();
        class_1262.method_5429(nbt, items, registries);
    }

    @Override
    public int method_5439() {
        return items.size();
    }

    @Override
    public boolean method_5442() {
        for (class_1799 stack : items) {
            if (!stack.method_7960()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public class_1799 method_5438(int slot) {
        return items.get(slot);
    }

    @Override
    public class_1799 method_5434(int slot, int amount) {
        class_1799 removed = class_1262.method_5430(items, slot, amount);
        if (!removed.method_7960()) {
            method_5431();
        }
        return removed;
    }

    @Override
    public class_1799 method_5441(int slot) {
        return class_1262.method_5428(items, slot);
    }

    @Override
    public void method_5447(int slot, class_1799 stack) {
        items.set(slot, stack);
        method_5431();
    }

    /** No screen opens this inventory; only hoppers use it. */
    @Override
    public boolean method_5443(class_1657 player) {
        return false;
    }

    @Override
    public void method_5448() {
        for (int i = 0; i < items.size(); i++) {
            items.set(i, class_1799.field_8037);
        }
    }

    /**
     * Copies of every stack, because the remove and add loops below change the stacks in place.
     */
    private class_1799[] snapshotItems() {
        class_1799[] copy = new class_1799[items.size()];
        for (int i = 0; i < items.size(); i++) {
            copy[i] = items.get(i).method_7972();
        }
        return copy;
    }

    private void restoreItems(class_1799[] snapshot) {
        for (int i = 0; i < items.size(); i++) {
            // Copied again on restore, so one snapshot can be applied more than once, as the undo
            // from removeMatchingItems may be.
            items.set(i, snapshot[i].method_7972());
        }
        method_5431();
    }

    /** Sells from the block's own slots; a failed payout puts the slots back as they were. */
    private class BlockSellItemStorage implements ShopTransactionService.SellItemStorage {
        @Override
        public int countMatchingItems(ShopEntry entry) {
            // Stacks match on item and data, so the same item with different data is not counted.
            class_1799 target = entry.templateStack();
            int found = 0;
            for (class_1799 stack : items) {
                if (!stack.method_7960() && InventoryCompat.sameItemAndData(stack, target)) {
                    found += stack.method_7947();
                }
            }
            return found;
        }

        @Override
        public ShopTransactionService.RemovedItems removeMatchingItems(ShopEntry entry, int amount) {
            // The snapshot is taken before any stack shrinks. A shortfall restores it and returns
            // null; success returns an undo that restores the same snapshot.
            class_1799[] before = snapshotItems();
            class_1799 target = entry.templateStack();
            int remaining = amount;
            for (int i = 0; i < items.size() && remaining > 0; i++) {
                class_1799 stack = items.get(i);
                if (stack.method_7960() || !InventoryCompat.sameItemAndData(stack, target)) {
                    continue;
                }
                // Takes from each matching slot in order; for example, 20 taken from slots holding
                // 16 and 10 takes 16, then 4.
                int toRemove = Math.min(stack.method_7947(), remaining);
                stack.method_7934(toRemove);
                remaining -= toRemove;
            }
            if (remaining > 0) {
                restoreItems(before);
                return null;
            }
            method_5431();
            return () -> restoreItems(before);
        }
    }

    /**
     * Buys into the block's own slots: matching stacks are topped up first, then empty slots are
     * filled, and the add is all or nothing.
     */
    private class BlockBuyItemStorage implements ShopTransactionService.BuyItemStorage {
        @Override
        public long countSpaceFor(ShopEntry entry) {
            // Each empty slot counts one full stack of the template. Each matching stack counts
            // the room it has left, and a stack with other data counts nothing. For example, two
            // empty slots and a matching 40 with a maximum of 64 give 64 + 64 + 24 = 152.
            class_1799 template = entry.templateStack();
            long freeSpace = 0;
            for (class_1799 stack : items) {
                if (stack.method_7960()) {
                    freeSpace += template.method_7914();
                } else if (InventoryCompat.sameItemAndData(stack, template)) {
                    // Clamped at 0, so a stack already above its maximum does not reduce the
                    // total.
                    freeSpace += Math.max(0, stack.method_7914() - stack.method_7947());
                }
            }
            return freeSpace;
        }

        @Override
        public boolean addItems(ShopEntry entry, int amount) {
            // The snapshot makes the add all or nothing: any shortfall puts every slot back.
            class_1799[] before = snapshotItems();
            class_1799 template = entry.templateStack();
            int remaining = amount;
            // Partial stacks are topped up before any empty slot is used, so the items take as few
            // slots as possible.
            for (int i = 0; i < items.size() && remaining > 0; i++) {
                class_1799 stack = items.get(i);
                if (!stack.method_7960() && InventoryCompat.sameItemAndData(stack, template)) {
                    int toAdd = Math.min(Math.max(0, stack.method_7914() - stack.method_7947()), remaining);
                    stack.method_7933(toAdd);
                    remaining -= toAdd;
                }
            }
            for (int i = 0; i < items.size() && remaining > 0; i++) {
                if (items.get(i).method_7960()) {
                    int toAdd = Math.min(template.method_7914(), remaining);
                    // Each empty slot gets a new stack from the template, at most one maximum
                    // stack in size.
                    items.set(i, entry.templateStack(toAdd));
                    remaining -= toAdd;
                }
            }
            if (remaining > 0) {
                restoreItems(before);
                return false;
            }
            method_5431();
            return true;
        }
    }
}
