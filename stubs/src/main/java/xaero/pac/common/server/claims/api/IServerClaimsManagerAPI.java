// Stands in for Open Parties and Claims' IServerClaimsManagerAPI: the claims of every owner.
package xaero.pac.common.server.claims.api;

import java.util.stream.Stream;

import xaero.pac.common.server.claims.player.api.IServerPlayerClaimInfoAPI;

public interface IServerClaimsManagerAPI {
    Stream<IServerPlayerClaimInfoAPI> getPlayerInfoStream();
}
