/*
 * Covers the player economy through a Host: balance commands, paying, the rich list, the admin eco
 * subcommands, the death penalty, transaction history and persistence across restarts. It ends
 * with one direct check of how EconomyConfig loads a file. Each host test calls start, optionally
 * writing a config.toml first, and the AfterEach hook stops whatever host was started. Results are
 * checked mainly through the exact lines the host prints. The ledger helper parses the daily
 * JSON-lines transaction files under data/transactions.
 */
package com.elrezo.economy.economy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elrezo.economy.MiguelEconomy;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import net.minecraft.class_3222;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.Host;

class EconomyTest {

    @TempDir
    Path dir;
    private Host host;

    private Path modDir() {
        return dir.resolve("config/migueleconomymax");
    }

    /**
     * A null toml writes no config, so the mod creates its defaults. The host is kept in the field
     * so stop() can end it; restart tests stop it themselves and call start again.
     */
    private Host start(String toml) throws IOException {
        if (toml != null) {
            Files.createDirectories(modDir());
            Files.writeString(modDir().resolve("config.toml"), toml);
        }
        host = Host.start(dir);
        return host;
    }

    @AfterEach
    void stop() {
        // The host is still null in tests that never start one, such as the config-loading test.
        if (host != null) {
            host.stop();
        }
    }

    /** Runs the lines and returns everything they printed. */
    private List<String> run(String... lines) {
        List<String> out = new ArrayList<>();
        for (String line : lines) {
            out.addAll(host.run(line));
        }
        return out;
    }

    /**
     * Checks only that each expected line is present; order and any extra lines are ignored.
     */
    private void assertPrinted(List<String> out, String... expected) {
        for (String line : expected) {
            assertTrue(out.contains(line), "missing " + line + " in " + out);
        }
    }

    private List<JsonObject> ledger() throws IOException {
        List<JsonObject> records = new ArrayList<>();
        // Files are read in name order. With yyyy-MM-dd names this is date order, and lines keep
        // file order, so the last record is the newest.
        try (Stream<Path> files = Files.list(modDir().resolve("data/transactions"))) {
            for (Path file : files.sorted().toList()) {
                assertTrue(file.getFileName().toString().matches("\\d{4}-\\d{2}-\\d{2}\\.jsonl"), file.toString());
                for (String line : Files.readAllLines(file)) {
                    records.add(JsonParser.parseString(line).getAsJsonObject());
                }
            }
        }
        return records;
    }

    @Test
    void balanceShowsStartingBalanceAndDefaultConfigIsWritten() throws IOException {
        start(null);
        // A player's first command also prints a join line, which is why only /balance shows two
        // lines.
        assertEquals(List.of("[console] Alice joined the game", "[Alice] Your balance: $1,000"), run("Alice: /balance"));
        assertEquals(List.of("[Alice] Your balance: $1,000"), run("Alice: /bal"));
        assertEquals(List.of("[Alice] Your balance: $1,000"), run("Alice: /money"));
        String toml = Files.readString(modDir().resolve("config.toml"));
        assertTrue(toml.contains("starting_balance = 1000") && toml.contains("# Percent of the balance taken on death"), toml);
        // The default config points the dashboard at this local address.
        assertTrue(toml.contains("url = \"http://127.0.0.1:8765\""), toml);
    }

    @Test
    void payMovesMoneyTellsBothAndLogsPairedLedgerLines() throws IOException {
        start(null);
        // Alice and Bob join first so both accounts exist. The give raises Alice to 2,000, so
        // paying 1,500 leaves her 500 and gives Bob 1,000 + 1,500 = 2,500.
        run("Alice: /balance", "Bob: /balance", "console: /eco give Alice 1k");
        List<String> out = run("Alice: /pay Bob 1.5k");
        assertPrinted(out, "[Alice] Sent $1,500 to Bob.", "[Bob] Received $1,500 from Alice.");
        assertPrinted(run("Alice: /balance", "Bob: /balance"), "[Alice] Your balance: $500", "[Bob] Your balance: $2,500");

        // A payment writes two PAY lines with the same id: first the sender's at −1,500, then the
        // receiver's at +1,500 with balance_after 2,500.
        List<JsonObject> pay = ledger().stream().filter(r -> r.get("type").getAsString().equals("PAY")).toList();
        assertEquals(2, pay.size(), pay.toString());
        assertEquals(pay.get(0).get("id"), pay.get(1).get("id"));
        assertEquals(-1500, pay.get(0).get("amount").getAsLong());
        assertEquals("Alice", pay.get(0).get("player_name").getAsString());
        assertEquals(1500, pay.get(1).get("amount").getAsLong());
        assertEquals(2500, pay.get(1).get("balance_after").getAsLong());
        assertEquals("Alice", pay.get(1).get("counterparty_name").getAsString());
    }

