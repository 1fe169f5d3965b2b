// Stands in for FTB Chunks' ClaimedChunk: one chunk claimed by a team.
package dev.ftb.mods.ftbchunks.api;

public interface ClaimedChunk {
    ChunkTeamData getTeamData();
}
