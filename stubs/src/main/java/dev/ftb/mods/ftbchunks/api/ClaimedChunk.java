// Stands in for FTB Chunks' ClaimedChunk: one chunk claimed by a team.
package dev.ftb.mods.ftbchunks.api;

public class ClaimedChunk {
    private final ChunkTeamData teamData;

    public ClaimedChunk(ChunkTeamData teamData) { this.teamData = teamData; }

    public ChunkTeamData getTeamData() { return teamData; }
}
