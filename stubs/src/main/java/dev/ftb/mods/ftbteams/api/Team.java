// Stands in for FTB Teams' Team (dev.ftb.mods.ftbteams.api.Team): a player, party or server team.
package dev.ftb.mods.ftbteams.api;

import java.util.UUID;

public class Team {
    private final UUID id;
    private final UUID owner;
    private final boolean partyTeam;
    private final boolean playerTeam;

    /** Stand-in constructor; a server team is neither a party nor a player team. */
    public Team(UUID id, UUID owner, boolean partyTeam, boolean playerTeam) {
        this.id = id;
        this.owner = owner;
        this.partyTeam = partyTeam;
        this.playerTeam = playerTeam;
    }

    public UUID getId() { return id; }
    public UUID getOwner() { return owner; }
    public boolean isPartyTeam() { return partyTeam; }
    public boolean isPlayerTeam() { return playerTeam; }
}
