package com.elrezo.economy.claim;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.elrezo.economy.MiguelEconomy;

import dev.ftb.mods.ftbchunks.api.ChunkTeamData;
import dev.ftb.mods.ftbchunks.api.ClaimedChunk;
import dev.ftb.mods.ftbchunks.api.ClaimedChunkManager;
import dev.ftb.mods.ftbteams.api.Team;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.Host;
import xaero.pac.common.server.api.OpenPACServerAPI;

class ClaimTest {

    private static final String CLAIMS_ON = "[claims]\nenabled = true\ncost_per_chunk = 5\ninterval_minutes = 1\n";

    @TempDir
    Path dir;
    private Host host;

    private void start(String mods, String toml) throws IOException {
        writeConfig(toml);
        System.setProperty("standin.mods", mods);
        host = Host.start(dir);
    }

    private void writeConfig(String toml) throws IOException {
        Path configDir = dir.resolve("config/migueleconomymax");
        Files.createDirectories(configDir);
        Files.writeString(configDir.resolve("config.toml"), toml);
    }

    @AfterEach
    void stop() {
        System.clearProperty("standin.mods");
        host.stop();
    }

    private UUID id(String name) {
        return host.player(name).method_5667();
    }

    private long balance(String name) {
        return MiguelEconomy.getEconomyService().getBalance(id(name));
    }

    private static void ftbClaim(Team team, int chunks) {
        for (int i = 0; i < chunks; i++) {
            ClaimedChunkManager.CLAIMED.add(new ClaimedChunk(new ChunkTeamData(team)));
        }
    }

    @Test
    void ftbOwnersPayEveryIntervalAndAreToldWhenTheyCannot() throws IOException {
        start("ftbchunks,ftbteams", CLAIMS_ON);
        host.run("claim ftb Alice 3");
        // Bob's chunks are his party's; the server team's chunk is billed to nobody.
        ftbClaim(new Team(UUID.randomUUID(), id("Bob"), true, false), 2);
        ftbClaim(new Team(UUID.randomUUID(), null, false, false), 1);
        host.run("op Admin");
        host.run("console: /eco set Bob 0");

        assertEquals(List.of("[Admin] Claim upkeep is enabled: $5 per chunk every 1m.",
                "[Admin] Providers: FTB Chunks",
                "[Admin] Claimed chunks: 5 by 2 owner(s):",
                "[Admin]  - Alice: 3",
                "[Admin]  - Bob: 2",
                "[Admin] Next charge in 1m."), host.run("Admin: /eco claims status"));

        assertEquals(List.of(), host.run("tick 1199"));
        assertEquals(List.of("[Alice] Paid claim upkeep of $15 for 3 claimed chunks.",
                "[Bob] You could not pay the claim upkeep of $10 for 2 claimed chunks: Insufficient coins."),
                host.run("tick 1"));
        assertEquals(985, balance("Alice"));
        assertEquals(0, balance("Bob"));

        List<String> charged = host.run("Admin: /eco claims charge");
        assertEquals("[Admin] Charged 1 owner(s) $15 in claim upkeep; 1 could not pay.", charged.get(charged.size() - 1));
        assertEquals(970, balance("Alice"));
    }

    @Test
    void opacClaimsOffChargeNothingAndSwitchingOnStartsAFreshInterval() throws IOException {
        start("openpartiesandclaims", "[claims]\nenabled = false\ncost_per_chunk = 5\ninterval_minutes = 1\n");
        host.run("claim opac Alice 4");
        // Server and expired claims have no paying owner.
        OpenPACServerAPI.CLAIMS.put(new UUID(0L, 0L), 9);
        OpenPACServerAPI.CLAIMS.put(new UUID(0L, 1L), 9);

        assertEquals(List.of(), host.run("tick 2400"));
        assertEquals(1000, balance("Alice"));

        writeConfig(CLAIMS_ON);
        host.run("console: /eco reload");
        assertEquals(List.of(), host.run("tick 1199"));
        assertEquals(List.of("[Alice] Paid claim upkeep of $20 for 4 claimed chunks."), host.run("tick 1"));
        assertEquals(980, balance("Alice"));
    }
}
