package com.elrezo.economy.block;

import net.minecraft.class_4970;

/**
 * Block settings for the two shop blocks. Tier 2 is a little harder to break than Tier 1.
 */
public final class ShopBlocks {

    private ShopBlocks() {
    }

    public static class_4970.class_2251 tier1Properties() {
        // Only the first value differs between the tiers; the second is 6.0 for both.
        return class_4970.class_2251.method_9637().method_9629(2.5F, 6.0F);
    }

    public static class_4970.class_2251 tier2Properties() {
        return class_4970.class_2251.method_9637().method_9629(3.5F, 6.0F);
    }
}
