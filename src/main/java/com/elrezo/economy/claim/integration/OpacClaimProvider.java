package com.elrezo.economy.claim.integration;

import com.elrezo.economy.claim.ClaimProvider;

import xaero.pac.common.server.api.OpenPACServerAPI;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;

/**
 * Claims of Open Parties and Claims. Only loaded when the mod is present, so nothing else may
 * refer to this class.
 */
public class OpacClaimProvider implements ClaimProvider {

    // Open Parties and Claims keeps server claims and expired claims under these fixed owners.
    private static final UUID SERVER_OWNER = new UUID(0L, 0L);
    private static final UUID EXPIRED_OWNER = new UUID(0L, 1L);

    private OpacClaimProvider() {}

    public static ClaimProvider create() {
        return new OpacClaimProvider();
    }

    @Override
    public String getName() {
        return "Open Parties and Claims";
    }

    @Override
    public Map<UUID, Integer> countClaims(MinecraftServer server) {
        Map<UUID, Integer> counts = new LinkedHashMap<>();
        OpenPACServerAPI.get(server).getServerClaimsManager().getPlayerInfoStream().forEach(info -> {
            UUID owner = info.getPlayerId();
            if (!SERVER_OWNER.equals(owner) && !EXPIRED_OWNER.equals(owner) && info.getClaimCount() > 0) {
                counts.merge(owner, info.getClaimCount(), Integer::sum);
            }
        });
        return counts;
    }
}
