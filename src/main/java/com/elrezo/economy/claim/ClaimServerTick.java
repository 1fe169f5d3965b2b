package com.elrezo.economy.claim;

import com.elrezo.economy.MiguelEconomy;

import net.minecraft.server.MinecraftServer;

/** Advances the claim upkeep clock at the end of every server tick. */
public class ClaimServerTick {

    /**
     * Called on every tick; the service ignores ticks until the server has started.
     */
    public static void onServerTick(MinecraftServer server) {
        MiguelEconomy.getClaimService().onServerTick(server);
    }
}
