// Stand-in for Minecraft's Inventories: slot helpers and the "Items" NBT of an inventory.
package net.minecraft;

import java.util.List;

public final class class_1262 {
    /** splitStack(stacks, slot, amount) */
    public static class_1799 method_5430(List<class_1799> stacks, int slot, int amount) {
        // Minecraft also skips an empty slot here; this stub leaves that to method_7971.
        return slot >= 0 && slot < stacks.size() && amount > 0 ? stacks.get(slot).method_7971(amount) : class_1799.field_8037;
    }

    /** removeStack(stacks, slot) */
    public static class_1799 method_5428(List<class_1799> stacks, int slot) {
        return slot >= 0 && slot < stacks.size() ? stacks.set(slot, class_1799.field_8037) : class_1799.field_8037;
    }

    /** writeNbt: the non-empty slots under "Items" (stand-in form: slot -> id, count, custom data) */
    public static class_2487 method_5426(class_2487 nbt, class_2371<class_1799> stacks, class_7225.class_7874 registries) {
        class_2487 items = new class_2487();
        for (int i = 0; i < stacks.size(); i++) {
            class_1799 stack = stacks.get(i);
            if (stack.method_7960()) continue;
            class_2487 entry = new class_2487();
            entry.method_10582("id", class_7923.field_41178.method_10221(stack.method_7909()).toString());
            entry.method_10569("count", stack.method_7947());
            class_9279 data = stack.method_57824(class_9334.field_49628);
            // Only the custom data component is stored; Minecraft's item codec writes every
            // changed component, so the rest do not survive writeNbt and readNbt here.
            if (data != null) entry.method_10566("custom_data", data.method_57461());
            items.method_10566(Integer.toString(i), entry);
        }
        nbt.method_10566("Items", items);
        return nbt;
    }

    /** readNbt: fills the slots named under "Items", leaves the others as they are */
    public static void method_5429(class_2487 nbt, class_2371<class_1799> stacks, class_7225.class_7874 registries) {
        class_2487 items = nbt.method_10562("Items");
        for (String key : items.method_10541()) {
            int slot = Integer.parseInt(key);
            if (slot < 0 || slot >= stacks.size()) continue;
            class_2487 entry = items.method_10562(key);
            class_1799 stack = new class_1799(class_7923.field_41178.method_63535(class_2960.method_60654(entry.method_10558("id"))),
                    entry.method_10550("count"));
            if (entry.method_10545("custom_data")) stack.method_57379(class_9334.field_49628, class_9279.method_57456(entry.method_10562("custom_data")));
            stacks.set(slot, stack);
        }
    }
}
