/*
 * Tier 2 reuses all of Tier 1's placing, ticking and click handling. It swaps in its own codec,
 * block entity, block entity type and config snapshot through the hooks Tier 1 exposes.
 */
package com.elrezo.economy.block;

import com.elrezo.economy.MiguelEconomy;
import com.elrezo.economy.shop.ShopPackets;

import com.mojang.serialization.MapCodec;

import net.minecraft.class_2237;
import net.minecraft.class_2338;
import net.minecraft.class_2586;
import net.minecraft.class_2591;
import net.minecraft.class_2680;
import net.minecraft.class_4970;

/** Tier 2 Shop Block: buys or sells the configured item through its own inventory. */
public class Tier2ShopBlock extends Tier1ShopBlock {

    private static final MapCodec<Tier2ShopBlock> CODEC = method_54094(Tier2ShopBlock::new);

    public Tier2ShopBlock(class_4970.class_2251 settings) {
        super(settings);
    }

    @Override
    protected MapCodec<? extends class_2237> method_53969() {
        return CODEC;
    }

    @Override
    public class_2586 method_10123(class_2338 pos, class_2680 state) {
        return new Tier2ShopBlockEntity(pos, state);
    }

    @Override
    protected class_2591<? extends ShopBlockEntity> blockEntityType() {
        // Must match the entities created by method_10123 in this class, or the inherited ticker
        // helper gives them no ticker.
        return ShopBlockEntityTypes.getTier2();
    }

    @Override
    protected ShopPackets.ShopBlockConfigSnapshotPayload configSnapshot(class_2338 pos, ShopBlockEntity blockEntity) {
        // The cast selects the Tier 2 overload of createShopBlockConfigSnapshot and holds because
        // this block creates Tier2ShopBlockEntity.
        return MiguelEconomy.getShopActionHandler().createShopBlockConfigSnapshot(pos, (Tier2ShopBlockEntity) blockEntity);
    }
}
