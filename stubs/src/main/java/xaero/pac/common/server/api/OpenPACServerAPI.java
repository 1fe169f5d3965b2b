// Stands in for Open Parties and Claims' server API entry point (OpenPACServerAPI).
package xaero.pac.common.server.api;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import xaero.pac.common.server.claims.api.IServerClaimsManagerAPI;
import xaero.pac.common.server.claims.player.api.IServerPlayerClaimInfoAPI;

public class OpenPACServerAPI {
    /** Stand-in state: claimed chunks per owner, set by the host or a test. */
    public static final Map<UUID, Integer> CLAIMS = new LinkedHashMap<>();
    private static final OpenPACServerAPI API = new OpenPACServerAPI();

    /**
     * This stub ignores server and shares one instance, unlike the per-server original.
     */
    public static OpenPACServerAPI get(MinecraftServer server) { return API; }

    public IServerClaimsManagerAPI getServerClaimsManager() {
        return () -> CLAIMS.entrySet().stream().map(entry -> new IServerPlayerClaimInfoAPI() {
            @Override
            public UUID getPlayerId() { return entry.getKey(); }

            @Override
            public int getClaimCount() { return entry.getValue(); }
        });
    }
}
