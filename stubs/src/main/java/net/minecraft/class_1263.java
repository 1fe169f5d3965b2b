// Stand-in for Minecraft's Inventory: numbered slots of item stacks.
package net.minecraft;

public interface class_1263 {
    /** size */
    int method_5439();

    /** getStack */
    class_1799 method_5438(int slot);

    /** setStack */
    void method_5447(int slot, class_1799 stack);

    /** markDirty */
    void method_5431();

    /** isEmpty */
    default boolean method_5442() {
        for (int i = 0; i < method_5439(); i++) if (!method_5438(i).method_7960()) return false;
        return true;
    }

    /** removeStack(slot) */
    default class_1799 method_5441(int slot) {
        class_1799 stack = method_5438(slot);
        method_5447(slot, class_1799.field_8037);
        return stack;
    }

    /** canPlayerUse */
    default boolean method_5443(class_1657 player) {
        return true;
    }

    /** clear (from Clearable) */
    default void method_5448() {
        for (int i = 0; i < method_5439(); i++) method_5447(i, class_1799.field_8037);
    }

    /** removeStack(slot, amount) */
    default class_1799 method_5434(int slot, int amount) {
        class_1799 part = method_5438(slot).method_7971(amount);
        method_5431();
        return part;
    }
}
