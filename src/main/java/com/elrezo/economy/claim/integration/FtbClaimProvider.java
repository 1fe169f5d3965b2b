package com.elrezo.economy.claim.integration;

import com.elrezo.economy.claim.ClaimProvider;

import dev.ftb.mods.ftbchunks.api.ClaimedChunk;
import dev.ftb.mods.ftbchunks.api.FTBChunksAPI;
import dev.ftb.mods.ftbteams.api.Team;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;

/**
 * Claims of FTB Chunks, with owners from FTB Teams. Only loaded when both mods are present, so
 * nothing else may refer to this class.
 */
public class FtbClaimProvider implements ClaimProvider {

    private FtbClaimProvider() {}

    public static ClaimProvider create() {
        return new FtbClaimProvider();
    }

    @Override
    public String getName() {
        return "FTB Chunks";
    }

    @Override
    public Map<UUID, Integer> countClaims(MinecraftServer server) {
        Map<UUID, Integer> counts = new LinkedHashMap<>();
        if (!FTBChunksAPI.api().isManagerLoaded()) {
            return counts;
        }
        for (ClaimedChunk chunk : FTBChunksAPI.api().getManager().getAllClaimedChunks()) {
            Team team = chunk.getTeamData().getTeam();
            // A party's chunks are billed to its owner and a player team's to that player; server
            // teams pay nothing.
            UUID owner = team.isPartyTeam() ? team.getOwner() : team.isPlayerTeam() ? team.getId() : null;
            if (owner != null) {
                counts.merge(owner, 1, Integer::sum);
            }
        }
        return counts;
    }
}
