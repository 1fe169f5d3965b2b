/*
 * Checks claim upkeep charging against two claim providers. Each test picks its providers through
 * the standin.mods system property and writes a config.toml before the host starts. Chunks are
 * claimed through host commands and direct provider API calls, then ticks are run to cross charge
 * intervals. The test compares player messages, balances, the transaction type and the saved
 * claims.json. Balances are expected to start at 1000, as 1000 - 15 = 985 shows.
 */
package com.elrezo.economy.claim;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elrezo.economy.MiguelEconomy;
import com.elrezo.economy.economy.TransactionType;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.FtbChunks;
import standin.Host;
import xaero.pac.common.server.api.OpenPACServerAPI;

class ClaimTest {

    /**
     * Charges $5 per chunk every minute. The tests show one minute as 1200 ticks: nothing happens
     * at tick 1199 and the charge comes on the next tick.
     */
    private static final String CLAIMS_ON = "[claims]\nenabled = true\ncost_per_chunk = 5\ninterval_minutes = 1\n";

    @TempDir
    Path dir;
    private Host host;

    /**
     * The property is set before Host.start so the host sees the chosen mods, and stop clears it
     * so it does not carry into other tests.
     */
    private void start(String mods, String toml) throws IOException {
        writeConfig(toml);
        System.setProperty("standin.mods", mods);
        host = Host.start(dir);
    }

    /**
     * Also used mid-test before /eco reload to change the claims section.
     */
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

    @Test
    void ftbOwnersPayEveryIntervalAndAreToldWhenTheyCannot() throws IOException {
        start("ftbchunks,ftbteams", CLAIMS_ON);
        host.run("claim ftb Alice 3");
        // Bob's chunks are his party's; the server team's chunk is billed to nobody.
        FtbChunks.INSTANCE.claim(new FtbChunks.FtbTeam(UUID.randomUUID(), id("Bob"), true, false), 2);
        FtbChunks.INSTANCE.claim(new FtbChunks.FtbTeam(UUID.randomUUID(), null, false, false), 1);
        host.run("op Admin");
        // Bob holds 0, so his $10 charge fails with "Insufficient coins".
        host.run("console: /eco set Bob 0");

        // The status counts 5 chunks by 2 owners because the server team's chunk is left out.
        assertEquals(List.of("[Admin] Claim upkeep is enabled: $5 per chunk every 1m.",
                "[Admin] Providers: FTB Chunks",
                "[Admin] Claimed chunks: 5 by 2 owner(s):",
                "[Admin]  - Alice: 3",
                "[Admin]  - Bob: 2",
                "[Admin] Next charge in 1m."), host.run("Admin: /eco claims status"));

        assertEquals(List.of(), host.run("tick 1199"));
        // Alice pays 3 * 5 = 15 (1000 to 985). Bob is told he could not pay and keeps 0.
        assertEquals(List.of("[Alice] Paid claim upkeep of $15 for 3 claimed chunks.",
                "[Bob] You could not pay the claim upkeep of $10 for 2 claimed chunks: Insufficient coins."),
                host.run("tick 1"));
        assertEquals(985, balance("Alice"));
        assertEquals(0, balance("Bob"));
        assertEquals(TransactionType.CLAIM_UPKEEP, MiguelEconomy.getEconomyService().getTransactionStore()
                .getRecent(id("Alice"), 1).get(0).type());

        // A manual charge runs at once. Alice pays another 15 (985 to 970), and Bob is counted as
        // unable to pay.
        List<String> charged = host.run("Admin: /eco claims charge");
        assertEquals("[Admin] Charged 1 owner(s) $15 in claim upkeep; 1 could not pay.", charged.get(charged.size() - 1));
        assertEquals(970, balance("Alice"));
    }

    @Test
    void opacClaimsOffChargeNothingAndSwitchingOnStartsAFreshInterval() throws IOException {
        // Claims are disabled here, even though cost and interval are set.
        start("openpartiesandclaims", "[claims]\nenabled = false\ncost_per_chunk = 5\ninterval_minutes = 1\n");
        host.run("claim opac Alice 4");
        // Server and expired claims have no paying owner.
        OpenPACServerAPI.CLAIMS.put(new UUID(0L, 0L), 9);
        OpenPACServerAPI.CLAIMS.put(new UUID(0L, 1L), 9);
        host.run("op Admin");
        // Only Alice's 4 chunks count. The 18 chunks under the two fixed keys are left out of the
        // status.
        assertEquals("[Admin] Claimed chunks: 4 by 1 owner(s):", host.run("Admin: /eco claims status").get(2));

        // Two full intervals pass with no charge and no message while upkeep is disabled.
        assertEquals(List.of(), host.run("tick 2400"));
        assertEquals(1000, balance("Alice"));

        writeConfig(CLAIMS_ON);
        host.run("console: /eco reload");
        // Enabling through reload starts the interval at the reload: 1199 ticks pass silently and
        // the 1200th charges 4 * 5 = 20.
        assertEquals(List.of(), host.run("tick 1199"));
        assertEquals(List.of("[Alice] Paid claim upkeep of $20 for 4 claimed chunks."), host.run("tick 1"));
        assertEquals(980, balance("Alice"));
    }

    // The last charge is read from data/claims.json at start, so an interval begun before a
    // restart goes on, and saved again on stop.
    @Test
    void lastChargeIsKeptAcrossRestarts() throws IOException {
        Path file = Files.createDirectories(dir.resolve("config/migueleconomymax/data")).resolve("claims.json");
        // Set 50 seconds before start. With a one-minute interval, the first charge falls within
        // the 200 ticks run below, well before a fresh full interval would end.
        long lastCharge = System.currentTimeMillis() - 50_000;
        Files.writeString(file, "{\"lastCharge\": " + lastCharge + "}");
        start("ftbchunks,ftbteams", CLAIMS_ON);
        host.run("claim ftb Alice 1");
        assertEquals(List.of("[Alice] Paid claim upkeep of $5 for 1 claimed chunk."), host.run("tick 200"));
        host.stop();
        // Stop writes a later lastCharge, which shows the new charge time was saved.
        assertTrue(JsonParser.parseString(Files.readString(file)).getAsJsonObject().get("lastCharge").getAsLong() > lastCharge);
    }
}
