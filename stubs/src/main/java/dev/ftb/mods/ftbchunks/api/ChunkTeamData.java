// Stands in for FTB Chunks' ChunkTeamData: the claim data of one team.
package dev.ftb.mods.ftbchunks.api;

import dev.ftb.mods.ftbteams.api.Team;

public interface ChunkTeamData {
    Team getTeam();
}