    @Test
    void payRefusals() throws IOException {
        start(null);
        run("Bob: /balance");
        // subList(1, 2) skips Alice's join line, since this is her first command.
        assertEquals(List.of("[Alice] ERROR You cannot pay yourself."), run("Alice: /pay Alice 5").subList(1, 2));
        assertEquals(List.of("[Alice] ERROR \"abc\" is not a valid amount. Use digits with an optional K, M, B, or T suffix (e.g. 1.5b)."),
            run("Alice: /pay Bob abc"));
        // Alice holds 1,000, so 5k is refused for lack of funds.
        assertEquals(List.of("[Alice] ERROR You do not have enough coins."), run("Alice: /pay Bob 5k"));
        // Zero is refused as out of range rather than as a funds problem.
        assertEquals(List.of("[Alice] ERROR \"0\" is out of range."), run("Alice: /pay Bob 0"));
        assertEquals(List.of("[Alice] ERROR Unknown player"), run("Alice: /pay Nobody 5"));
        // None of the refused payments moved any money.
        assertPrinted(run("Alice: /balance", "Bob: /balance"), "[Alice] Your balance: $1,000", "[Bob] Your balance: $1,000");
    }

    @Test
    void baltopListsRichestFirstWithOnlineOrCachedNames() throws IOException {
        start(null);
        run("Alice: /balance", "Bob: /balance", "console: /eco give Bob 250");
        // Bob leaves: his name comes from the user cache.
        host.server().method_3760().method_14571().remove(host.player("Bob"));
        // Bob's 1,250 ranks above Alice's 1,000; the output is a header plus one line per player.
        assertEquals(List.of("[Alice] Top 2 richest players:", "[Alice] 1. Bob - $1,250", "[Alice] 2. Alice - $1,000"),
            run("Alice: /baltop"));
        // The balancetop alias prints the same three lines.
        assertEquals(3, run("Alice: /balancetop").size());
    }

    @Test
    void ecoSubcommandsChangeBalancesAndTellTheTarget() throws IOException {
        start(null);
        // Carol is made an operator so that she can run /eco take.
        run("Bob: /balance", "op Carol");
        assertPrinted(run("console: /eco give Bob 500"), "[console] Gave $500 to Bob.", "[Bob] You received $500 from an administrator.");
        assertPrinted(run("Carol: /eco take Bob 200"), "[Carol] Took $200 from Bob.", "[Bob] An administrator took $200 from your balance.");
        // 1,000 + 500 − 200 = 1,300.
        assertPrinted(run("Bob: /balance"), "[Bob] Your balance: $1,300");
        assertPrinted(run("console: /eco set Bob 0"), "[console] Set Bob's balance to $0.", "[Bob] Your balance was set to $0 by an administrator.");
        assertPrinted(run("Bob: /balance"), "[Bob] Your balance: $0");
        // At a balance of 0, taking even 1 is refused, and the error names the target.
        assertEquals(List.of("[console] ERROR Bob does not have enough coins."), run("console: /eco take Bob 1"));
        // Reset returns the balance to the starting 1,000.
        assertPrinted(run("console: /eco reset Bob"), "[console] Reset Bob's balance to $1,000.");
        assertPrinted(run("Bob: /balance"), "[Bob] Your balance: $1,000");

        // A player known to the server but offline is still a valid target.
        run("Dave: /balance");
        class_3222 dave = host.player("Dave");
        host.server().method_3760().method_14571().remove(dave);
        assertEquals(List.of("[console] Gave $5 to Dave."), run("console: /eco give Dave 5"));
        // Read straight from the economy service because Dave is offline: 1,000 + 5 = 1,005.
        assertEquals(1005, MiguelEconomy.getEconomyService().getBalance(dave.method_5667()));

        // A non-operator cannot run /eco at all, so the command parser rejects it and Bob's
        // balance stays 1,000.
        assertEquals("[Bob] ERROR Unknown or incomplete command, see below for error", run("Bob: /eco give Bob 100").get(0));
        assertPrinted(run("Bob: /balance"), "[Bob] Your balance: $1,000");
    }

