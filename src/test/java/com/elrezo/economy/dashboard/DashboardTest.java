/*
 * Exercises the dashboard link end to end. Each test starts a local DashboardServer on a free port
 * that serves drafts from a temporary folder. It then writes a config.toml pointing the mod at
 * that URL with a one-second heartbeat, and only then boots a Host over the same game directory,
 * so the host starts with the dashboard configured. Tests drive the host with console or player
 * lines and read its printed output. The server's acks, events and icons lists show what the mod
 * sent back. Teardown stops the host before the server.
 */
package com.elrezo.economy.dashboard;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.Host;
import standin.Loader;
import standin.dashboard.DashboardServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DashboardTest {

    /**
     * JUnit gives each test a fresh game directory, so link files, shop files and drafts never
     * carry over from one test to the next.
     */
    @TempDir
    Path gameDir;
    private Path drafts;
    private DashboardServer dashboard;
    private Host host;

    @BeforeEach
    void start() throws Exception {
        drafts = Files.createDirectories(gameDir.resolve("drafts"));
        // Port 0 lets the server take any free port; url() then reports the real address, which is
        // why the config is written after this call.
        dashboard = DashboardServer.start(0, drafts);
        Path configDir = Files.createDirectories(gameDir.resolve("config/migueleconomymax"));
        // heartbeat_seconds = 1 keeps a heartbeat due soon enough to arrive within awaitEvent's
        // polling budget.
        Files.writeString(configDir.resolve("config.toml"),
                "[dashboard]\nurl = \"" + dashboard.url() + "\"\nheartbeat_seconds = 1\n");
        // The host is started last so that it reads the config.toml written just above.
        host = Host.start(gameDir);
    }

    @AfterEach
    void stop() {
        // The host is stopped first so it no longer contacts the dashboard server while that
        // server shuts down.
        host.stop();
        dashboard.stop();
    }

    /** Runs the line, then waits (through the host's wait line) until an output line holds the text. */
    private List<String> await(String line, String expected) {
        List<String> out = new ArrayList<>(host.run(line));
        // Keeps collecting output through up to 100 rounds of "wait 50", so a reply printed by
        // asynchronous work in a later round still counts.
        for (int i = 0; i < 100 && out.stream().noneMatch(l -> l.contains(expected)); i++) {
            out.addAll(host.run("wait 50"));
        }
        // On failure the message lists every line collected, which shows what the host printed
        // instead.
        assertTrue(out.stream().anyMatch(l -> l.contains(expected)), () -> "no '" + expected + "' in " + out);
        return out;
    }

    private void link() {
        // Linking is asynchronous, so this waits for the code prompt; every test that syncs or
        // reloads a draft calls this first.
        await("console: /eco dashboard link", "Enter this code on the dashboard");
    }

    private String bobId() {
        // Balance drafts name players by this id string, so the draft can target Bob's account.
        return host.player("Bob").method_5667().toString();
    }

    @Test
    void linkShowsCodeAndStatusSaysLinked() {
        // Before any link, every line status prints is an error.
        host.run("console: /eco dashboard status").forEach(l -> assertTrue(l.contains("ERROR"), l));
        List<String> out = await("console: /eco dashboard link", "Enter this code on the dashboard");
        // The printed link code is exactly six digits at the end of the line.
        assertTrue(out.stream().anyMatch(l -> l.matches(".*link this server: \\d{6}")), out::toString);
        // The link is persisted to data/dashboard.json; a restarted host reads this to report
        // "started" later.
        assertTrue(Files.exists(gameDir.resolve("config/migueleconomymax/data/dashboard.json")));
        List<String> status = host.run("console: /eco dashboard status");
        // Only the first status line is checked, and the elapsed seconds may be any whole number.
        assertTrue(status.get(0).matches(".*Linked to the dashboard at " + dashboard.url() + "\\. Last contact: \\d+s ago\\."),
                status::toString);
    }

    @Test
    void syncWithoutLinkOrDraft() {
        // Without a link, sync refuses at once, so a plain run is enough here and no waiting is
        // needed.
        assertTrue(host.run("console: /eco dashboard sync").stream()
                .anyMatch(l -> l.contains("ERROR") && l.contains("Run /eco dashboard link first")));
        link();
        // Linked but with an empty drafts folder, sync reports nothing to apply, and no ack is
        // sent.
        await("console: /eco dashboard sync", "No dashboard changes to apply.");
        assertTrue(dashboard.acks().isEmpty());
    }

    @Test
    void shopAndBalanceDraftsAreApplied() throws Exception {
        // The draft holds one category, "ores", with a single diamond item; applying it replaces
        // the default categories.
        Files.writeString(drafts.resolve("shop.json"), """
                {"categories": [{"id": "ores", "name": "Ores", "icon": "minecraft:diamond", "items": [
                  {"item": "minecraft:diamond", "displayName": "Diamond", "buyPrice": 100, "sellPrice": 40,
                   "quantity": 1, "canBuy": true, "canSell": true}]}]}""");
        Files.writeString(drafts.resolve("balances.json"),
                "[{\"uuid\": \"" + bobId() + "\", \"name\": \"Bob\", \"balance\": 777}]");
        link();
        await("console: /eco dashboard sync", "Dashboard draft applied and MiguelEconomy reloaded.");
        // The ack can reach the server after the success line is printed, so this polls for up to
        // 100 × 50 ms of real time.
        for (int i = 0; i < 100 && dashboard.acks().isEmpty(); i++) Thread.sleep(50);
        assertEquals(1, dashboard.acks().size());
        // The single ack body names the shop part of the applied draft.
        assertTrue(dashboard.acks().get(0).contains("\"shop\""), dashboard.acks()::toString);

        assertTrue(host.run("Bob: /balance").get(0).contains("777"));
        host.run("Bob: /shop");
        // The screen line renders the open shop to an image and prints its labels; the default Oak
        // Log is gone because the draft replaced the categories.
        String shop = String.join("\n", host.run("screen " + gameDir.resolve("shop.png")));
        assertTrue(shop.contains("[screen] Diamond") && !shop.contains("Oak Log"), shop);
        // Each draft category is written to shops/<id>.json, here ores.json.
        assertTrue(Files.exists(gameDir.resolve("config/migueleconomymax/shops/ores.json")));
        // Once acknowledged, the same draft is not offered again.
        await("console: /eco dashboard sync", "No dashboard changes to apply.");
    }

    @Test
    void draftWithBadItemWritesNothing() throws Exception {
        Path shops = gameDir.resolve("config/migueleconomymax/shops");
        // The default blocks shop file is captured so the test can prove a rejected draft left it
        // byte-for-byte unchanged.
        String before = Files.readString(shops.resolve("blocks.json"));
        Files.writeString(drafts.resolve("shop.json"), """
                {"categories": [{"id": "ores", "name": "Ores", "icon": "minecraft:stone", "items": [
                  {"item": "minecraft:no_such_item", "displayName": "Nothing", "buyPrice": 1, "sellPrice": 1,
                   "quantity": 1, "canBuy": true, "canSell": true}]}]}""");
        Files.writeString(drafts.resolve("balances.json"),
                "[{\"uuid\": \"" + bobId() + "\", \"balance\": 999}]");
        link();
        // A single unknown item rejects the whole draft: the balance is not set, no ores.json
        // appears, blocks.json is untouched and no ack is sent.
        List<String> out = await("console: /eco dashboard sync", "Unknown item 'minecraft:no_such_item'");
        assertTrue(out.stream().anyMatch(l -> l.contains("ERROR") && l.contains("nothing was written")), out::toString);
        assertFalse(host.run("Bob: /balance").get(0).contains("999"));
        assertFalse(Files.exists(shops.resolve("ores.json")));
        assertEquals(before, Files.readString(shops.resolve("blocks.json")));
        assertTrue(dashboard.acks().isEmpty());
    }

    @Test
    void reloadWithAndWithoutDashboard() throws Exception {
        // Unlinked, a reload must succeed without printing any dashboard error.
        List<String> unlinked = await("console: /eco reload", "MiguelEconomy configuration, shops, market, and orders reloaded.");
        assertTrue(unlinked.stream().noneMatch(l -> l.contains("ERROR")), unlinked::toString);

        link();
        Files.writeString(drafts.resolve("balances.json"),
                "[{\"uuid\": \"" + bobId() + "\", \"name\": \"Bob\", \"balance\": 555}]");
        // Once linked, reload applies the pending draft first and reports both steps in one line.
        await("console: /eco reload", "Dashboard draft applied. MiguelEconomy configuration, shops, market, and orders reloaded.");
        assertTrue(host.run("Bob: /balance").get(0).contains("555"));
        // Waits for the ack before reloading again, so that the draft counts as acknowledged on
        // the second reload.
        for (int i = 0; i < 100 && dashboard.acks().isEmpty(); i++) Thread.sleep(50);
        // The acknowledged balance draft is not applied again.
        List<String> again = await("console: /eco reload", "and orders reloaded.");
        assertTrue(again.stream().noneMatch(l -> l.contains("Dashboard draft applied")), again::toString);
    }

    @Test
    void dashboardHearsHeartbeatsReloadsAndStarts() {
        link();
        // Ticks the host so that a heartbeat falls due.
        host.run("tick 25");
        awaitEvent("heartbeat");
        host.run("console: /eco reload");
        awaitEvent("reloaded");
        // A fresh host over the same directory reads the persisted link, so the server hears
        // "started" without linking again.
        host.stop();
        host = Host.start(gameDir);
        awaitEvent("started");
    }

    private void awaitEvent(String event) {
        // Events arrive asynchronously, so this drives the host with wait lines, up to 100 rounds,
        // until the event shows up.
        for (int i = 0; i < 100 && !dashboard.events().contains(event); i++) host.run("wait 50");
        assertTrue(dashboard.events().contains(event), dashboard.events()::toString);
    }

    // Linking sends the icons of the shop items found inside the loaded mods; Oak Log has none.
    @Test
    void linkSendsTheShopIconsFoundInLoadedMods() throws Exception {
        // Lays out assets/minecraft/textures/block/stone.png under a folder registered as the
        // "minecraft" mod, so stone is the one shop icon that can be found.
        Path textures = Files.createDirectories(gameDir.resolve("mc/assets/minecraft/textures/block"));
        Files.write(textures.resolve("stone.png"), new byte[] {1, 2, 3});
        Loader.INSTANCE.addMod("minecraft", gameDir.resolve("mc"));
        link();
        // Exactly one icons message is sent: a map from item id to the file's contents, encoded as
        // the expected string shows.
        assertEquals(List.of("{\"minecraft:stone\":\"AQID\"}"), dashboard.icons());
    }

    @Test
    void declaredAddonIsListedAndGetsItsConfigOnReload() throws Exception {
        // With no extra mod folders, the addons command reports none.
        assertEquals(List.of("[console] No addons detected."), host.run("console: /eco addons"));
        host.stop();
        // The system property is set only for this start and cleared right after, so later host
        // starts in other tests do not pick up the addon.
        System.setProperty("standin.modfolders", "stubs/example-addon");
        host = Host.start(gameDir);
        System.clearProperty("standin.modfolders");
        List<String> list = host.run("console: /eco addons");
        assertTrue(list.get(0).contains("1 addon(s) detected:"), list::toString);
        assertTrue(list.get(1).contains("exampleaddon (Example Addon v1.0.0) config: config/migueleconomymax/addons/exampleaddon.toml"));
        // Detecting the addon writes its default config file, which contains only bonus = 5.
        assertEquals("bonus = 5\n", Files.readString(gameDir.resolve("config/migueleconomymax/addons/exampleaddon.toml")));

        link();
        Files.createDirectories(drafts.resolve("addons"));
        // An addons/<id>.toml draft replaces the addon's config on reload; the addon then prints
        // bonus 7, showing it re-read the new file.
        Files.writeString(drafts.resolve("addons/exampleaddon.toml"), "bonus = 7\n");
        List<String> out = await("console: /eco reload", "Dashboard draft applied.");
        assertTrue(out.contains("[console] Example Addon bonus: 7"), out::toString);
    }
}
