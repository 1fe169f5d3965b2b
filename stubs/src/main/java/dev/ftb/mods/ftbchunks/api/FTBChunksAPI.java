// Stands in for FTB Chunks' API entry point (dev.ftb.mods.ftbchunks.api.FTBChunksAPI).
package dev.ftb.mods.ftbchunks.api;

public class FTBChunksAPI {
    private static final API API = new API();

    public static API api() { return API; }

    public static class API {
        private final ClaimedChunkManager manager = new ClaimedChunkManager();

        public boolean isManagerLoaded() { return true; }

        public ClaimedChunkManager getManager() { return manager; }
    }
}
