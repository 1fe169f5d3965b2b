// Stands in for Open Parties and Claims' IServerPlayerClaimInfoAPI: one owner's claims.
package xaero.pac.common.server.claims.player.api;

import java.util.UUID;

public interface IServerPlayerClaimInfoAPI {
    UUID getPlayerId();

    int getClaimCount();
}
