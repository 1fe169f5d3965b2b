package com.elrezo.economy.util;

import com.elrezo.economy.compat.InventoryCompat;

import net.minecraft.class_1799;
import net.minecraft.class_2371;
import net.minecraft.class_3222;

/**
 * Snapshot-and-restore helpers that keep changes to a player's main inventory all-or-nothing.
 */
public final class InventoryTx {

    private InventoryTx() {
    }

    /**
     * Each slot's stack is copied into a new array, so the result is separate from the inventory's
     * list and its stacks.
     */
    public static class_1799[] snapshot(class_3222 player) {
        class_2371<class_1799> items = InventoryCompat.mainItems(player);
        class_1799[] copy = new class_1799[items.size()];
        for (int i = 0; i < items.size(); i++) {
            copy[i] = items.get(i).method_7972();
        }
        return copy;
    }

    public static void restore(class_3222 player, class_1799[] snapshot) {
        class_2371<class_1799> items = InventoryCompat.mainItems(player);
        // Only the overlapping length is restored. If the sizes differ, the extra slots on either
        // side are left untouched.
        for (int i = 0; i < items.size() && i < snapshot.length; i++) {
            items.set(i, snapshot[i].method_7972());
        }
        player.method_31548().method_5431();
    }

    /**
     * An empty stack returns true without touching the inventory.
     */
    public static boolean addAllOrNothing(class_3222 player, class_1799 stack) {
        if (stack.method_7960()) {
            return true;
        }

        class_1799[] before = snapshot(player);
        // The insert also tops up a matching offhand stack, so that slot is rolled back too
        class_1799 offhandBefore = player.method_31548().field_7544.get(0).method_7972();
        // The insert works on toAdd and leaves the caller's stack as passed. Anything left in
        // toAdd after the insert counts as a partial add.
        class_1799 toAdd = stack.method_7972();
        // Roll back any partial insert so the stack is either fully added or not at all
        if (!player.method_31548().method_7394(toAdd) || !toAdd.method_7960()) {
            player.method_31548().field_7544.set(0, offhandBefore);
            restore(player, before);
            return false;
        }

        player.method_31548().method_5431();
        return true;
    }
}
