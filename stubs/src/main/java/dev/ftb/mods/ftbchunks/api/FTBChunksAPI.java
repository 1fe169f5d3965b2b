// Stands in for FTB Chunks' API entry point (dev.ftb.mods.ftbchunks.api.FTBChunksAPI); the
// stand-in's API is standin.FtbChunks.
package dev.ftb.mods.ftbchunks.api;

import standin.FtbChunks;

public class FTBChunksAPI {
    public static API api() { return FtbChunks.INSTANCE; }

    public interface API {
        boolean isManagerLoaded();

        ClaimedChunkManager getManager();
    }
}
