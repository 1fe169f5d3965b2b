/*
 * Holds three replaceable callbacks through which shop code opens the shop screen, refreshes it,
 * or opens the shop block config screen for a player; each trigger method forwards its arguments
 * to the callback installed by the matching setter.
 */
package com.elrezo.economy.shop;

import java.util.function.BiConsumer;

import net.minecraft.class_3222;

/**
 * Static hooks for opening and refreshing shop screens for a player.
 * Each call does nothing until its function has been set.
 */
public class ShopNetworkBridge {

    /**
     * Plain static fields, one per trigger; a setter overwrites any earlier function, and setting
     * null returns that trigger to doing nothing.
     */
    private static BiConsumer<class_3222, ShopSnapshot> openShopFn;
    private static BiConsumer<class_3222, ShopSnapshot> refreshShopFn;
    private static BiConsumer<class_3222, ShopPackets.ShopBlockConfigSnapshotPayload> openShopBlockConfigFn;

    public static void setOpenShopFn(BiConsumer<class_3222, ShopSnapshot> fn) {
        openShopFn = fn;
    }

    public static void openShop(class_3222 player, ShopSnapshot snapshot) {
        if (openShopFn != null) openShopFn.accept(player, snapshot);
    }

    public static void setRefreshShopFn(BiConsumer<class_3222, ShopSnapshot> fn) {
        refreshShopFn = fn;
    }

    public static void refreshShop(class_3222 player, ShopSnapshot snapshot) {
        if (refreshShopFn != null) refreshShopFn.accept(player, snapshot);
    }

    public static void setOpenShopBlockConfigFn(BiConsumer<class_3222, ShopPackets.ShopBlockConfigSnapshotPayload> fn) {
        openShopBlockConfigFn = fn;
    }

    public static void openShopBlockConfig(class_3222 player, ShopPackets.ShopBlockConfigSnapshotPayload payload) {
        if (openShopBlockConfigFn != null) openShopBlockConfigFn.accept(player, payload);
    }
}
