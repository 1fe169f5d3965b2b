package com.elrezo.economy.request;

import com.elrezo.economy.MiguelEconomy;

import net.minecraft.server.MinecraftServer;

/** Expires payment requests at the end of every server tick. */
public class PaymentRequestServerTick {

    /**
     * Expiry is checked against tick counts, so a request goes on the first tick it reaches its
     * age limit.
     */
    public static void onServerTick(MinecraftServer server) {
        MiguelEconomy.getPaymentRequestService().expire(server);
    }
}
