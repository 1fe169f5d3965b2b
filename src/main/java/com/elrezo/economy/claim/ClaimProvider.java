package com.elrezo.economy.claim;

import java.util.Map;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;

/** A claim mod the upkeep can bill for: it reports how many chunks each owner has claimed. */
public interface ClaimProvider {

    /** The mod's name, shown by /eco claims status. */
    String getName();

    /** Claimed chunks per owner UUID; called on the server thread once the server has started. */
    Map<UUID, Integer> countClaims(MinecraftServer server);
}
