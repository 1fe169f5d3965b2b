// Stands in for FTB Chunks' ClaimedChunkManager: every claimed chunk on the server.
package dev.ftb.mods.ftbchunks.api;

import java.util.Collection;

public interface ClaimedChunkManager {
    Collection<? extends ClaimedChunk> getAllClaimedChunks();
}
