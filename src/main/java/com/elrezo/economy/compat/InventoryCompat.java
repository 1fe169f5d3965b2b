package com.elrezo.economy.compat;

import net.minecraft.class_1799;
import net.minecraft.class_2371;
import net.minecraft.class_2960;
import net.minecraft.class_3222;

/** Player inventory access across Minecraft versions. */
public final class InventoryCompat {

    private InventoryCompat() {}

    /** The live list of the 36 main inventory slots; writes reach the real inventory. */
    public static class_2371<class_1799> mainItems(class_3222 player) {
        return player.method_31548().field_7547;
    }

    /** Same item and same data components; the count is ignored. */
    public static boolean sameItemAndData(class_1799 a, class_1799 b) {
        return class_1799.method_31577(a, b);
    }

    public static class_2960 vanillaId(String path) {
        return class_2960.method_60655("minecraft", path);
    }
}
