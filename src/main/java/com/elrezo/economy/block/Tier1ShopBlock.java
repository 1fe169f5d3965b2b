/*
 * Implements the block behaviour shared by both shop tiers. It creates the tier's block entity and
 * supplies the server-side ticker that drives its trades. On placement it makes the placing player
 * the owner; on use it either sends that player the config screen or tells them who owns the
 * block. Tier-specific parts go through overridable hooks for the codec, block entity, block
 * entity type and config snapshot, which Tier2ShopBlock replaces.
 */
package com.elrezo.economy.block;

import com.elrezo.economy.MiguelEconomy;
import com.elrezo.economy.shop.ShopActionHandler;
import com.elrezo.economy.shop.ShopNetworkBridge;
import com.elrezo.economy.shop.ShopPackets;

import com.mojang.serialization.MapCodec;

import net.minecraft.class_1269;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_1937;
import net.minecraft.class_2237;
import net.minecraft.class_2338;
import net.minecraft.class_2586;
import net.minecraft.class_2591;
import net.minecraft.class_2680;
import net.minecraft.class_3222;
import net.minecraft.class_3965;
import net.minecraft.class_4970;
import net.minecraft.class_5558;

/**
 * Tier 1 Shop Block: sells the configured item that hoppers put into it. Tier 2 differs only in
 * its block entity and config screen.
 */
public class Tier1ShopBlock extends class_2237 {

    /**
     * Built from the settings constructor; each tier returns its own codec from method_53969.
     */
    private static final MapCodec<Tier1ShopBlock> CODEC = method_54094(Tier1ShopBlock::new);

    public Tier1ShopBlock(class_4970.class_2251 settings) {
        super(settings);
    }

    @Override
    protected MapCodec<? extends class_2237> method_53969() {
        return CODEC;
    }

    @Override
    public class_2586 method_10123(class_2338 pos, class_2680 state) {
        return new Tier1ShopBlockEntity(pos, state);
    }

    /**
     * Hook that Tier 2 overrides to return its own registered type.
     */
    protected class_2591<? extends ShopBlockEntity> blockEntityType() {
        return ShopBlockEntityTypes.getTier1();
    }

    /**
     * The cast holds for this class because method_10123 creates a Tier1ShopBlockEntity; Tier 2
     * overrides both methods together.
     */
    protected ShopPackets.ShopBlockConfigSnapshotPayload configSnapshot(class_2338 pos, ShopBlockEntity blockEntity) {
        return MiguelEconomy.getShopActionHandler().createShopBlockConfigSnapshot(pos, (Tier1ShopBlockEntity) blockEntity);
    }

    /** Trading happens on the server only. */
    @Override
    public <T extends class_2586> class_5558<T> method_31645(class_1937 world, class_2680 state, class_2591<T> type) {
        // The helper hands out ShopBlockEntity.tick only when the requested type matches
        // blockEntityType(), so each tier must return its own type from that hook.
        return world.method_8608() ? null : method_31618(type, blockEntityType(), ShopBlockEntity::tick);
    }

    /** The player who places the block owns it. */
    @Override
    public void method_9567(class_1937 world, class_2338 pos, class_2680 state, class_1309 placer, class_1799 stack) {
        // Super runs first. Ownership is claimed only on the server and only for a player placer,
        // and claimOwnerIfMissing keeps any owner already stored.
        super.method_9567(world, pos, state, placer, stack);
        if (!world.method_8608() && placer instanceof class_3222 player
                && world.method_8321(pos) instanceof ShopBlockEntity blockEntity) {
            blockEntity.claimOwnerIfMissing(player);
        }
    }

    /**
     * Opens the config screen for whoever may configure the block and tells anyone else who owns
     * it.
     */
    @Override
    protected class_1269 method_55766(class_2680 state, class_1937 world, class_2338 pos, class_1657 player, class_3965 hit) {
        // The client side, a non-player user, or a position without a shop block entity does
        // nothing and returns the same result as every other branch.
        if (world.method_8608() || !(player instanceof class_3222 serverPlayer)
                || !(world.method_8321(pos) instanceof ShopBlockEntity blockEntity)) {
            return class_1269.field_5812;
        }
        // The owner UUID is null for a block nobody has claimed yet; how that case is treated is
        // decided by canConfigure.
        if (!ShopActionHandler.canConfigure(serverPlayer, blockEntity.getOwnerUuid())) {
            ShopActionHandler.sendNotOwner(serverPlayer, blockEntity.getOwnerName());
            return class_1269.field_5812;
        }
        // The snapshot is built fresh on each use from the block entity's current state.
        ShopNetworkBridge.openShopBlockConfig(serverPlayer, configSnapshot(pos, blockEntity));
        return class_1269.field_5812;
    }
}
