// The stand-in's FTB Chunks API and claim manager: the chunks claimed by FTB teams, set by the host or a test.
package standin;

import dev.ftb.mods.ftbchunks.api.ChunkTeamData;
import dev.ftb.mods.ftbchunks.api.ClaimedChunk;
import dev.ftb.mods.ftbchunks.api.ClaimedChunkManager;
import dev.ftb.mods.ftbchunks.api.FTBChunksAPI;
import dev.ftb.mods.ftbteams.api.Team;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

public final class FtbChunks implements FTBChunksAPI.API, ClaimedChunkManager {
    public static final FtbChunks INSTANCE = new FtbChunks();

    private final List<ClaimedChunk> claimed = new ArrayList<>();

    public boolean isManagerLoaded() { return true; }

    public ClaimedChunkManager getManager() { return this; }

    public Collection<? extends ClaimedChunk> getAllClaimedChunks() { return claimed; }

    /** The team claims that many more chunks. */
    public void claim(Team team, int chunks) {
        ChunkTeamData data = () -> team;
        for (int i = 0; i < chunks; i++) claimed.add(() -> data);
    }

    public void clear() { claimed.clear(); }

    /** An FTB team; a server team is neither a party nor a player team. */
    public record FtbTeam(UUID id, UUID owner, boolean partyTeam, boolean playerTeam) implements Team {
        public UUID getId() { return id; }
        public UUID getOwner() { return owner; }
        public boolean isPartyTeam() { return partyTeam; }
        public boolean isPlayerTeam() { return playerTeam; }
    }
}
