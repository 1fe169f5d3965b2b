/*
 * Holds one replaceable callback for each kind of order message and forwards calls to it. The
 * sending side installs each callback through its set method, and order code then calls
 * openOrders, refreshOrders or one of the send methods, which hands the player and data to that
 * callback. The callbacks live in static fields, so one installed callback serves every caller in
 * the process, and a later set call replaces the earlier one.
 */
package com.elrezo.economy.order;

import java.util.function.BiConsumer;

import net.minecraft.class_3222;

/**
 * Static hooks for opening and refreshing the orders screen and for sending order results.
 * Each call does nothing until its function has been set.
 */
public class OrderNetworkBridge {

    /**
     * Null until its setter runs, and each matching call checks for null before every use, so
     * setting a callback back to null turns that call off again.
     */
    private static BiConsumer<class_3222, OrdersSnapshot> openOrdersFn;
    private static BiConsumer<class_3222, OrdersSnapshot> refreshOrdersFn;
    private static BiConsumer<class_3222, OrderPackets.CreateOrderResultPayload> createResultFn;
    private static BiConsumer<class_3222, OrderPackets.FulfillOrderResultPayload> fulfillResultFn;
    private static BiConsumer<class_3222, OrderPackets.ClaimOrderItemsResultPayload> claimResultFn;
    private static BiConsumer<class_3222, OrderPackets.CancelOrderResultPayload> cancelResultFn;

    public static void setOpenOrdersFn(BiConsumer<class_3222, OrdersSnapshot> fn) {
        openOrdersFn = fn;
    }

    /**
     * Kept apart from refreshOrders although both pass an OrdersSnapshot, so opening the screen
     * and updating an open one can use different callbacks.
     */
    public static void openOrders(class_3222 player, OrdersSnapshot snapshot) {
        if (openOrdersFn != null) openOrdersFn.accept(player, snapshot);
    }

    public static void setRefreshOrdersFn(BiConsumer<class_3222, OrdersSnapshot> fn) {
        refreshOrdersFn = fn;
    }

    public static void refreshOrders(class_3222 player, OrdersSnapshot snapshot) {
        if (refreshOrdersFn != null) refreshOrdersFn.accept(player, snapshot);
    }

    public static void setCreateResultFn(BiConsumer<class_3222, OrderPackets.CreateOrderResultPayload> fn) {
        createResultFn = fn;
    }

    /**
     * The payload is passed through unchanged, so the caller builds it in full, success flag and
     * message included.
     */
    public static void sendCreateResult(class_3222 player, OrderPackets.CreateOrderResultPayload payload) {
        if (createResultFn != null) createResultFn.accept(player, payload);
    }

    public static void setFulfillResultFn(BiConsumer<class_3222, OrderPackets.FulfillOrderResultPayload> fn) {
        fulfillResultFn = fn;
    }

    public static void sendFulfillResult(class_3222 player, OrderPackets.FulfillOrderResultPayload payload) {
        if (fulfillResultFn != null) fulfillResultFn.accept(player, payload);
    }

    public static void setClaimResultFn(BiConsumer<class_3222, OrderPackets.ClaimOrderItemsResultPayload> fn) {
        claimResultFn = fn;
    }

    public static void sendClaimResult(class_3222 player, OrderPackets.ClaimOrderItemsResultPayload payload) {
        if (claimResultFn != null) claimResultFn.accept(player, payload);
    }

    public static void setCancelResultFn(BiConsumer<class_3222, OrderPackets.CancelOrderResultPayload> fn) {
        cancelResultFn = fn;
    }

    public static void sendCancelResult(class_3222 player, OrderPackets.CancelOrderResultPayload payload) {
        if (cancelResultFn != null) cancelResultFn.accept(player, payload);
    }
}
