package com.elrezo.economy.block;

import java.util.function.Supplier;

import net.minecraft.class_2591;

/**
 * Holds the block entity types registered by the loader code. The block entities read them only
 * when they are constructed, which happens after registration.
 */
public final class ShopBlockEntityTypes {

    /**
     * Each getter reads through its supplier; calling a getter before its setter fails with a
     * NullPointerException.
     */
    private static Supplier<class_2591<Tier1ShopBlockEntity>> tier1Supplier;
    private static Supplier<class_2591<Tier2ShopBlockEntity>> tier2Supplier;

    private ShopBlockEntityTypes() {
    }

    public static void setTier1Supplier(Supplier<class_2591<Tier1ShopBlockEntity>> supplier) {
        tier1Supplier = supplier;
    }

    public static void setTier2Supplier(Supplier<class_2591<Tier2ShopBlockEntity>> supplier) {
        tier2Supplier = supplier;
    }

    public static class_2591<Tier1ShopBlockEntity> getTier1() {
        return tier1Supplier.get();
    }

    public static class_2591<Tier2ShopBlockEntity> getTier2() {
        return tier2Supplier.get();
    }
}
