/*
 * Checks three features: the /menu command and its section payloads, the daily reward and its
 * streak across restarts, and payment requests through accept, deny and expiry. Each test writes a
 * config.toml, starts a Host on a temporary directory and compares the exact chat lines players
 * receive. Balances are expected to start at 1000. claimDaysLater imitates days passing by editing
 * the saved daily data between restarts.
 */
package com.elrezo.economy.daily;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elrezo.economy.MiguelEconomy;
import com.elrezo.economy.client.shop.ShopScreen;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.class_310;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.Host;

class DailyAndRequestTest {

    @TempDir
    Path dir;
    private Host host;

    /**
     * Overwrites config.toml on each call, so a test can restart on the same directory with
     * different settings.
     */
    private Host start(String toml) throws IOException {
        Path configDir = dir.resolve("config/migueleconomymax");
        Files.createDirectories(configDir);
        Files.writeString(configDir.resolve("config.toml"), toml);
        host = Host.start(dir);
        // Alice joins before the lines under test, so her join line is not among them.
        host.player("Alice");
        host.run("");
        return host;
    }

    @AfterEach
    void stop() {
        if (host != null) {
            host.stop();
        }
    }

    private long balance(String name) {
        return MiguelEconomy.getEconomyService().getBalance(host.player(name).method_5667());
    }

    /**
     * Reads the id from the "(request N)" part of the requester's confirmation, and fails the test
     * if it is missing.
     */
    private static String requestId(List<String> lines) {
        Matcher m = Pattern.compile("\\(request (\\w+)\\)").matcher(String.join("\n", lines));
        assertTrue(m.find(), lines.toString());
        return m.group(1);
    }

    @Test
    void menuOffersTheSectionsAndSelectingShopOpensIt() throws IOException {
        start("");
        assertEquals(List.of("[Alice] <- MenuSnapshotPayload[sections=[shop, market, orders, daily]]"),
                host.run("Alice: /menu"));
        host.run("send Alice MenuSelectPayload shop");
        assertInstanceOf(ShopScreen.class, class_310.method_1551().field_1755);
        // The section id comes from the client: only the sections on offer run as commands.
        assertEquals(List.of(), host.run("send Alice MenuSelectPayload balance"));
        host.stop();

        // Restarts on the same directory with the menu turned off in [commands].
        start("[commands]\nmenu = false\n");
        assertEquals(List.of("[Alice] ERROR The menu is disabled on this server."), host.run("Alice: /menu"));
    }

    @Test
    void dailyPaysOncePerDayAndKeepsTheStreak() throws IOException {
        // Worked totals: day 1 pays 100, giving 1100. Day 2 pays 100 + 10. Day 3 stays at 110
        // because the bonus caps at 2 days. After a two-day gap the streak resets to 100. The
        // total is 1000 + 100 + 110 + 110 + 100 = 1420.
        String toml = "[daily]\nreward = 100\nstreak_bonus = 10\nstreak_max_days = 2\n";
        start(toml);
        assertEquals(List.of("[Alice] Daily reward claimed: $100 (day 1 streak)"), host.run("Alice: /daily"));
        List<String> again = host.run("Alice: /daily");
        assertTrue(again.get(0).startsWith("[Alice] ERROR You already claimed your daily reward. Next reward in "), again.toString());
        assertEquals(1100, balance("Alice"));

        assertEquals(List.of("[Alice] Daily reward claimed: $110 (day 2 streak)", "[Alice] Streak bonus: $10"),
                claimDaysLater(1, toml));
        // The bonus stops growing at streak_max_days, and a missed day starts the streak over.
        assertEquals(List.of("[Alice] Daily reward claimed: $110 (day 3 streak)", "[Alice] Streak bonus: $10"),
                claimDaysLater(1, toml));
        assertEquals(List.of("[Alice] Daily reward claimed: $100 (day 1 streak)"), claimDaysLater(2, toml));
        assertEquals(1420, balance("Alice"));
    }

    /** Restarts with the last claim moved the given days back, as if they had passed, and claims. */
    private List<String> claimDaysLater(int days, String toml) throws IOException {
        host.stop();
        Path daily = dir.resolve("config/migueleconomymax/data/daily.json");
        LocalDate today = LocalDate.now(ZoneOffset.UTC);
        // String.replace changes every occurrence of today's UTC date in ISO form. The restart
        // then makes the host read the shifted date back.
        Files.writeString(daily, Files.readString(daily).replace(today.toString(), today.minusDays(days).toString()));
        start(toml);
        return host.run("Alice: /daily");
    }

    @Test
    void acceptedRequestMovesTheMoney() throws IOException {
        start("");
        // Brings Bob into the game before Alice addresses a request to him.
        host.run("Bob: /balance");
        List<String> sent = host.run("Alice: /request Bob 300 for the lamp");
        String id = requestId(sent);
        // The target's line shows the reason and both clickable buttons as plain text.
        assertTrue(sent.contains("[Bob] Alice requests $300 from you: for the lamp [Accept] [Deny]"), sent.toString());

        assertEquals(List.of("[Alice] Bob paid your request of $300.", "[Bob] Paid $300 to Alice."),
                host.run("Bob: /request accept " + id));
        // The balances are 1000 + 300 and 1000 - 300.
        assertEquals(1300, balance("Alice"));
        assertEquals(700, balance("Bob"));
    }

    @Test
    void deniedExpiredForeignAndSelfRequestsMoveNothing() throws IOException {
        start("[requests]\nexpire_seconds = 2\n");
        host.run("Bob: /balance");
        host.run("Carol: /balance");

        String denied = requestId(host.run("Alice: /request Bob 300"));
        assertEquals(List.of("[Alice] Bob denied your request of $300.", "[Bob] Denied the payment request from Alice."),
                host.run("Bob: /request deny " + denied));

        String forCarol = requestId(host.run("Alice: /request Carol 300"));
        // Bob is not the target of Carol's request, so it looks unknown to him.
        assertEquals(List.of("[Bob] ERROR No payment request " + forCarol + " is waiting for you."),
                host.run("Bob: /request accept " + forCarol));
        // expire_seconds = 2 is 40 ticks: nothing happens after 39 ticks, and both sides are told
        // on the 40th.
        host.run("tick 39");
        assertEquals(List.of("[Alice] Your payment request to Carol for $300 expired.",
                        "[Carol] The payment request " + forCarol + " from Alice expired."),
                host.run("tick 1"));
        // After expiry even the target finds nothing.
        assertEquals(List.of("[Carol] ERROR No payment request " + forCarol + " is waiting for you."),
                host.run("Carol: /request accept " + forCarol));

        // A self-request is refused before anything is stored, and no balance changes anywhere in
        // this test.
        assertEquals(List.of("[Alice] ERROR You cannot request money from yourself."), host.run("Alice: /request Alice 5"));
        assertEquals(1000, balance("Alice"));
        assertEquals(1000, balance("Bob"));
        assertEquals(1000, balance("Carol"));
    }
}
