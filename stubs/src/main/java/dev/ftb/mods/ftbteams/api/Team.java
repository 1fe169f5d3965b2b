// Stands in for FTB Teams' Team (dev.ftb.mods.ftbteams.api.Team): a player, party or server team.
package dev.ftb.mods.ftbteams.api;

import java.util.UUID;

public interface Team {
    UUID getId();
    UUID getOwner();
    boolean isPartyTeam();
    boolean isPlayerTeam();
}