    @Test
    void deathPenaltyTakesTheConfiguredPercent() throws IOException {
        // death_penalty = 10 takes 10% of 1,000, which is 100, leaving 900.
        start("[economy]\ndeath_penalty = 10\n");
        run("Alice: /balance");
        assertEquals(List.of("[console] Alice died", "[Alice] You lost 100 coins due to death penalty."), run("die Alice"));
        assertPrinted(run("Alice: /balance"), "[Alice] Your balance: $900");
        // The ledger is in date order, so the last record is the penalty; its metadata stores
        // percent as the string "10".
        JsonObject last = ledger().get(ledger().size() - 1);
        assertEquals("DEATH_PENALTY", last.get("type").getAsString());
        assertEquals("10", last.getAsJsonObject("metadata").get("percent").getAsString());
    }

    @Test
    void transactionsListNewestFirst() throws IOException {
        start(null);
        // subList(1, 2) skips Alice's join line again.
        assertEquals(List.of("[Alice] No transactions yet."), run("Alice: /transactions").subList(1, 2));
        // Bob joins so that he can be paid; Alice receives 100, then pays 40.
        run("Bob: /balance", "console: /eco give Alice 100", "Alice: /pay Bob 40");
        List<String> out = run("Alice: /transactions");
        // A header plus two lines, newest first: the payment, then the admin give.
        assertEquals(3, out.size(), out.toString());
        assertEquals("[Alice] Your last 2 transactions:", out.get(0));
        assertTrue(out.get(1).matches("\\[Alice] \\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d pay -\\$40 \\(Bob\\)"), out.get(1));
        assertTrue(out.get(2).matches("\\[Alice] .* admin give \\+\\$100 \\(Console\\)"), out.get(2));
    }

    @Test
    void balancesSurviveStopAndStart() throws IOException {
        start(null);
        // Alice: 1,000 + 20,000 − 1,234 = 19,766. Bob: 1,000 + 1,234 = 2,234. Both values must
        // survive the restart.
        run("Alice: /balance", "Bob: /balance", "console: /eco give Alice 20k", "Alice: /pay Bob 1234");
        host.stop();
        start(null);
        assertPrinted(run("Alice: /balance", "Bob: /balance"), "[Alice] Your balance: $19,766", "[Bob] Your balance: $2,234");
    }

    @Test
    void offlinePlayersAreKnownAfterARestart() throws IOException {
        start(null);
        run("Alice: /balance");
        host.stop();
        start(null);
        // Alice is known only from before the restart, yet an offline give still finds her; she
        // then sees 1,005.
        assertEquals(List.of("[console] Gave $5 to Alice."), run("console: /eco give Alice 5"));
        assertPrinted(run("Alice: /balance"), "[Alice] Your balance: $1,005");
    }

    // ── rules ──

    @Test
    void configLoadsInPlaceAndKeepsDefaultsForMissingOrMistypedKeys() throws IOException {
        // Uses EconomyConfig directly, with no host running.
        EconomyConfig config = new EconomyConfig();
        Path file = dir.resolve("config.toml");
        // currency_name has the wrong type, so it keeps its default "coins"; claims.enabled is
        // read as true.
        Files.writeString(file, "[economy]\nstarting_balance = 50\ncurrency_name = 7\n[claims]\nenabled = true\n");
        config.load(file);
        assertEquals(50, config.getStartingBalance());
        assertEquals("coins", config.getCurrencyName());
        assertTrue(config.isClaimEnabled());
        // The same object loaded again: keys missing from the new file fall back to their defaults
        // (1,000 and claims off) rather than keeping the earlier values.
        Files.writeString(file, "[economy]\ndeath_penalty = 5\n");
        config.load(file);
        assertEquals(1000, config.getStartingBalance());
        assertEquals(5, config.getDeathPenalty());
        assertFalse(config.isClaimEnabled());
    }
}
