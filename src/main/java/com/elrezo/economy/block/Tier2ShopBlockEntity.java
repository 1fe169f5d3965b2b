package com.elrezo.economy.block;

import net.minecraft.class_2338;
import net.minecraft.class_2680;

/**
 * Tier 2 Shop Block entity: buys its configured item into its inventory or sells it from there,
 * depending on its mode.
 */
public class Tier2ShopBlockEntity extends ShopBlockEntity {

    public Tier2ShopBlockEntity(class_2338 pos, class_2680 state) {
        super(ShopBlockEntityTypes.getTier2(), pos, state);
    }

    public ShopBlockMode getMode() {
        // Only Tier 2 exposes its mode; the Tier 1 configure always passes SELL.
        return mode;
    }

    /** Blank ids switch the mode and leave the block with no item until one is selected. */
    public void configure(ShopBlockMode mode, String categoryId, String itemId) {
        setConfiguration(mode, categoryId, itemId);
    }
}
