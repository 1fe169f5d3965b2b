// Stands in for FTB Chunks' ChunkTeamData: the claim data of one team.
package dev.ftb.mods.ftbchunks.api;

import dev.ftb.mods.ftbteams.api.Team;

public class ChunkTeamData {
    private final Team team;

    public ChunkTeamData(Team team) { this.team = team; }

    public Team getTeam() { return team; }
}
