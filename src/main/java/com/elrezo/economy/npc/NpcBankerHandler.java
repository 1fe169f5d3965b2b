package com.elrezo.economy.npc;

import com.elrezo.economy.MiguelEconomy;
import com.elrezo.economy.compat.InventoryCompat;
import com.elrezo.economy.economy.EconomyService;
import com.elrezo.economy.item.MoneyItem;
import com.elrezo.economy.util.InventoryTx;

import java.util.UUID;

import net.minecraft.class_1799;
import net.minecraft.class_2371;
import net.minecraft.class_3222;

/**
 * The banker NPC: money items in, money items out. Every action answers with a result payload
 * and a refreshed banker snapshot.
 */
public class NpcBankerHandler {

    public static NpcPackets.NpcBankerSnapshotPayload createSnapshot(class_3222 player) {
        EconomyService economy = MiguelEconomy.getEconomyService();
        return new NpcPackets.NpcBankerSnapshotPayload(economy.getBalance(player.method_5667()),
                economy.getConfig().getCurrencySymbol(), economy.getConfig().getCurrencyName());
    }

    /**
     * Redeems every money item in the main inventory, stack by stack. Each stack is cleared only
     * after its value is in the balance, so a failure stops with the remaining stacks untouched.
     */
    public static void handleDepositAll(class_3222 player) {
        EconomyService economy = MiguelEconomy.getEconomyService();
        class_2371<class_1799> items = InventoryCompat.mainItems(player);
        long total = 0L;
        int count = 0;
        String failure = null;
        for (class_1799 stack : items) {
            long value = MoneyItem.getValue(stack);
            if (value <= 0) continue;
            EconomyService.EconomyResult result = MoneyItem.redeem(player, stack);
            if (!result.isSuccess()) {
                failure = result.getMessage();
                break;
            }
            // For example, a stack of 5 items worth 100 each adds 500 to total and 5 to count.
            total += value * stack.method_7947();
            count += stack.method_7947();
            stack.method_7939(0);
        }
        player.method_31548().method_5431();

        // A failure before any deposit reports that failure. A failure after some deposits still
        // reports success, with the failure message appended.
        if (failure != null && count == 0) {
            finish(player, false, failure);
        } else if (count == 0) {
            finish(player, false, "You have no money items to deposit.");
        } else {
            finish(player, true, "Deposited " + count + "x Money Item for " + economy.formatCurrencyBalance(total) + "."
                    + (failure == null ? "" : " " + failure));
        }
    }

    /**
     * The amount comes from the client unchecked. It is taken from the balance first and paid out
     * as one money item; if the item does not fit, the money goes back.
     */
    public static void handleWithdraw(class_3222 player, long amount) {
        EconomyService economy = MiguelEconomy.getEconomyService();
        UUID playerId = player.method_5667();
        String playerName = player.method_5477().getString();
        if (amount <= 0) {
            finish(player, false, "Enter an amount of at least 1.");
            return;
        }
        // The money is taken before the item is given, so the amount is never in the balance and
        // in the item at once. compensate puts it back if the item cannot be delivered.
        EconomyService.EconomyResult result = economy.withdraw(playerId, playerName, amount);
        if (!result.isSuccess()) {
            finish(player, false, result.getMessage());
            return;
        }
        if (!InventoryTx.addAllOrNothing(player, MoneyItem.create(amount))) {
            economy.compensate(playerId, playerName, amount, true, "a banker withdrawal that could not be delivered");
            finish(player, false, "Not enough inventory space.");
            return;
        }
        finish(player, true, "Withdrew " + economy.formatCurrencyBalance(amount) + " as a Money Item.");
    }

    private static void finish(class_3222 player, boolean success, String message) {
        NpcNetworkBridge.sendBankerResult(player, new NpcPackets.NpcBankerResultPayload(success, message));
        // The result is sent first, then a fresh snapshot, so the screen shows the current balance
        // after every action, failed ones included.
        NpcNetworkBridge.refreshBanker(player, createSnapshot(player));
    }
}
