/*
 * Lets market code open and refresh the market screen and send buy results without depending on
 * packet code, through three static callbacks that each take the target player and what to send. A
 * setter must run before its matching call has any effect.
 */
package com.elrezo.economy.market;

import java.util.function.BiConsumer;

import net.minecraft.class_3222;

/**
 * Static hooks for opening and refreshing the market screen and for sending buy results.
 * Each call does nothing until its function has been set.
 */
public class MarketNetworkBridge {

    /**
     * Static and shared across the process; a later set replaces the earlier function, and setting
     * null turns the hook off again.
     */
    private static BiConsumer<class_3222, MarketSnapshot> openMarketFn;
    private static BiConsumer<class_3222, MarketSnapshot> refreshMarketFn;
    private static BiConsumer<class_3222, MarketPackets.MarketBuyResultPayload> buyResultFn;

    public static void setOpenMarketFn(BiConsumer<class_3222, MarketSnapshot> fn) {
        openMarketFn = fn;
    }

    public static void openMarket(class_3222 player, MarketSnapshot snapshot) {
        if (openMarketFn != null) openMarketFn.accept(player, snapshot);
    }

    public static void setRefreshMarketFn(BiConsumer<class_3222, MarketSnapshot> fn) {
        refreshMarketFn = fn;
    }

    public static void refreshMarket(class_3222 player, MarketSnapshot snapshot) {
        if (refreshMarketFn != null) refreshMarketFn.accept(player, snapshot);
    }

    public static void setBuyResultFn(BiConsumer<class_3222, MarketPackets.MarketBuyResultPayload> fn) {
        buyResultFn = fn;
    }

    public static void sendBuyResult(class_3222 player, MarketPackets.MarketBuyResultPayload payload) {
        if (buyResultFn != null) buyResultFn.accept(player, payload);
    }
}
