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
    boolean method_5442();

    /** removeStack(slot) */
    class_1799 method_5441(int slot);

    /** canPlayerUse */
    boolean method_5443(class_1657 player);

    /** clear (from Clearable) */
    void method_5448();

    /** removeStack(slot, amount) */
    class_1799 method_5434(int slot, int amount);
}
