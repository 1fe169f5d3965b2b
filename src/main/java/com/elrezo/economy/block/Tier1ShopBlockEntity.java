package com.elrezo.economy.block;

import net.minecraft.class_2338;
import net.minecraft.class_2680;

/**
 * Tier 1 Shop Block entity: sells whatever of its configured item is put into it.
 */
public class Tier1ShopBlockEntity extends ShopBlockEntity {

    public Tier1ShopBlockEntity(class_2338 pos, class_2680 state) {
        // The type comes from ShopBlockEntityTypes, so this entity cannot be built before its
        // supplier is set.
        super(ShopBlockEntityTypes.getTier1(), pos, state);
    }

    /** Tier 1 blocks have no mode of their own, so the selection always sells. */
    public void configure(String categoryId, String itemId) {
        setConfiguration(ShopBlockMode.SELL, categoryId, itemId);
    }
}
