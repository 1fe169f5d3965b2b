// Stands in for FTB Chunks' ClaimedChunkManager: every claimed chunk on the server.
package dev.ftb.mods.ftbchunks.api;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ClaimedChunkManager {
    /** Stand-in state: the claimed chunks, set by the host or a test. */
    public static final List<ClaimedChunk> CLAIMED = new ArrayList<>();

    public Collection<? extends ClaimedChunk> getAllClaimedChunks() { return CLAIMED; }
}
